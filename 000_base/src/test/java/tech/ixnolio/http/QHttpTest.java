/*
 * Runs a JDK HttpServer that counts its responses, and drives QHttp with a HashMap-backed ICache
 * to show when a GET is answered from the cache. The counter n in each JSON body shows whether a
 * request reached the server: an unchanged n means the cache answered.
 */
package tech.ixnolio.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import tech.ixnolio.cache.ICache;
import tech.ixnolio.qson.JSONObject;

class QHttpTest {

    @Test
    void cachesWithTtlAndFetchesAnewWithForce() throws Exception {
        AtomicInteger n = new AtomicInteger();
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 每次应答计数加一，并带回查询串；/bad应答500
        srv.createContext("/", ex -> {
            byte[] b = ("{\"n\":" + n.incrementAndGet() + ",\"q\":\"" + ex.getRequestURI().getQuery() + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/bad") ? 500 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        srv.start();
        try {
            String url = "http://127.0.0.1:" + srv.getAddress().getPort() + "/a";
            Map<String, JSONObject> map = new HashMap<>();
            QHttp http = new QHttp().cache(new ICache() {
                public Long hincr(String key, String field, long by) {
                    return null;
                }

                public void cacheJSONObject(String key, JSONObject obj, int ttl) {
                    map.put(key, obj);
                }

                public JSONObject cacheJSONObject(String key) {
                    return map.get(key);
                }

                public void del(String key) {
                    map.remove(key);
                }
            });
            QParam p = QParam.init().fluentPut("k", "x y");
            // The first call reaches the server (n=1). The server echoes the decoded query, which
            // shows that QParam sent k with its space intact.
            JSONObject rs = http.getJSON(url, p, 60);
            assertEquals(1, rs.getInteger("n"));
            assertEquals("k=x y", rs.getString("q"));
            // The same URL and parameters within the ttl are answered from the cache, so n is
            // still 1.
            assertEquals(1, http.getJSON(url, p, 60).getInteger("n"));
            // The query written in percent-encoded form shares the cache entry of the QParam call,
            // so n is 1. With force set, the cache is skipped, the server answers n=2, and the
            // stored entry is replaced, which is why the next QParam call also reads 2.
            assertEquals(1, http.getJSON(url + "?k=x%20y", 60, false).getInteger("n"));
            assertEquals(2, http.getJSON(url + "?k=x%20y", 60, true).getInteger("n"));
            assertEquals(2, http.getJSON(url, p, 60).getInteger("n"));
            // A ttl of 0 bypasses the cache, so the server is hit again (n=3).
            assertEquals(3, http.getJSON(url, p, 0).getInteger("n"));
            // A 500 reply gives null instead of the body.
            assertNull(http.getJSON(url.replace("/a", "/bad"), 60, false));
        } finally {
            srv.stop(0);
        }
    }
}
