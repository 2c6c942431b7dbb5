/*
 * Checks SpcTL's tree building and joins, together with TL's time offsets, emptiness checks and
 * number helpers.
 */
package tech.ixnolio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONArray;

class UtilTest {

    @Test
    void treeAndJoin() {
        JSONArray rows = JSON.parseArray("[{\"id\":1,\"pid\":0},{\"id\":2,\"pid\":1},{\"id\":3,\"pid\":1},{\"id\":4,\"pid\":2}]");
        // Rows are nested under their parent through pid, starting with rows whose pid is "0", and
        // children go under "kids". Here 1 is the single root, 2 and 3 are its kids, and 4 sits
        // under 2.
        JSONArray tree = SpcTL.tree(rows, "pid", "id", "0", "kids");
        assertEquals(1, tree.size());
        assertEquals(List.of(2, 3), tree.getJSONObject(0).getJSONArray("kids").getColumnDataEx("id"));
        assertEquals(4, tree.getJSONObject(0).getEx("kids.0.kids.0.id"));

        JSONArray slave = JSON.parseArray("[{\"s\":\"a\"},{\"s\":\"b\"},{\"s\":\"c\"}]");
        // With the separator, the master value "a|b" is split, and each part is matched against s,
        // collecting a and b.
        JSONArray one = SpcTL.join("j", JSON.parseArray("[{\"k\":\"a|b\"}]"), "k", slave, "s", "|");
        assertEquals(List.of("a", "b"), one.getJSONObject(0).getJSONArray("j").getColumnDataEx("s"));
        // Master a gets one match from the slave rows, and z gets an empty array, so unmatched
        // rows still receive the key.
        JSONArray many = SpcTL.join("j", JSON.parseArray("[{\"k\":\"a\"},{\"k\":\"z\"}]"), "k",
                JSON.parseArray("[{\"s\":\"a,b\"},{\"s\":\"b\"}]"), "s");
        assertEquals(1, many.getJSONObject(0).getJSONArray("j").size());
        assertTrue(many.getJSONObject(1).getJSONArray("j").isEmpty());
    }

    @Test
    void offsetsAndChecks() {
        LocalDateTime t = LocalDateTime.of(2024, 1, 31, 10, 0);
        // Adding a month to a month end clamps to the last day of the shorter month. Offsets
        // chain, so minus one day and then plus two hours gives the result, and an unknown unit
        // letter throws.
        assertEquals(LocalDateTime.of(2024, 2, 29, 10, 0), TL.proc(t, "+1M"));
        assertEquals(LocalDateTime.of(2024, 1, 30, 12, 0), TL.proc(TL.proc(t, "-1d"), "2h"));
        assertThrows(IllegalArgumentException.class, () -> TL.proc(t, "1x"));
        // isEmpty is true here although "a" is not empty, so one empty argument is enough. Empty
        // collections and zero-length arrays also count as empty.
        assertTrue(TL.isEmpty("a", "") && TL.isEmpty(new ArrayList<>()) && TL.isEmpty((Object) new String[0]));
        assertTrue(TL.isNotEmpty("a", List.of(1)));
        // The pattern "0000" pads 7 to four digits. parseInt falls back to 5 for text that is not
        // a number.
        assertEquals("0007", TL.numFmt(7L, TL.NumFmt.AUTO.set("0000")));
        assertEquals(5, TL.parseInt("x", 5));
        assertFalse(TL.isNaN("1.5"));
    }
}
