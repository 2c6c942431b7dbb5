/*
 * Before the tests, starts the TestServer and seeds two tables in the main data source: B_ITEM, a
 * tree where root 1 has children 2 and 3, each with comma-separated tag codes, and B_TAG, which
 * maps the codes a, b and c to labels. Each test calls endpoints under /data, /func and /exp and
 * compares the JSON, text or workbook content against expected values written with q, which turns
 * single quotes into double ones. rows downloads an export and joins each sheet row with "|", so
 * xls and xlsx results compare the same way.
 */
package tech.ixnolio.mcore.netty;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tech.ixnolio.bcore.db.Conn;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;

/** 流程、转换、函数与导出节点（CHECK、CVS、TREE、JOIN、FN、EXP，MOD为mod/b.xml），经真实服务器 */
class FlowNodesTest {

    /** ElasticSearch形状的查询结果，经参数es交给SQL，再由CVS FROW转成对象 */
    static final String ES = q("{'hits':{'total':2,'hits':[{'_source':{'n':'x','v':1}},{'_source':{'n':'y','v':2}}]}}");
    /**
     * This instance sends the requests, while the static start launches the server once for the
     * class.
     */
    final TestServer srv = new TestServer();

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        try (Connection c = Conn.getDataSource("main").getConnection()) {
            c.createStatement().execute("create table B_ITEM(ID int primary key, PID int, NAME varchar(20), TAGS varchar(20))");
            c.createStatement().execute("create table B_TAG(CODE varchar(5), LABEL varchar(20))");
            // Root 1 has pid 0 and tags a and b; 2 and 3 hang under 1.
            fill(c, "insert into B_ITEM values (?,?,?,?)", new Object[] {1, 0, "root", "a,b"}, new Object[] {2, 1, "kid", "b"}, new Object[] {3, 1, "kid2", "c"});
            fill(c, "insert into B_TAG values (?,?)", new Object[] {"a", "Alpha"}, new Object[] {"b", "Beta"}, new Object[] {"c", "Gamma"});
        }
    }

    /**
     * Binds each row's values by position, starting at 1, and runs the insert once per row.
     */
    static void fill(Connection c, String sql, Object[]... rows) throws Exception {
        try (PreparedStatement p = c.prepareStatement(sql)) {
            for (Object[] r : rows) {
                for (int i = 0; i < r.length; i++) {
                    p.setObject(i + 1, r[i]);
                }
                p.executeUpdate();
            }
        }
    }

    static String q(String s) {
        return s.replace('\'', '"');
    }

    @Test
    void checkJumps() throws Exception {
        // q=1 alone gives yes, while both no q and q=1 with z=2 give no. bsh switches its answer
        // between n=3 and n=7.
        assertEquals("yes", srv.json("/data/b/ck?q=1").getEx("data.0.W"));
        assertEquals("no", srv.json("/data/b/ck").getEx("data.0.W"));
        assertEquals("no", srv.json("/data/b/ck?q=1&z=2").getEx("data.0.W"));
        assertEquals("big", srv.get("/func/b/bsh?n=7"));
        assertEquals("small", srv.get("/func/b/bsh?n=3"));
    }

    @Test
    void conversions() throws Exception {
        JSONObject r = srv.json("/func/b/cvs?k=v");
        // ids is removed before comparing because it holds generated values. The rest must match
        // exactly, including key order.
        JSONArray ids = (JSONArray) r.remove("ids");
        assertEquals(q("{'m':{'1':{'NAME':'root'},'2':{'NAME':'kid'},'3':{'NAME':'kid2'}},'f':{'ID':1,'NAME':'root'},"
                + "'f0':{'ID':1,'NAME':'root'},'l':{'ID':3,'NAME':'kid2'},'name':'root','id':'3','dv':'x','s':'B001','t':'v/root','err':0}"), r.toJSONString());
        // The first six ids must be lowercase hex of lengths 8, 12, 16, 20, 24 and 32, and the
        // failure message prints the whole array.
        int[] len = {8, 12, 16, 20, 24, 32};
        for (int i = 0; i < len.length; i++) {
            assertTrue(String.valueOf(ids.get(i)).matches("[0-9a-f]{" + len[i] + "}"), ids.toJSONString());
        }
        assertNotEquals(ids.get(6), ids.get(7));
        // Repeating the call with k=v moves s from B001 to B002, while k=w starts again at B001,
        // so the sequence is kept per value of k.
        assertEquals("B002", srv.json("/func/b/cvs?k=v").get("s"));
        assertEquals("B001", srv.json("/func/b/cvs?k=w").get("s"));
    }

    @Test
    void treeAndJoin() throws Exception {
        // With root 0, the tree has one top node whose second kid is kid2. j1 matches root's tags
        // "a,b" to Alpha and Beta, and the second row of j2 lists items 1 and 2, the ones tagged
        // b.
        JSONObject r = srv.json("/func/b/tj?root=0");
        assertEquals(1, r.getJSONArray("tree").size());
        assertEquals("kid2", r.getEx("tree.0.kids.1.NAME"));
        assertEquals(q("[{'CODE':'a','LABEL':'Alpha'},{'CODE':'b','LABEL':'Beta'}]"), r.getJSONArray("j1").getJSONObject(0).getJSONArray("tags").toJSONString());
        assertEquals(List.of(1, 2), r.getJSONArray("j2").getJSONObject(1).getJSONArray("items").getColumnDataEx("ID"));
        // With root 1, the tree starts at the children of item 1.
        assertEquals(List.of("kid", "kid2"), srv.json("/func/b/tj?root=1").getJSONArray("tree").getColumnDataEx("NAME"));
    }

    @Test
    void functions() throws Exception {
        // ES is URL-encoded because it travels as a query parameter.
        String es = URLEncoder.encode(ES, StandardCharsets.UTF_8);
        assertEquals(q("{'add':5,'cp':[{'ID':1,'NAME':'root'},{'ID':3,'NAME':'kid2'}],'tj':{'1':{'NAME':'root'},'2':{'NAME':'kid'},'3':{'NAME':'kid2'}},"
                + "'col':['root','kid','kid2'],'so':[{'ID':3,'NAME':'kid2'},{'ID':2,'NAME':'kid'}],'jn':'root|kid|kid2','eq':['kid','kid2'],"
                + "'gt':['root'],'lt':['x'],'uw':['kid','kid2'],'has':true,'cl':{'1':{'NAME':'root'},'3':{'NAME':'kid2'}},'ga':['x'],'g':'kid',"
                + "'et':[{'n':'x','v':1},{'n':'y','v':2}],'err':0}"), srv.get("/func/b/fn?k=2&es=" + es));
        // The header comes from the hit columns, and every line ends with CRLF, including the last
        // one.
        assertEquals("N,V\r\nx,1\r\ny,2\r\n", srv.get("/data/b/csv?es=" + es));
        // A failing node reports err 500 in the body, and fne reports 1002.
        assertEquals(500, srv.json("/data/b/bad").get("err"));
        assertEquals(1002, srv.json("/data/b/fne").get("err"));
    }

    @Test
    void exports() throws Exception {
        HttpResponse<String> txt = srv.call("GET", "/exp/b/txt", null);
        // The export is sent as an attachment named items.txt. Each line ends in a comma, and the
        // last line has no CRLF.
        assertEquals("attachment;filename=items.txt", txt.headers().firstValue("content-disposition").orElse(null));
        assertEquals("No,Name,\r\n1,root,\r\n2,kid,\r\n3,kid2,", txt.body());
        // The xls, xlsx and xlst exports must all read back the same.
        for (String t : List.of("xls", "xlsx", "xlst")) {
            assertEquals(List.of("No|Name", "1|root", "2|kid", "3|kid2"), rows(t), t);
        }
        // The ms export places both tables one after the other under a single Items title.
        assertEquals(List.of("Items", "1|root", "2|kid", "3|kid2", "a|Alpha", "b|Beta", "c|Gamma"), rows("ms"));
    }

    @Test
    void exportErrorsAndTemplateInFolderWithSpace() throws Exception {
        assertEquals(500, srv.json("/exp/b/big").get("err"));
        // The templates are copied into a sibling folder named "x y", so sp and msp load their
        // templates through a path that contains a space.
        Path xlst = Path.of(FlowNodesTest.class.getResource("/xlst").toURI()), sp = Files.createDirectories(xlst.resolveSibling("x y"));
        for (String t : List.of("b.xls", "bm.xls")) {
            Files.copy(xlst.resolve(t), sp.resolve(t), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(List.of("No|Name", "1|root", "2|kid", "3|kid2"), rows("sp"));
        assertEquals(List.of("Items", "1|root", "2|kid", "3|kid2", "a|Alpha", "b|Beta", "c|Gamma"), rows("msp"));
    }

    @Test
    void exportNameParsed() throws Exception {
        HttpResponse<String> day = srv.call("GET", "/exp/b/day", null);
        // The expected name is built from the server's current date in ISO form.
        assertEquals("attachment;filename=goods-" + LocalDate.now() + ".txt", day.headers().firstValue("content-disposition").orElse(null));
    }

    @Test
    void emptyXlsxExport() throws Exception {
        // An export with no rows still contains its header row.
        assertEquals(List.of("No|Name"), rows("none"));
    }

    /** 下载导出的xls/xlsx并用POI读回，每行的单元格以「|」连接 */
    static List<String> rows(String node) throws Exception {
        // The body is read as a stream so that WorkbookFactory can tell xls from xlsx by its
        // content.
        HttpResponse<InputStream> rsp = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(TestServer.BASE + "/exp/b/" + node)).build(), HttpResponse.BodyHandlers.ofInputStream());
        List<String> rows = new ArrayList<>();
        try (Workbook wb = WorkbookFactory.create(rsp.body())) {
            DataFormatter f = new DataFormatter();
            for (Row r : wb.getSheetAt(0)) {
                StringJoiner j = new StringJoiner("|");
                // DataFormatter renders each cell as it is displayed, so id 1 reads back as "1"
                // and not "1.0".
                r.forEach(c -> j.add(f.formatCellValue(c)));
                rows.add(j.toString());
            }
        }
        return rows;
    }
}
