/*
 * Runs the statements of its DDL child nodes in order through one execBatch call, which hands the
 * callback a connection. A child is run as a plain or prepared statement depending on whether it
 * declares parameter names, and with generated keys requested when it names a key attribute. Each
 * child's result is stored under that child's attribute id, and the batch status returned by
 * execBatch under this node's. Children of any other type are skipped.
 */
package tech.ixnolio.mcore.handle.fn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import tech.ixnolio.IContext;
import tech.ixnolio.bcore.db.IResult;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eatc;

/**
 * 批处理功能节点，对于非查询操作DDL操作集合自动化处理。
 * 
 */
@Eatc(name = "BAT", title = "批处理", nodes = "DDL", tip = "批量处理DML语句，如：insert、update、del")
public class FnBat extends FnDb {

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.BAT;
    }

    @Override
    public DataSource getDatabaseSource() {
        // Falls back to the default write source, since these statements change data.
        if (this.dbSource == null) {
            return Conf.getDefaultWriteDataSource();
        }
        return Conf.getDataSource(this.dbSource);
    }

    @Override
    protected void checkAttr() {
        // The helper is built during setup; exec depends on it.
        this.dbc = new MSql(getDatabaseSource());
    }

    @Override
    public void exec(IContext ctx) {

        // DDL执行日志（处理失败的相关原因和执行了的SQL语句）
        List<String> lst = new ArrayList<>();

        // 语句执行情况
        IResult rs = this.dbc.execBatch((conn) -> {
            for (Mod mm : this.fns) {
                if (mm.getInstType() == Mod.Type.DDL) {
                    final FnDDL _tmp = (FnDDL) mm;
                    final String ddl = _tmp.getDDL(ctx);
                    final String[] _para_names = _tmp.getParaNames();
                    lst.add(ddl);
                    // Four cases follow, chosen by whether the child names a generated-key
                    // attribute and whether it has parameter names.
                    if (_tmp.getGenId() == null) {
                        // 第一步，不需要主键情况
                        if (_para_names == null) {
                            try (Statement stmt = conn.createStatement()) {
                                // Stores execute's boolean, which is true only when the statement
                                // produced a result set.
                                ctx.attr(_tmp.getAttrId(), stmt.execute(ddl));
                            }
                            // 第一步-完毕
                        } else {
                            // 第二步，无主键且支持参数化
                            try (PreparedStatement ps = conn.prepareStatement(ddl)) {
                                // Parameters are bound by position in getParaNames order: for
                                // {"name","age"}, placeholder 1 gets ctx.para("name") and
                                // placeholder 2 gets ctx.para("age").
                                for (int i = 0, j = _para_names.length; i < j; i++) {
                                    ps.setObject(i + 1, ctx.para(_para_names[i]));
                                }
                                ctx.attr(_tmp.getAttrId(), ps.execute());
                            }
                            // 第二步-完毕
                        }
                    } else {
                        final String keys = _tmp.getGenId();
                        // 第三步，带主键且不支持参数化
                        if (_para_names == null) {
                            try (Statement stmt = conn.createStatement()) {
                                // rst is the affected row count. When it is positive, the first
                                // generated key is stored as a long under the genId attribute; an
                                // insert creating id 42 sets keys=42 and the child's attribute to
                                // 1.
                                int rst = stmt.executeUpdate(ddl, Statement.RETURN_GENERATED_KEYS);
                                if (rst > 0) {
                                    try (ResultSet _rs = stmt.getGeneratedKeys()) {
                                        if (_rs.next()) { // 将主键放到主键标识位
                                            ctx.attr(keys, _rs.getLong(1));
                                        }
                                    }
                                }
                                // 第三步-完毕
                                ctx.attr(_tmp.getAttrId(), rst);
                            }
                        } else {
                            // 第四步，带主键且带参数
                            try (PreparedStatement stmt = conn.prepareStatement(ddl, Statement.RETURN_GENERATED_KEYS)) {
                                for (int i = 0, j = _para_names.length; i < j; i++) {
                                    stmt.setObject(i + 1, ctx.para(_para_names[i]));
                                }
                                // Same key handling as the unparameterised case, after binding
                                // parameters as above.
                                int rst = stmt.executeUpdate();
                                if (rst > 0) {
                                    try (ResultSet _rs = stmt.getGeneratedKeys();) {
                                        if (_rs.next()) {
                                            ctx.attr(keys, _rs.getLong(1));
                                        }
                                    }
                                }
                                // 第四步-完毕
                                ctx.attr(_tmp.getAttrId(), rst);
                            }
                        }
                    }
                }
            }
            // Reached only when every child statement ran without throwing.
            return new IResult(true); // 执行成功
        }, lst);
        // This node's own attribute gets the execution status from the batch result, not the
        // statement results.
        attr(ctx, rs.execStat());
    }
}
