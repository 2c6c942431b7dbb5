/*
 * Finds classes that carry a given annotation under a package, creates one instance of each
 * through its no-argument constructor, and hands every public method with that instance to a
 * Handler. The Handler decides which methods go into the annotation's map and under what key. The
 * maps sit in a static registry keyed by annotation class and are read later by get and paths.
 * Repeated init calls for one annotation add to the same map, and classes that fail to load or
 * construct are logged and skipped.
 */
package tech.ixnolio.ist;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tech.ixnolio.ist.annotation.IstService;

/**
 * 扫描包中带指定注解的类，为每个类建一个实例，并把其方法交给处理器登记。
 */
public class IceParse {

    private static final Logger LOG = LogManager.getLogger();
    /**
     * Both levels are concurrent maps, so lookups can run while init is still adding entries.
     */
    private static final Map<Class<?>, Map<String, IceInst>> REGISTRY = new ConcurrentHashMap<>();

    /** 登记处理器：决定方法是否登记及登记的键 */
    public interface Handler {
        void proc(Method method, Map<String, IceInst> insts, Object target);
    }

    /**
     * 用线程上下文类加载器扫描pkg及其子包（类目录与jar包均可），带annotation的类各建一个实例，其公共方法逐个交给handler。
     */
    public static void init(Class<? extends Annotation> annotation, String pkg, Handler handler) {
        Map<String, IceInst> insts = REGISTRY.computeIfAbsent(annotation, k -> new ConcurrentHashMap<>());
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            // Falls back to the loader of IceParse when the thread has no context loader.
            cl = IceParse.class.getClassLoader();
        }
        for (String name : scan(cl, pkg)) {
            try {
                // Passing false skips static initialisation until the class is known to qualify;
                // creating the instance below runs it.
                Class<?> clz = Class.forName(name, false, cl);
                // Interfaces and abstract classes cannot be instantiated, so they are skipped even
                // when annotated.
                if (!clz.isAnnotationPresent(annotation) || clz.isInterface() || Modifier.isAbstract(clz.getModifiers())) {
                    continue;
                }
                Object target = clz.getDeclaredConstructor().newInstance();
                // getMethods also returns inherited public methods, including those of Object, and
                // the handler sees all of them.
                for (Method m : clz.getMethods()) {
                    handler.proc(m, insts, target);
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                LOG.warn("加载类{}异常", name, e);
            }
        }
    }

    public static IceInst get(Class<?> annotation, String path) {
        // An unknown annotation gives an empty map and so null, not an exception.
        return REGISTRY.getOrDefault(annotation, Collections.emptyMap()).get(path);
    }

    /**
     * 获取@IstService登记的接口。
     */
    public static IceInst get(String uri) {
        return get(IstService.class, uri);
    }

    public static Set<String> paths(Class<?> annotation) {
        // Returns a live view of the registered keys, not a copy.
        return REGISTRY.getOrDefault(annotation, Collections.emptyMap()).keySet();
    }

    private static List<String> scan(ClassLoader cl, String pkg) {
        String dir = pkg.replace('.', '/');
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> urls = cl.getResources(dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> es = jar.entries(); es.hasMoreElements();) {
                        String en = es.nextElement().getName();
                        // Matching the slash-separated prefix also takes in nested packages;
                        // dropping the six characters of .class turns tech/a/B.class into
                        // tech.a.B.
                        if (en.startsWith(dir + "/") && en.endsWith(".class")) {
                            names.add(en.substring(0, en.length() - 6).replace('/', '.'));
                        }
                    }
                } else if ("file".equals(url.getProtocol())) {
                    // The URL path is percent-encoded, so it is decoded to find directories whose
                    // names contain spaces or non-ASCII characters.
                    scanDir(new File(URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8)), pkg, names);
                }
            }
        } catch (IOException e) {
            LOG.warn("扫描包{}异常", pkg, e);
        }
        return names;
    }

    private static void scanDir(File dir, String pkg, List<String> names) {
        File[] fs = dir.listFiles();
        // listFiles returns null when dir is not a readable directory, which ends this branch
        // quietly.
        if (fs == null) {
            return;
        }
        for (File f : fs) {
            if (f.isDirectory()) {
                // The package name gains one segment per directory level, so a/b/C.class under pkg
                // becomes pkg.a.b.C.
                scanDir(f, pkg + "." + f.getName(), names);
            } else if (f.getName().endsWith(".class")) {
                names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }
}
