/*
 * Checks LRUCache's two eviction rules. First, reading "a" makes "b" the least recently used
 * entry, so adding "c" to a cache of two drops "b". Second, a 50 ms entry is gone after 120 ms and
 * can then be stored again.
 */
package tech.ixnolio.cache;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import tech.ixnolio.cache.file.LRUCache;

class LRUCacheTest {

    @Test
    void evictsLeastRecentlyUsed() {
        LRUCache<String, Integer> c = new LRUCache<>(2, 60_000);
        c.put("a", 1);
        c.put("b", 2);
        assertEquals(1, c.get("a"));
        c.put("c", 3);
        assertNull(c.get("b"));
        assertEquals(1, c.get("a"));
        assertEquals(3, c.get("c"));
    }

    @Test
    void expiresAfterTtl() throws InterruptedException {
        LRUCache<String, Integer> c = new LRUCache<>(10, 50);
        c.put("a", 1);
        Thread.sleep(120);
        assertNull(c.get("a"));
        c.put("a", 2);
        assertEquals(2, c.get("a"));
    }
}
