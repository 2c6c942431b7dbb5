/*
 * Drives the running test server over HTTP against the routes under /data/a and /func/a, and
 * checks their JSON replies against rows seeded in the main data source. The class setup runs once
 * to create and fill three tables and to register an H2 alias to Clzz.addLog. All test methods
 * then share those tables, so rows inserted into A_LOG and A_BAT stay visible to later methods.
 * A_USR is only read, so its counts hold in whatever order JUnit runs the methods. The sql helper
 * seeds data and reads single values back for comparison.
 */
package tech.ixnolio.mcore.netty;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tech.ixnolio.DefaultContext;
import tech.ixnolio.IContext;
import tech.ixnolio.bcore.db.Conn;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.fn.FnBackup;
import tech.ixnolio.qson.JSONObject;

/** DATA、FUNC接口与数据库节点（SQL、DDL、BAT、PROC、CLZZ、JS、BK），经真实服务器（MOD：mod/a.xml） */
class ModNodesTest {

    /**
     * JUnit makes a new instance per test method, so each method gets its own client and cookie
     * store. The server itself is started only once per JVM.
     */
    final TestServer srv = new TestServer();

    @BeforeAll
    static void start() throws Exception {
        // Returns at once after the first call in the JVM, so every test class can call it.
        TestServer.start();
        sql("create table A_USR(ID int primary key, NAME varchar(20), SEX char(1), FLAG char(1), EXT varchar(99), AGE int)");
        // Row 1 is the only row with SEX F and a JSON EXT. dataTable expects these back as Female
        // and as EXT_k = v in the first row.
        sql("insert into A_USR values (?, ?, ?, ?, ?, ?)", 1, "Ann", "F", "Y", "{\"k\":\"v\"}", 25);
        sql("insert into A_USR values (?, ?, ?, ?, ?, ?)", 2, "Bob", "M", "N", null, 35);
        sql("insert into A_USR values (?, ?, ?, ?, ?, ?)", 3, "Cid", "M", "Y", null, 45);
        // IDs are generated, so tests look rows up by MSG instead of assuming key values.
        sql("create table A_LOG(ID bigint auto_increment primary key, MSG varchar(20))");
        // A_BAT starts with ID 1 only; batchAndBackup adds IDs 10 and 11 and renames ID 1.
        sql("create table A_BAT(ID int primary key, NAME varchar(20))");
        sql("insert into A_BAT values (?, ?)", 1, "one");
        // H2 binds the alias to the method by its fully qualified name, so addLog must stay public
        // static with its (Connection, String) signature.
        sql("create alias A_ADDLOG for '" + Clzz.class.getName() + ".addLog'");
    }

    /** 执行一条语句，查询时答第一行第一列 */
    static Object sql(String sql, Object... vals) throws SQLException {
        // Opens a new connection from the main data source on each call and binds vals to
        // positional parameters 1..n.
        try (Connection c = Conn.getDataSource("main").getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < vals.length; i++) {
                ps.setObject(i + 1, vals[i]);
            }
            // execute gives false for DDL and updates, which return null here.
            if (!ps.execute()) {
                return null;
            }
            try (ResultSet rs = ps.getResultSet()) {
                // Only the first column of the first row is read. An empty result also gives null,
                // so null does not tell "no row" apart from an update.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    @Test
    void dataTable() throws Exception {
        Conf._stat_();
        // total counts all three seeded rows. Row 0 comes back with SEX and FLAG shown as display
        // text and the EXT JSON flattened into EXT_k.
        JSONObject all = srv.json("/data/a/usr?min=1");
        assertEquals(3, all.get("total"));
        assertEquals("Female", all.getEx("data.0.SEX"));
        assertEquals("是", all.getEx("data.0.FLAG"));
        assertEquals("v", all.getEx("data.0.EXT_k"));
        // With old=1 the total drops to 2. Page 2 of size 1 is then the second of those rows, Cid.
        JSONObject pg = srv.json("/data/a/usr?min=1&old=1&page=2&limit=1");
        assertEquals(List.of(2, 2, 1), List.of(pg.get("total"), pg.get("page"), pg.get("size")));
        assertEquals("Cid", pg.getEx("data.0.NAME"));
        assertEquals(10, srv.json("/data/a/usr").get("err"));
        assertEquals(11, srv.json("/data/a/usr?min=1234").get("err"));
        // acc_num is 4 because this method sent four requests to /a/usr, the two rejected ones
        // included. get throws if no stat entry for the route exists.
        JSONObject st = (JSONObject) Conf._stat_().stream().filter(o -> "/a/usr".equals(((JSONObject) o).get("mod_uri"))).findFirst().get();
        assertEquals(4L, st.get("acc_num"));
    }

    @Test
    void transItemWithoutMap() throws Exception {
        // The whole first row must serialize to exactly NAME then SEX, with F shown as Female.
        assertEquals("{\"NAME\":\"Ann\",\"SEX\":\"Female\"}", srv.json("/data/a/vip").getJSONArray("data").getJSONObject(0).toJSONString());
    }

    @Test
    void checkDefaultsAndTypes() throws Exception {
        // Only w is given: P, K and D must come from defaults, and D is compared with yesterday's
        // ISO date.
        JSONObject d = srv.json("/data/a/chk?w=me");
        assertEquals("x", d.getEx("data.0.P"));
        assertEquals("/login.html", d.getEx("data.0.K"));
        assertEquals(LocalDate.now().minusDays(1).toString(), d.getEx("data.0.D"));
        assertEquals("me", d.getEx("data.0.U"));
        // Each bad value is sent URL-encoded and must be refused with err 11, the same code as an
        // out-of-range min. The case is passed as the failure message.
        for (String bad : new String[] {"c=%C3%A9", "a=%5B1", "o=%5B1%5D"}) {
            assertEquals(11, srv.json("/data/a/chk?w=me&" + bad).get("err"), bad);
        }
    }

    @Test
    void sqlStoreAndCache() throws Exception {
        JSONObject st = srv.json("/func/a/store");
        assertEquals(2, st.getEx("r.ID"));
        assertEquals("Cid", st.get("n"));
        assertEquals(List.of(1, 2, 3), st.get("c"));
        assertEquals("Ann", st.get("l"));
        // A row is added between the two reads, yet N must not change, which holds only while the
        // route reuses its earlier result.
        Object n = srv.json("/data/a/ttl").getEx("data.0.N");
        sql("insert into A_LOG(MSG) values (?)", "ttl");
        assertEquals(n, srv.json("/data/a/ttl").getEx("data.0.N"));
    }

    @Test
    void funcReplies() throws Exception {
        JSONObject add = srv.json("/func/a/add?name=n1");
        // The reply's id must be the generated A_LOG key of the n1 row. longValue evens out the
        // parsed number type against the bigint column.
        assertEquals(sql("select ID from A_LOG where MSG = ?", "n1"), ((Number) add.get("id")).longValue());
        assertEquals(List.of("n1", LocalDate.now().toString(), "/login.html"), List.of(add.get("name"), add.get("day"), add.get("uri")));
        // quiet answers 200 with an empty body. The cnt call that follows must still find one
        // A_LOG row with MSG pq, which shows the write happened.
        HttpResponse<String> quiet = srv.call("GET", "/func/a/quiet?msg=pq", null);
        assertEquals(List.of(200, ""), List.of(quiet.statusCode(), quiet.body()));
        assertEquals("1", srv.get("/func/a/cnt?msg=pq"));
        // Failures in cf and nf come back as err 500 in the JSON reply.
        assertEquals(500, srv.json("/func/a/cf").get("err"));
        assertEquals("Bob", srv.json("/data/a/js?id=2").getEx("data.0.NAME"));
        assertEquals(500, srv.json("/func/a/nf").get("err"));
        // Without credentials, sec answers HTTP 401 with a Basic challenge for realm a. sec
        // accepts the first header value below, while sec2 rejects it and accepts the second.
        HttpResponse<String> sec = srv.call("GET", "/func/a/sec", null);
        assertEquals(401, sec.statusCode());
        assertEquals("Basic realm=\"a\"", sec.headers().firstValue("www-authenticate").orElse(null));
        assertEquals("in", srv.call("GET", "/func/a/sec", null, "Authorization", "Basic Og==").body());
        assertEquals("in", srv.call("GET", "/func/a/sec2", null, "Authorization", "Basic dTpw").body());
        assertEquals(401, srv.call("GET", "/func/a/sec2", null, "Authorization", "Basic Og==").statusCode());
    }

    @Test
    void batchAndBackup() throws Exception {
        // The first call succeeds, and k is the A_LOG key of its m1 row as text. The second call
        // reuses id2=10, already inserted by the first, and must fail.
        JSONObject ok = srv.json("/func/a/bat?id=10&msg=m1&id2=11");
        assertEquals(true, ok.get("ok"));
        assertEquals(String.valueOf(sql("select ID from A_LOG where MSG = ?", "m1")), ok.get("k"));
        assertEquals(false, srv.json("/func/a/bat?id=12&msg=m2&id2=10").get("ok"));
        // Only 10 and 11 exist and there is no m2 row, so nothing from the failed call was kept:
        // neither ID 12 nor its log row.
        assertEquals(2L, sql("select count(*) from A_BAT where ID >= ?", 10));
        assertEquals(0L, sql("select count(*) from A_LOG where MSG = ?", "m2"));

        // The appender may run on server threads while the assertion streams the list, hence a
        // concurrent list.
        List<String> logs = new CopyOnWriteArrayList<>();
        // The appender copies each formatted message of FnBackup's logger. The cast below needs
        // log4j-core as the backing implementation, and the appender is never removed, so it stays
        // for the rest of the JVM.
        AbstractAppender app = new AbstractAppender("a", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent e) {
                logs.add(e.getMessage().getFormattedMessage());
            }
        };
        // log4j does not deliver events to an appender that is not started.
        app.start();
        ((Logger) LogManager.getLogger(FnBackup.class)).addAppender(app);
        // upd renames row 1 from one to uno. The backup log must carry the field's old and new
        // values as JSON.
        assertEquals("{\"err\":0}", srv.get("/func/a/upd?id=1&name=uno"));
        assertEquals("uno", sql("select NAME from A_BAT where ID = ?", 1));
        assertTrue(logs.stream().anyMatch(l -> l.contains("{\"NAME\":{\"old\":\"one\",\"new\":\"uno\"}}")), String.valueOf(logs));
    }

    /** CLZZ节点的类，及PROC所调的H2 Java过程 */
    public static class Clzz {
        /**
         * Counts A_LOG rows whose MSG equals the msg parameter and returns column N as text. The
         * cast requires the runtime context to be a DefaultContext.
         */
        public Object count(IContext ctx) {
            return ((DefaultContext) ctx).rdb().query("select count(*) N from A_LOG where MSG = ?", new Object[] {ctx.para("msg")}).getString("N");
        }

        /**
         * Always throws IllegalStateException.
         */
        public Object fail(IContext ctx) {
            throw new IllegalStateException("no");
        }

        /**
         * H2 passes the calling session's connection as the first argument, so the insert runs in
         * the caller's transaction. The connection is not closed here because it belongs to the
         * caller.
         */
        public static void addLog(Connection conn, String msg) throws SQLException {
            try (PreparedStatement ps = conn.prepareStatement("insert into A_LOG(MSG) values (?)")) {
                ps.setString(1, msg);
                ps.execute();
            }
        }
    }
}
