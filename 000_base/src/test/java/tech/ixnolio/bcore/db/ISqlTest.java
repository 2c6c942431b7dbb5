/*
 * Runs ISql against the data source that Conn returns for the id "t", and recreates table p before
 * each test so that ids and the unique names start fresh. The tests cover Conn's pooling per id,
 * generated keys, paged queries, rollback in execBatch, result caching through an overridden
 * getICache, and the cursor view of a RecordSet returned by MSql. PACK is the shared packer that
 * turns a query's rows into a RecordSet holding only NAME.
 */
package tech.ixnolio.bcore.db;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tech.ixnolio.bcore.mo.Record;
import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.cache.ICache;
import tech.ixnolio.qson.JSONObject;

class ISqlTest {

    /**
     * Receives the open ResultSet along with the total, size and page, and reads every remaining
     * row into a RecordSet that carries this paging info. toTable later exposes that info as total
     * and page.
     */
    static final ISql.IPackRst PACK = (rs, total, size, page) -> {
        RecordSet<Record> tmp = new RecordSet<>(total, page, size);
        while (rs.next()) {
            tmp.add(new Record().fluentPut("NAME", rs.getString("NAME")));
        }
        return new IResult(tmp);
    };

    ISql db;

    @BeforeEach
    void table() {
        // The unique name column is what makes the second 'x' insert in execBatchRollsBackAll
        // fail.
        db = new ISql(Conn.getDataSource("t"));
        db.execute("drop table if exists p");
        db.execute("create table p(id bigint auto_increment primary key, name varchar(9) unique)");
    }

    @Test
    void connPoolsPerIdAndClose() {
        DataSource ds = Conn.getDataSource("t");
        assertSame(ds, Conn.getDataSource("t"));
        // After close, the next lookup for the same id builds a new data source. An unknown id
        // throws a RuntimeException whose message names that id.
        Conn.close();
        assertNotSame(ds, Conn.getDataSource("t"));
        assertTrue(assertThrows(RuntimeException.class, () -> Conn.getDataSource("nope")).getMessage().contains("nope"));
    }

    @Test
    void insertKeyAndPaging() {
        // insert returns the generated key, and each later insert must return the previous key
        // plus one.
        long first = db.insert("insert into p(name) values(?)", List.of("a"));
        assertTrue(first > 0);
        for (String n : new String[]{"b", "c", "d", "e"}) {
            assertEquals(++first, db.insert("insert into p(name) values(?)", List.of(n)));
        }
        // The count query and the data query take the same parameters. Names above "a" are b, c, d
        // and e, so the total is 4, and page 2 with a page size of 2 returns d and e.
        JSONObject t = db.query("select count(*) from p where name > ?", "select name from p where name > ? order by id",
                List.of("a"), 2, 2, PACK, 0).toTable();
        assertEquals(4, t.getInteger("total"));
        assertEquals(2, t.getInteger("page"));
        assertEquals("[{\"NAME\":\"d\"},{\"NAME\":\"e\"}]", t.getJSONArray("data").toJSONString());
    }

    @Test
    void execBatchRollsBackAll() {
        // Both statements run on the connection given to the callback. The second one breaks the
        // unique name, so execStat is false, and the empty table shows that the first insert was
        // rolled back as well.
        IResult ok = db.execBatch(conn -> {
            try (Statement st = conn.createStatement()) {
                st.executeUpdate("insert into p(name) values('x')");
                st.executeUpdate("insert into p(name) values('x')");
            }
            return new IResult();
        }, List.of("insert x", "insert x"));
        assertFalse(ok.execStat());
        assertEquals(0, db.query("select * from p", new Object[0]).size());
        // A callback that completes is committed, so the single row y remains.
        assertTrue(db.execBatch(conn -> new IResult(conn.createStatement().executeUpdate("insert into p(name) values('y')")), List.of()).execStat());
        assertEquals(1, db.query("select * from p", new Object[0]).size());
    }

    @Test
    void ttlCachesRows() {
        Map<String, JSONObject> store = new HashMap<>();
        // Overrides getICache with a HashMap-backed cache, which lets the test see whether a query
        // is answered from the store.
        ISql cached = new ISql(Conn.getDataSource("t")) {
            @Override
            public ICache getICache() {
                return new ICache() {
                    public Long hincr(String key, String field, long by) { return null; }
                    public void cacheJSONObject(String key, JSONObject obj, int ttl) { store.put(key, obj); }
                    public JSONObject cacheJSONObject(String key) { return store.get(key); }
                    public void del(String key) { store.remove(key); }
                };
            }
        };
        db.insert("insert into p(name) values('a')");
        // With a ttl of 60, the one-row result is stored, so the same query still returns one row
        // after b is inserted. A ttl of 0 goes to the database and sees both rows.
        assertEquals(1, cached.query("select name from p", PACK, 60).size());
        db.insert("insert into p(name) values('b')");
        assertEquals(1, cached.query("select name from p", PACK, 60).size());
        assertEquals(2, cached.query("select name from p", PACK, 0).size());
    }

    @Test
    void recordSetCursor() {
        db.insert("insert into p(name) values('a')");
        db.insert("insert into p(name) values('b')");
        // getRecord already returns the first row. The cursor starts before that row, so the first
        // next() lands on a, and first() rewinds to it after the rows are used up.
        RecordSet<Record> rs = MSql.init(Conn.getDataSource("t")).query("select name from p order by id");
        assertEquals("a", rs.getRecord().getString("NAME"));
        assertTrue(rs.next());
        assertEquals("a", rs.getString("NAME"));
        assertTrue(rs.next());
        assertEquals("b", rs.getString("NAME"));
        assertFalse(rs.next());
        assertTrue(rs.first());
        assertEquals("a", rs.getString("NAME"));
    }
}
