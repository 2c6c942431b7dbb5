/*
 * Runs SQL against a DataSource, opening one connection for each call and closing it before
 * returning. Values are bound by position with setObject. Queries use scroll-insensitive,
 * read-only statements and hand the open ResultSet to an IPackRst, whose IResult data is returned
 * as a RecordSet. Updates and inserts go through execSingle, which turns SQLException into
 * RuntimeException. execBatch runs a callback in one transaction and reports failure as a false
 * IResult instead of throwing.
 */
package tech.ixnolio.bcore.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tech.ixnolio.bcore.mo.Record;
import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.cache.ICache;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.LxCipher;

/**
 * 数据库操作：语句原样执行，值以参数绑定；查询结果集可滚动。
 */
public class ISql {

    protected static final Logger LOG = LogManager.getLogger();

    /**
     * 结果集封装：total为总数，分页查询之外为-1。
     */
    public interface IPackRst {
        /**
         * The result set is closed as soon as this returns, so all rows must be read inside it;
         * pageSize and currentPage arrive as the caller gave them.
         */
        IResult proc(ResultSet rs, long total, int pageSize, int currentPage) throws SQLException;
    }

    /**
     * 在给定连接上执行的操作。
     */
    public interface IConnFn {
        IResult proc(Connection conn) throws SQLException;
    }

    protected final DataSource dataSource;

    public ISql(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * 查询缓存，为null时ttl不起作用。
     */
    public ICache getICache() {
        // The base class returns null, so ttl has no effect unless a subclass overrides this.
        return null;
    }

    public RecordSet query(String sql, IPackRst pack, int ttl) {
        return query(null, sql, Collections.emptyList(), 0, 0, pack, ttl);
    }

    public RecordSet query(String sql, List paras, IPackRst pack, int ttl) {
        return query(null, sql, paras, 0, 0, pack, ttl);
    }

    public RecordSet query(String countSql, String sql, int pageSize, int page, IPackRst pack, int ttl) {
        return query(countSql, sql, Collections.emptyList(), pageSize, page, pack, ttl);
    }

    /**
     * countSql不为null时先统计总数，再按「limit ? offset ?」取第page页（从1开始）；ttl大于0时结果经getICache()缓存ttl秒。
     */
    public RecordSet query(String countSql, String sql, List paras, int pageSize, int page, IPackRst pack, int ttl) {
        ICache cache = ttl > 0 ? getICache() : null;
        // The key covers countSql, sql, the List text of paras, pageSize and page, so different
        // pages or parameters get separate entries.
        String key = cache == null ? null : "SQL." + LxCipher.mdspec(countSql + "|" + sql + "|" + paras + "|" + pageSize + "|" + page);
        if (cache != null) {
            JSONObject hit = cache.cacheJSONObject(key);
            if (hit != null) {
                // A hit is rebuilt from the map written by toTable below, whose total is the
                // larger of the stored total and the row count.
                RecordSet<Record> rs = new RecordSet<>(hit.getInteger("total"), hit.getInteger("page"), hit.getInteger("size"));
                hit.getJSONArray("data").forEach(t -> rs.add(new Record((java.util.Map) t)));
                return rs;
            }
        }
        try (Connection conn = dataSource.getConnection()) {
            long total = -1;
            String _sql = sql;
            List _paras = paras;
            if (countSql != null) {
                try (PreparedStatement ps = prepare(conn, countSql, paras); ResultSet rs = ps.executeQuery()) {
                    // A count query that returns no row counts as zero.
                    total = rs.next() ? rs.getLong(1) : 0;
                }
                // Example: pageSize 20 and page 3 bind limit 20 offset 40. Page 0 or below acts as
                // page 1, a negative size becomes 0, and the offset is computed as long so it
                // cannot overflow int.
                _sql = sql + " limit ? offset ?";
                // Copies paras so the two added values never touch the caller's list, which may be
                // the immutable empty list.
                _paras = new ArrayList<>(paras);
                _paras.add(Math.max(pageSize, 0));
                _paras.add((long) Math.max(page - 1, 0) * Math.max(pageSize, 0));
            }
            IResult rst;
            try (PreparedStatement ps = prepare(conn, _sql, _paras); ResultSet rs = ps.executeQuery()) {
                rst = pack.proc(rs, total, pageSize, page);
            }
            // A null IResult returns null and nothing is cached; data that is not a RecordSet
            // fails with ClassCastException.
            RecordSet data = rst == null ? null : (RecordSet) rst.getData();
            if (cache != null && data != null) {
                cache.cacheJSONObject(key, data.toTable(), ttl);
            }
            return data;
        } catch (SQLException e) {
            throw new RuntimeException("执行查询异常==>" + sql, e);
        }
    }

    /**
     * 查询全部行。
     */
    public RecordSet<Record> query(String sql, Object[] paras) {
        // Puts each row into a Record keyed by column label in column order. total is not used,
        // and ttl 0 turns caching off.
        return query(sql, Arrays.asList(paras), (rs, tt, ps, cp) -> {
            RecordSet<Record> tmp = new RecordSet<>();
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            while (rs.next()) {
                Record r = new Record(n);
                for (int i = 1; i <= n; i++) {
                    r.put(md.getColumnLabel(i), rs.getObject(i));
                }
                tmp.add(r);
            }
            return new IResult(tmp);
        }, 0);
    }

    public IResult execute(String sql) {
        return execute(sql, Collections.emptyList());
    }

    /**
     * 执行更新语句，出错时抛出异常。
     */
    public IResult execute(String sql, List paras) {
        return execSingle(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, paras)) {
                // The IResult data is the affected row count.
                return new IResult(ps.executeUpdate());
            }
        }, sql);
    }

    public long insert(String sql) {
        return insert(sql, Collections.emptyList());
    }

    /**
     * 执行插入语句，返回第一个生成的主键，没有时返回0。
     */
    public long insert(String sql, List paras) {
        IResult rs = execSingle(conn -> {
            // Built with RETURN_GENERATED_KEYS instead of through prepare; only the first column
            // of the first key row is read.
            try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                bind(ps, paras);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    return new IResult(keys.next() ? keys.getLong(1) : 0L);
                }
            }
        }, sql);
        return (Long) rs.getData();
    }

    /**
     * 在一个自动提交的连接上执行fn，出错时抛出异常。
     */
    public IResult execSingle(IConnFn fn, String sql) {
        try (Connection conn = dataSource.getConnection()) {
            return fn.proc(conn);
        } catch (SQLException e) {
            throw new RuntimeException("执行语句异常==>" + sql, e);
        }
    }

    /**
     * 在一个事务中执行fn：成功则提交；出错或fn返回失败则回滚，答false。log为已执行的语句。
     */
    public IResult execBatch(IConnFn fn, List<String> log) {
        try (Connection conn = dataSource.getConnection()) {
            // The original auto-commit mode is saved and restored in finally, so the connection
            // goes back to the pool as it came.
            boolean auto = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try {
                IResult rs = fn.proc(conn);
                // A null IResult or a false execStat is rolled back like an exception, and the
                // caller gets a new false result rather than the callback's own.
                if (rs != null && rs.execStat()) {
                    conn.commit();
                    return rs;
                }
                conn.rollback();
            } catch (SQLException | RuntimeException e) {
                LOG.warn("批处理执行失败，已回滚==>{}", log, e);
                conn.rollback();
            } finally {
                conn.setAutoCommit(auto);
            }
        } catch (SQLException e) {
            // Reached when getting the connection, changing auto-commit or rolling back fails; the
            // method still ends with the false result.
            LOG.warn("批处理连接异常", e);
        }
        return new IResult(false);
    }

    private static PreparedStatement prepare(Connection conn, String sql, List paras) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        bind(ps, paras);
        return ps;
    }

    private static void bind(PreparedStatement ps, List paras) throws SQLException {
        // A null list binds nothing; JDBC parameter indexes start at 1.
        for (int i = 0; paras != null && i < paras.size(); i++) {
            ps.setObject(i + 1, paras.get(i));
        }
    }
}
