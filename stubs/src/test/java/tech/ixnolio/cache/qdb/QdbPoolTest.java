package tech.ixnolio.cache.qdb;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import tech.ixnolio.cache.ICache;
import tech.ixnolio.qson.JSONObject;

class QdbPoolTest {

    @Test
    void keepsEntriesWithTtl() throws InterruptedException {
        ICache c = QdbPool.init("localhost", 8888);
        assertEquals(3L, c.hincr("h", "f", 3));
        assertEquals(4L, c.hincr("h", "f", 1));
        c.cacheJSONObject("a", new JSONObject().fluentPut("x", 1), 1);
        c.cacheJSONObject("b", new JSONObject().fluentPut("x", 2), 60);
        assertEquals(1, c.cacheJSONObject("a").getInteger("x"));
        Thread.sleep(1100);
        assertNull(c.cacheJSONObject("a"));
        c.del("b");
        assertNull(c.cacheJSONObject("b"));
    }
}
