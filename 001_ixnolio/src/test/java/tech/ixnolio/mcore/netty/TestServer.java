package tech.ixnolio.mcore.netty;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.stubs.StubServer;

/** 测试用：在本机端口上启动一次真实服务器（及stubs替身服务器），并以浏览器方式访问 */
public class TestServer {

    static final String BASE = "http://127.0.0.1:18089";
    /**
     * Read and written only inside the synchronized start, so concurrent callers start the servers
     * only once.
     */
    private static boolean started;
    final CookieManager cookies = new CookieManager();
    /**
     * Used for building WebSocket clients; call makes its own client per request.
     */
    final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

    static synchronized void start() throws Exception {
        if (!started) {
            System.setProperty("qdb.dir", "target/qdb");
            StubServer.main(new String[] {"19201"});
            NettyServer.start();
            // Set only after both starts return, so if either throws, the next call tries again.
            started = true;
        }
    }

    HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BASE + path)).timeout(Duration.ofSeconds(20))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // headers are name, value pairs; HttpRequest.Builder.headers rejects an odd count.
        if (headers.length > 0) {
            b.headers(headers);
        }
        // 服务器每次应答后关闭连接，所以每个请求用新的客户端（共享cookie）
        return HttpClient.newBuilder().cookieHandler(cookies).build().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    String get(String path) throws Exception {
        return call("GET", path, null).body();
    }

    JSONObject json(String path) throws Exception {
        return JSON.parseObject(get(path));
    }

    JSONObject post(String path, String body) throws Exception {
        return JSON.parseObject(call("POST", path, body).body());
    }
}
