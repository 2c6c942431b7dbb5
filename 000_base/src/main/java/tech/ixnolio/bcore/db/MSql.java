/*
 * ISql without caching, because getICache is not overridden; query(sql) runs a statement with no
 * parameters and returns every row.
 */
package tech.ixnolio.bcore.db;

import javax.sql.DataSource;

import tech.ixnolio.bcore.mo.Record;
import tech.ixnolio.bcore.mo.RecordSet;

/**
 * 不带缓存的简单查询。
 */
public class MSql extends ISql {

    public MSql(DataSource dataSource) {
        super(dataSource);
    }

    public static MSql init(DataSource dataSource) {
        return new MSql(dataSource);
    }

    public RecordSet<Record> query(String sql) {
        return query(sql, new Object[0]);
    }
}
