/*
 * Writes an audit log entry for a record change without modifying the database. exec loads the
 * current row by key, pairs each configured column's stored value with the incoming request
 * parameter as old/new, and logs both together with request, module, user and client details.
 * checkAttr validates the configuration and creates the query helper that exec uses, so it must
 * run first.
 */
package tech.ixnolio.mcore.handle.fn;

import javax.sql.DataSource;

import tech.ixnolio.IContext;
import tech.ixnolio.bcore.mo.Record;
import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.L;
import tech.ixnolio.util.TL;

/**
 * 记录操作备份，由于记录操作内容需要保持原来的信息，方便历史追朔
 * <ul>
 * <li>prop = 变更字段（多个以逗号分隔开，每项为：字段名:参数名）</li>
 * <li>tableName = 记录表名</li>
 * <li>pkey = 主键（字段名:参数名）</li>
 * </ul>
 *
 */
@Eatc(name = "BK", title = "操作记录备份")
public class FnBackup extends FnDb {

    @Eat(name = "prop", title = "操作变更值", type = "str32", require = true, sort = 3, tip = "记录值的变更，多个以逗号分隔开，如：「字段名:参数名」", option = false)
    protected String[][] prop; // 记录字段

    @Eat(name = "tableName", title = "表名称", type = "str32", require = true, sort = 3, tip = "操作表的名称", option = false)
    protected String tableName; // 表名

    @Eat(name = "pkey", title = "更新记录条件", type = "str32", require = true, sort = 3, tip = "更新表的查询条件，多个以逗号分隔开，如：「字段名:参数名」", option = false)
    protected String[] pkey; // [0]->主键,[1]->参数主键名

    /**
     * "name:n,age:a" becomes {{"name","n"},{"age","a"}}; each row is replaced by the split result.
     * An empty or null value yields an empty array, which passes checkAttr and logs no field
     * changes.
     */
    public void setProp(String _prop) {
        if (_prop == null || _prop.isEmpty()) {
            this.prop = new String[0][0];
        } else {
            String[] data = _prop.split(",");
            this.prop = new String[data.length][2];
            for (int i = 0; i < data.length; i++) {
                this.prop[i] = data[i].split(":");
            }
        }
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * "ID:rid" means column ID is matched against request parameter rid; checkAttr rejects
     * anything that does not split into exactly two parts.
     */
    public void setPkey(String _pkey) {
        this.pkey = _pkey.split(":");
    }

    @Override
    protected void checkAttr() {
        if (TL.isEmpty(tableName)) {
            throw new RuntimeException("BACKUP节点，tableName属性不能为空");
        } else if (pkey == null || pkey.length != 2) {
            throw new RuntimeException("BACKUP节点，pkey属性不能为空或未按规则配置");
        } else if (prop == null) {
            throw new RuntimeException("BACKUP节点，prop属性不能为空或未按规则配置");
        }
        this.dbc = new MSql(getDatabaseSource());
    }

    @Override
    public void exec(IContext ctx) {
        // Only the key value is bound as a parameter; the table and column names are inserted into
        // the SQL text from configuration.
        String _rid = ctx.para(pkey[1]);
        RecordSet<Record> rs = this.dbc.query(
                L.i("select * from ").a(this.tableName).a(" where ")
                        .a(this.pkey[0]).a("=?").e(),
                new Object[]{_rid}
        );

        JSONObject info = new JSONObject();
        // Only the first matching row is compared. When no row matches, CNG stays empty but the
        // entry is still logged.
        if (rs.next()) {
            for (String[] pxc : prop) {
                info.put(pxc[0], new JSONObject()
                        .fluentPut("old", rs.getString(pxc[0]))
                        .fluentPut("new", ctx.para(pxc[1]))
                );
            }
        }

        // ORW holds the queried rows and CNG the per-column old/new pairs.
        final JSONObject _log_info = new JSONObject()
                .fluentPut("_CT", "BKUP")
                .fluentPut("RP", ctx.params())
                .fluentPut("TB", tableName)
                .fluentPut("ID", _rid)
                .fluentPut("MI", this.mod.getId())
                .fluentPut("MN", this.mod.getDesc())
                .fluentPut("FI", getId())
                .fluentPut("FN", desc)
                .fluentPut("ORW", rs)
                .fluentPut("CNG", info)
                .fluentPut("CU", ctx.user())
                .fluentPut("IP", ctx.remoteHost());

        LOG.info(_log_info);
    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.BACKUP;
    }

    @Override
    public DataSource getDatabaseSource() {
        // Without an explicit data source, the default read source is used, since the node only
        // queries.
        if (this.dbSource == null) {
            return Conf.getDefaultReadDataSource();
        }
        return Conf.getDataSource(this.dbSource);
    }
}
