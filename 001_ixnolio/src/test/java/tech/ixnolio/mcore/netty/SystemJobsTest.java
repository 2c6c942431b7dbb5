/*
 * Exercises the server's built-in endpoints through TestServer: the /_sys handlers and reload,
 * loading a whole MOD as XML, checking, saving, starting and stopping MOD fragments per user
 * through the .mod endpoints, multipart jar upload, the WebSocket bridge at /ws, and request
 * refusal. Mods loaded here stay in the shared server. Each method uses its own mod ids and usr
 * values (x, y, z, w, u1, u2).
 */
package tech.ixnolio.mcore.netty;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;

/** 系统接口、MOD片段存取、WebSocket与访问规则，经真实服务器 */
class SystemJobsTest {

    final TestServer srv = new TestServer();

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void sysHandlers() throws Exception {
        // hello echoes its parameters as a map after the arrow.
        assertEquals("hello ==>{a=1}", srv.get("/_sys/hello?a=1"));
        assertTrue(srv.get("/_sys/ws").contains("new WebSocket(url)"));
        assertTrue(srv.get("/load.api").contains("/_sys/reload"));
        // A reload lists each loaded route in 【】 brackets, /data/t/one among them.
        assertTrue(srv.get("/_sys/reload").contains("【/data/t/one】"));
        // Reloading only /mod/none.xml still answers 200, but with no <li> entries.
        HttpResponse<String> none = srv.call("GET", "/_sys/reload?files=/mod/none.xml", null);
        assertEquals(200, none.statusCode());
        assertFalse(none.body().contains("<li>"));
        // Posting a whole MOD makes /data/x/d live at once, and a later full reload must still
        // list /data/t/one.
        srv.call("POST", "/_sys/load.xml", "<MOD id=\"x\"><DATA id=\"d\"><SQL id=\"s\" tpl=\"select 7 as A\"/></DATA></MOD>");
        assertEquals(7, srv.json("/data/x/d").getEx("data.0.A"));
        srv.get("/_sys/reload");
        assertTrue(srv.get("/_sys/reload").contains("【/data/t/one】"));
    }

    @Test
    void storedFragments() throws Exception {
        String frag = "<DATA id=\"d\"><SQL id=\"s\" tpl=\"select 8 as A\"/></DATA>";
        // The user id takes the mod's place in the route path, giving /data/u1/d.
        assertEquals(List.of("/data/u1/d"), srv.post("/check.mod?usr=u1", frag).get("msg"));
        // Error codes here: 2001 for XML that does not parse, 2002 for an empty body, and 2003 for
        // starting an id with no saved fragment.
        assertEquals(2001, srv.post("/check.mod?usr=u1", "<DATA").get("err"));
        assertEquals(2002, srv.post("/check.mod?usr=u1", "").get("err"));
        assertEquals("f1", srv.post("/save.mod?id=f1&usr=u1", frag).get("msg"));
        assertEquals(frag, srv.json("/get.mod?id=f1&usr=u1").get("msg"));
        assertEquals(2003, srv.json("/start.mod?id=nofrag&usr=u1").get("err"));
        // start.mod answers the routes it started, which then serve their SQL result. stop.mod
        // removes them again, so the route gives 404.
        assertEquals(List.of("/data/u1/d"), srv.json("/start.mod?id=f1&usr=u1").get("msg"));
        assertEquals(8, srv.json("/data/u1/d").getEx("data.0.A"));
        srv.json("/stop.mod?id=f1&usr=u1");
        assertEquals(404, srv.json("/data/u1/d").get("err"));
    }

    @Test
    void brokenModThenGood() throws Exception {
        // A broken fragment does not stop a valid one from checking, and a broken whole MOD (err
        // 500) does not stop the next load.
        assertEquals(2001, srv.post("/check.mod?usr=u2", "<DATA id=\"g\"><SQL").get("err"));
        assertEquals(List.of("/data/u2/d"), srv.post("/check.mod?usr=u2", "<DATA id=\"d\"><SQL id=\"s\" tpl=\"select 5 as A\"/></DATA>").get("msg"));
        assertEquals(500, srv.post("/_sys/load.xml", "<MOD id=\"y\"><DATA id=\"d\"").get("err"));
        srv.call("POST", "/_sys/load.xml", "<MOD id=\"z\"><DATA id=\"d\"><SQL id=\"s\" tpl=\"select 6 as A\"/></DATA></MOD>");
        assertEquals(6, srv.json("/data/z/d").getEx("data.0.A"));
    }

    @Test
    void saveJar() throws Exception {
        // Hand-built multipart body with boundary XB and one file part holding jar-bytes. The CRLF
        // line ends and the closing --XB-- are required by the multipart format.
        String body = "--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.jar\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\njar-bytes\r\n--XB--\r\n";
        // The count is taken before the upload so that equality afterwards shows the decoder left
        // no upload data files behind.
        long uploads = uploadTmpFiles();
        JSONObject rs = JSON.parseObject(srv.call("POST", "/save.jar?name=a.jar", body, "Content-Type", "multipart/form-data; boundary=XB").body());
        assertEquals("a.jar", rs.get("name"));
        // The reply's path names the saved file, whose content must be exactly the part body.
        assertEquals("jar-bytes", Files.readString(Path.of(rs.getString("path"))));
        assertEquals(uploads, uploadTmpFiles());
    }

    /** 解码器在临时目录里留下的上传数据文件数 */
    static long uploadTmpFiles() throws Exception {
        // Counts every FUp_ entry in java.io.tmpdir, so the comparison assumes no other process
        // adds or removes such files meanwhile.
        try (Stream<Path> s = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return s.filter(f -> f.getFileName().toString().startsWith("FUp_")).count();
        }
    }

    @Test
    void webSocket() throws Exception {
        // Replies arrive on the client's listener thread, so they pass through a blocking queue
        // that the test polls for up to 5 seconds.
        LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
        WebSocket ws = srv.http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:18089/ws"), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                got.add(data.toString());
                // Since onText is overridden, it must request the next message itself, or no
                // further text arrives. Returning null lets the data be released at once.
                w.request(1);
                return null;
            }
        }).get(5, TimeUnit.SECONDS);
        // A request is a JSON object with uri and para; sid and rid are echoed in the reply, and
        // the route's result comes back under data.
        ws.sendText("{\"uri\":\"/_sys/hello\",\"para\":{\"a\":1},\"sid\":\"s1\",\"rid\":\"r1\"}", true);
        assertEquals("{\"err\":0,\"sid\":\"s1\",\"rid\":\"r1\",\"data\":\"hello ==>{a=1}\"}", got.poll(5, TimeUnit.SECONDS));
        // A non-object frame gives err 5001; an object without uri gives 5002.
        ws.sendText("[1]", true);
        assertEquals(5001, JSON.parseObject(got.poll(5, TimeUnit.SECONDS)).get("err"));
        ws.sendText("{\"sid\":\"s1\"}", true);
        assertEquals(5002, JSON.parseObject(got.poll(5, TimeUnit.SECONDS)).get("err"));
        // For a data route, the whole JSON reply of /data/t/one is nested under data, hence
        // data.data.
        ws.sendText("{\"uri\":\"/data/t/one\",\"rid\":\"r2\"}", true);
        JSONObject rs = JSON.parseObject(got.poll(5, TimeUnit.SECONDS));
        assertEquals("r2", rs.get("rid"));
        assertEquals(1, rs.getEx("data.data.0.A"));
    }

    @Test
    void accessRules() throws Exception {
        // PUT and DELETE are refused with err 405 in the JSON body; OPTIONS answers 200 with a
        // wildcard CORS origin.
        assertEquals(405, JSON.parseObject(srv.call("PUT", "/data/t/one", "").body()).get("err"));
        assertEquals(405, JSON.parseObject(srv.call("DELETE", "/data/t/one", null).body()).get("err"));
        HttpResponse<String> opt = srv.call("OPTIONS", "/data/t/one", null);
        assertEquals(200, opt.statusCode());
        assertEquals("*", opt.headers().firstValue("access-control-allow-origin").orElse(null));
        // f1 is refused with 103 until the login route answers ok, after which it serves data. The
        // session cookie kept by this instance's CookieManager carries that to the next call; f2
        // stays refused with 104.
        assertEquals(103, srv.json("/data/t/f1").get("err"));
        assertEquals("ok", srv.get("/func/t/login"));
        assertEquals(1, srv.json("/data/t/f1").getEx("data.0.A"));
        assertEquals(104, srv.json("/data/t/f2").get("err"));
        // stop=1 is refused with 403 on data and system routes alike, as StopIntercept does. The
        // refused load leaves /data/w/d at 404.
        assertEquals(403, srv.json("/data/t/one?stop=1").get("err"));
        assertEquals(403, srv.post("/_sys/load.xml?stop=1", "<MOD id=\"w\"><DATA id=\"d\"><SQL id=\"s\" tpl=\"select 9 as A\"/></DATA></MOD>").get("err"));
        assertEquals(404, srv.json("/data/w/d").get("err"));
        assertEquals(403, srv.json("/_sys/reload?stop=1").get("err"));
    }
}
