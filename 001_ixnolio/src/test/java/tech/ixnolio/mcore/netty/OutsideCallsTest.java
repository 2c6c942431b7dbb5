/*
 * Tests the /cgi/c session routes and the /data/c routes that call out to the search, SDB, message
 * and auth stubs. The class setup fills a C_FN table and puts two documents into the search stub
 * at the es.host URL. stub sends a raw request to any stub URL and returns the body text unparsed.
 * The cgi method keeps the whole token flow in one method, because logging out makes the token
 * fail for every later call.
 */
package tech.ixnolio.mcore.netty;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tech.ixnolio.bcore.db.Conn;
import tech.ixnolio.cache.ICache;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;

/** 接口节点MIF（/cgi）与外部调用节点ES、SDB、AMQ、ACGI（mod/c.xml），经真实服务器与stubs替身服务器 */
class OutsideCallsTest {

    final TestServer srv = new TestServer();

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // ann gets two rows inserted in order, bob one; cgi expects ann's second row to be f2.
        try (Connection c = Conn.getDataSource("main").getConnection()) {
            c.createStatement().execute("create table C_FN(USR varchar(20), F varchar(20))");
            PreparedStatement ps = c.prepareStatement("insert into C_FN values(?, ?)");
            for (String r : new String[] {"ann:f1", "ann:f2", "bob:f3"}) {
                ps.setString(1, r.split(":")[0]);
                ps.setString(2, r.split(":")[1]);
                ps.execute();
            }
        }
        // Documents 1 and 2 give c_usr a hit total of 2 and ann an age of 30, both checked in cgi.
        stub("PUT", Conf.getConstStr("es.host") + "/c_usr/_doc/1", "{\"name\":\"ann\",\"age\":30}");
        stub("PUT", Conf.getConstStr("es.host") + "/c_usr/_doc/2", "{\"name\":\"bob\",\"age\":40}");
    }

    static String stub(String method, String url, String body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void cgi() throws Exception {
        // in issues a token for ann. ck, me and n pass it as token, while out takes it as tk.
        String tk = srv.json("/cgi/c/in?usr=ann").getString("token");
        assertEquals(30, srv.json("/cgi/c/ck?token=" + tk).get("age"));
        JSONObject me = srv.json("/cgi/c/me?token=" + tk);
        assertEquals("ann", me.getEx("u.name"));
        assertEquals("f2", me.getEx("f.1.F"));
        assertEquals(3, srv.json("/cgi/c/n?token=" + tk).getEx("data.0.N"));
        assertEquals(0, srv.json("/cgi/c/out?tk=" + tk).get("err"));
        // After out, each token route answers err 402, so the token is no longer accepted.
        for (String p : new String[] {"/cgi/c/ck", "/cgi/c/me", "/cgi/c/n"}) {
            assertEquals(402, srv.json(p + "?token=" + tk).get("err"));
        }
        // zed has no c_usr document and gets 401; bad answers 406.
        assertEquals(401, srv.json("/cgi/c/in?usr=zed").get("err"));
        assertEquals(406, srv.json("/cgi/c/bad").get("err"));
        assertEquals(2, srv.json("/data/c/es").getEx("hits.total.value"));
        stub("PUT", Conf.getConstStr("es.host") + "/c_q/_doc/1", "{\"name\":\"o'neil\"}");
        // The name is sent percent-encoded and must still match the stored document o'neil.
        assertEquals("o'neil", srv.json("/data/c/esq?n=o%27neil").getEx("hits.hits.0._source.name"));
    }

    @Test
    void sdb() throws Exception {
        // Page 2 with limit 2 holds only the third of the three kind-a records, so total stays 3
        // while data has one row.
        JSONObject w = srv.json("/data/c/sw?kind=a&page=2&limit=2");
        assertEquals(3, w.get("total"));
        assertEquals("[{\"name\":\"pad\",\"kind\":\"a\",\"price\":1}]", w.getJSONArray("data").toJSONString());
        assertEquals(List.of("ink", "pen"), srv.json("/data/c/sw?kind=a&page=1&limit=2").getJSONArray("data").getColumnDataEx("name"));
        // The encoded value at the end of kind makes the route fail with err 500 rather than
        // return no rows.
        assertEquals(500, srv.json("/data/c/sw?kind=a%22").get("err"));
        // sq returns only name and price; here pen with price 3 comes before ink with 5.
        JSONObject q = srv.json("/data/c/sq?kind=a&page=1&limit=2");
        assertEquals(3, q.get("total"));
        assertEquals("[{\"name\":\"pen\",\"price\":3},{\"name\":\"ink\",\"price\":5}]", q.getJSONArray("data").toJSONString());
    }

    @Test
    void amq() throws Exception {
        // mq replies with its parameters as an object, mqs as a list. Both messages then sit in
        // the broker's c/q queue in send order.
        assertEquals("1", srv.json("/data/c/mq?a=1").getEx("data.a"));
        assertEquals("2", srv.json("/data/c/mqs?a=2").getEx("data.0.a"));
        assertEquals("[{\"a\":\"1\"},{\"a\":\"2\"}]", JSON.parseObject(stub("GET", Conf.getBroker() + "c/q", null)).getJSONArray("data").toJSONString());
    }

    @Test
    void acgi() throws Exception {
        // The first az call must leave a token in the cache under QHTTP: plus the two auth URIs
        // from authz.properties; getString below throws if the token is absent.
        assertEquals("7", srv.json("/data/c/az?u=7").get("uid"));
        Properties p = new Properties();
        p.load(getClass().getResourceAsStream("/authz.properties"));
        String key = "QHTTP:" + p.getProperty("auth.uri") + p.getProperty("auth.tk.uri");
        ICache cache = Conf.getICache();
        String tk = cache.cacheJSONObject(key).getString("token");
        // A second call must reuse that token, so the cached value stays the same.
        assertEquals("x", srv.json("/data/c/az?u=8&n=x").get("n"));
        assertEquals(tk, cache.cacheJSONObject(key).getString("token"));
        // The auth stub answers err 402 to a token it never issued. After this replacement the
        // route must therefore fetch and cache a new token to succeed, as the last two asserts
        // check.
        cache.cacheJSONObject(key, new JSONObject().fluentPut("token", "bad"), 3600);
        assertEquals("9", srv.json("/data/c/az?u=9").get("uid"));
        assertNotEquals("bad", cache.cacheJSONObject(key).getString("token"));
    }
}
