/*
 * Calls a stored procedure as a flow node. The tpl template is expanded into the call SQL and run
 * through dbc.execSingle on one connection, with the para entries bound as positional inputs. exec
 * stores no result.
 */
package tech.ixnolio.mcore.handle.fn;

import java.sql.CallableStatement;
import java.sql.Connection;

import javax.sql.DataSource;

import tech.ixnolio.IContext;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eatc;

/**
 * <pre>
 * 存储过程
 */
@Eatc(name = "PROC", title = "存储过程")
public class FnProc extends FnDb {

    private String reVal;

    public String getReVal() {
        return reVal;
    }

    public void setReVal(String reVal) {
        this.reVal = reVal;
    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.PROC;
    }

    @Override
    public void exec(IContext ctx) {
        super.exec(ctx);
        
        String sql = parse(ctx, tpl);
        this.dbc.execSingle((Connection conn) -> {
            try (CallableStatement stmt = conn.prepareCall(sql)) {
                // 绑定入参
                if (para != null) {
                    // Entry i supplies JDBC parameter i+1, because JDBC parameters are numbered
                    // from 1. The entry is used whole as the context parameter name.
                    for (int i = 0; i < para.length; i++) {
                        stmt.setObject(i + 1, ctx.para(para[i]));
                    }
                }
                stmt.execute();
            }
            // The callback returns null, and exec ignores what execSingle returns.
            return null;
        }, sql);
        
    }
    
    @Override
    public DataSource getDatabaseSource() {
        // Without a configured dbSource the default write data source is used; otherwise the named
        // source is used.
        if (dbSource == null) {
            return Conf.getDefaultWriteDataSource();
        }
        return Conf.getDataSource(dbSource);
    }

}
