/*
 * Points QDBF at a temporary directory through the qdb.dir property. It checks that values persist
 * across separate open() calls, that a later put overwrites, that a missing key gives null, and
 * that the keys "../a/b" and "k" produce exactly two entries in that directory.
 */
package tech.ixnolio.qdb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QDBFTest {

    @Test
    void keepsValuesInFiles(@TempDir Path dir) {
        System.setProperty("qdb.dir", dir.toString());
        try {
            QDBF.open().put("../a/b", "<SQL id=\"x\"/>");
            QDBF.open().put("k", "1");
            QDBF.open().put("k", "2");
            assertEquals("<SQL id=\"x\"/>", QDBF.open().getStr("../a/b"));
            assertEquals("2", QDBF.open().get("k"));
            assertNull(QDBF.open().get("none"));
            assertEquals(2, dir.toFile().list().length);
        } finally {
            // Clearing the property keeps later tests from writing into this temporary directory.
            System.clearProperty("qdb.dir");
        }
    }
}
