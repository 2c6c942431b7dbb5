/*
 * Checks the outbound routes and page routes under /func/p and /page/p against the stub server on
 * port 19201, which TestServer.start launches. The stub helper sends a raw request straight to
 * that stub and parses its JSON reply. This lets a test put data there before a route reads it, or
 * read back what a route sent.
 */
package tech.ixnolio.mcore.netty;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;

/** HTTP节点、EMQ节点（消息到达stubs的消息服务器）与PAGE节点，经真实服务器 */
class OutcallPageTest {

    final TestServer srv = new TestServer();

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    static JSONObject stub(String method, String path, String body) throws Exception {
        // Uses a throwaway client without cookies; a null body sends no body at all.
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:19201" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return JSON.parseObject(HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void httpNodeSendsItsRequest() throws Exception {
        // Posts x=1 to the stub's /mq/h; the http route must then return it as data.0.x.
        stub("POST", "/mq/h", "{\"x\":1}");
        assertEquals(1, srv.json("/func/p/http").getEx("data.0.x"));
    }

    @Test
    void emqMessagesArriveAtTheBroker() throws Exception {
        // emq answers ok-ok. The stub's t/json and t/str queues must then hold today's date under
        // k and the plain text hello.
        assertEquals("ok-ok", srv.get("/func/p/emq"));
        assertEquals(LocalDate.now().toString(), stub("GET", "/mq/t/json", null).getEx("data.0.k"));
        assertEquals("hello", stub("GET", "/mq/t/str", null).getEx("data.0"));
    }

    @Test
    void pageRendersItsView() throws Exception {
        HttpResponse<String> rs = srv.call("GET", "/page/p/view", null);
        assertEquals("<p>hi</p>", rs.body().trim());
        assertTrue(rs.headers().firstValue("content-type").orElse("").startsWith("text/html"));
        assertEquals(404, srv.json("/page/p/miss").get("err"));
        HttpResponse<String> login = srv.call("GET", "/page/p/secret", null);
        // An unauthenticated request to secret is redirected with 301 to /login.html instead of
        // being rendered.
        assertEquals(301, login.statusCode());
        assertEquals("/login.html", login.headers().firstValue("location").orElse(null));
    }
}
