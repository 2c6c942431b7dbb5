/*
 * Starts a password-protected redis-server on a free port, found by binding port 0 briefly, and
 * then drives the ICache returned by RedisPool.init through hash increments, JSON caching with
 * expiry, and deletion. The server is stopped in finally, so a failing assertion does not leave it
 * running.
 */
package tech.ixnolio.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import redis.embedded.RedisServer;
import tech.ixnolio.cache.redis.RedisPool;
import tech.ixnolio.qson.JSONObject;

/**
 * Against a real redis-server started by embedded-redis (its bundled binary).
 */
class RedisPoolTest {

    @Test
    void cacheOverRedis() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        RedisServer server = RedisServer.newRedisServer().port(port).setting("requirepass s3cret").build();
        server.start();
        try {
            ICache c = RedisPool.init("127.0.0.1", port, "s3cret");
            // Deleting "h" first makes the totals predictable: 0+2 gives 2, then 2+3 gives 5.
            c.del("h");
            assertEquals(2L, c.hincr("h", "f", 2));
            assertEquals(5L, c.hincr("h", "f", 3));
            assertNull(c.cacheJSONObject("o"));
            c.cacheJSONObject("o", new JSONObject().fluentPut("a", 1), 1);
            assertEquals(1, c.cacheJSONObject("o").getInteger("a"));
            // Sleeping a little over two seconds lets the one-second ttl pass with some margin
            // before null is expected.
            Thread.sleep(2100);
            assertNull(c.cacheJSONObject("o"));
            c.cacheJSONObject("o", new JSONObject().fluentPut("a", 2), 60);
            c.del("o");
            assertNull(c.cacheJSONObject("o"));
        } finally {
            server.stop();
        }
    }
}
