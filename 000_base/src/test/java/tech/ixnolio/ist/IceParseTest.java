/*
 * Checks that IceParse finds @IstService classes both in class folders and inside a jar that is
 * reachable only through the thread's context class loader. BY_SID registers each @Ist method
 * under its sid as an IceInst, and IceParse.get later runs it by that sid. For the jar case, the
 * test compiles a source string with the system compiler, packs the class into a jar, and scans
 * the jar's package while its URLClassLoader is installed.
 */
package tech.ixnolio.ist;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.ixnolio.ist.annotation.Ist;
import tech.ixnolio.ist.annotation.IstService;

class IceParseTest {

    @IstService
    public static class Folder {
        @Ist(sid = "/t/folder")
        public String run() {
            return "folder";
        }
    }

    private static final IceParse.Handler BY_SID = (m, ts, obj) -> {
        Ist ist = m.getAnnotation(Ist.class);
        if (ist != null) {
            ts.put(ist.sid(), new IceInst(m, obj));
        }
    };

    @Test
    void scansClassFoldersAndJars(@TempDir Path dir) throws Exception {
        IceParse.init(IstService.class, "tech.ixnolio.ist", BY_SID);
        assertEquals("folder", IceParse.get("/t/folder").exec());

        Path src = Files.writeString(dir.resolve("J.java"), "package scanjar; @tech.ixnolio.ist.annotation.IstService public class J {"
                + " @tech.ixnolio.ist.annotation.Ist(sid = \"/t/jar\") public String run() { return \"jar\"; } }");
        // Needs a JDK compiler. The test classpath is passed so that the annotations resolve, and
        // a result of 0 means the compile succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), src.toString()));
        File jar = dir.resolve("j.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("scanjar/"));
            out.putNextEntry(new JarEntry("scanjar/J.class"));
            out.write(Files.readAllBytes(dir.resolve("scanjar/J.class")));
        }
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader cl = new URLClassLoader(new URL[] {jar.toURI().toURL()}, old)) {
            // The scan runs while the jar's loader is the context class loader. The original
            // loader is restored in finally, and the registration made during the scan is still
            // used afterwards.
            Thread.currentThread().setContextClassLoader(cl);
            IceParse.init(IstService.class, "scanjar", BY_SID);
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
        assertEquals("jar", IceParse.get("/t/jar").exec());
        // Both sids must be listed, so the second init adds to what the first one registered.
        assertTrue(IceParse.paths(IstService.class).containsAll(java.util.List.of("/t/folder", "/t/jar")));
    }
}
