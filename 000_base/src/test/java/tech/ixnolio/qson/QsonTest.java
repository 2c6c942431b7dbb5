/*
 * Covers path lookups, where dotted keys step through objects and numeric parts index arrays, and
 * the JSONArray helpers for sorting, keying rows, joining, comparing and copying columns.
 */
package tech.ixnolio.qson;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class QsonTest {

    @Test
    void pathLookups() {
        JSONObject o = JSON.parseObject("{\"a\":{\"b\":[{\"c\":1},{\"c\":2}]},\"n\":null}");
        assertTrue(o.get("a") instanceof JSONObject && o.getJSONObject("a").get("b") instanceof JSONArray);
        // "a.b.1.c" steps through a, then b, then element 1, then c, giving 2. A missing step such
        // as x gives null instead of failing.
        assertEquals(2, o.getEx("a.b.1.c"));
        assertNull(o.getEx("a.x.c"));
        assertTrue(o.containsKeyEx("n") && o.containsKeyEx("a.b.0.c"));
        // Index 2 is past the two-element array, so that path does not exist.
        assertFalse(o.containsKeyEx("a.b.2") || o.containsKeyEx("a.c"));
        JSONArray dval = new JSONArray();
        assertEquals(2, o.getJSONArrayEx("a.b", dval).size());
        // The default array is returned when the path ends at an object instead of an array.
        assertSame(dval, o.getJSONArrayEx("a.b.0", dval));
        // The copied key keeps its full dotted name, and the missing key "zz" is left out.
        assertEquals("{\"a.b.0.c\":1}", o.cloneByKeysEx(List.of("a.b.0.c", "zz")).toJSONString());
        assertEquals(2, o.unwrapJArray().size());
        assertEquals("{\"n\":null}", new JSONObject().fluentPut("n", null).toString());
    }

    @Test
    void arrayRules() {
        JSONArray a = JSON.parseArray("[{\"id\":2,\"v\":\"b\",\"w\":1},{\"id\":10,\"v\":\"a\",\"w\":2},{\"id\":1,\"v\":null,\"w\":3}]");
        // sort takes the field, an ascending flag and a limit, where 0 keeps every row. Ids
        // compare as numbers, so 10 comes after 2, and a descending sort limited to 2 keeps 10 and
        // 2.
        assertEquals(List.of(1, 2, 10), a.sort("id", true, 0).getColumnDataEx("id"));
        assertEquals(List.of(10, 2), a.sort("id", false, 2).getColumnDataEx("id"));
        // toMap keys each row by its id as text, so 10 is looked up as "10".
        assertEquals("a", a.toMap("id").getJSONObject("10").getString("v"));
        assertEquals("{\"v\":\"b\"}", a.toMap("id", new String[] {"v"}).getJSONObject("2").toJSONString());
        assertEquals("x,y", new JSONArray(List.of("x", "", "y")).join(",", true));
        // The flag decides whether empty elements are skipped.
        assertEquals("x,,y", new JSONArray(List.of("x", "", "y")).join(",", false));
        JSONObject cmp = JSON.parseArray("[1,2,3]").compareArrays(JSON.parseArray("[2,3,4]"));
        // c0 holds the common elements, r1 those only in the receiver, and s1 those only in the
        // argument.
        assertEquals("{\"c0\":[2,3],\"r1\":[1],\"s1\":[4]}", cmp.toJSONString());
        // Keeps the key column plus the listed ones and drops w. With a key list, only the rows
        // whose id matches "10" as text remain.
        assertEquals("[{\"id\":2,\"v\":\"b\"},{\"id\":10,\"v\":\"a\"},{\"id\":1,\"v\":null}]", a.copyArrayDatasEx("id", List.of("v")).toJSONString());
        assertEquals("[{\"id\":10,\"v\":\"a\"}]", a.copyArrayDatasEx("id", List.of("v"), List.of("10")).toJSONString());
    }
}
