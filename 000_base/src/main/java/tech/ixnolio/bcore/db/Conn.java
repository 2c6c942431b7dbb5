/*
 * Hands out one HikariCP pool per data source id, created on first request from /db.properties and
 * kept in a concurrent map. getDataSource reads the map without locking and takes the class lock
 * only to create a pool, so concurrent first calls for an id build a single pool. close shuts
 * every pool and empties the map, and the next request reads the file again.
 */
package tech.ixnolio.bcore.db;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * 数据源：每个id一个HikariCP连接池，首次使用时创建，之后复用。
 * 设置取自类路径文件/db.properties：&lt;id&gt;.url、&lt;id&gt;.user、&lt;id&gt;.pwd，可选&lt;id&gt;.driver。
 */
public final class Conn {

    private static final Map<String, HikariDataSource> POOLS = new ConcurrentHashMap<>();

    private Conn() {
    }

    /**
     * id的连接池；/db.properties中没有&lt;id&gt;.url时抛出RuntimeException。
     */
    public static DataSource getDataSource(String id) {
        HikariDataSource ds = POOLS.get(id);
        if (ds != null) {
            return ds;
        }
        // close is synchronized on the same Conn.class lock, so a pool is not created while close
        // is emptying the map.
        synchronized (Conn.class) {
            return POOLS.computeIfAbsent(id, Conn::create);
        }
    }

    /**
     * 关闭全部连接池；之后的getDataSource重新读取设置并新建连接池。
     */
    public static synchronized void close() {
        POOLS.values().forEach(HikariDataSource::close);
        POOLS.clear();
    }

    private static HikariDataSource create(String id) {
        Properties prop = new Properties();
        try (InputStream in = Conn.class.getResourceAsStream("/db.properties")) {
            // A missing file leaves prop empty, which then fails below with the missing-url error.
            if (in != null) {
                prop.load(in);
            }
        } catch (IOException e) {
            throw new RuntimeException("读取/db.properties异常", e);
        }
        String url = prop.getProperty(id + ".url");
        if (url == null || url.isBlank()) {
            throw new RuntimeException("未配置数据源==>" + id + "（/db.properties中没有" + id + ".url）");
        }
        HikariConfig cfg = new HikariConfig();
        cfg.setPoolName("db-" + id);
        cfg.setJdbcUrl(url.trim());
        cfg.setUsername(prop.getProperty(id + ".user"));
        cfg.setPassword(prop.getProperty(id + ".pwd"));
        String driver = prop.getProperty(id + ".driver");
        if (driver != null && !driver.isBlank()) {
            cfg.setDriverClassName(driver.trim());
        }
        return new HikariDataSource(cfg);
    }
}
