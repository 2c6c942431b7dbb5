/*
 * Runs a rendered SQL statement against the write database for a DDL node and stores whether it
 * succeeded. For insert statements with genId set, it uses the insert call and also stores the
 * returned generated id. Other statements go through execute and store its status.
 */
package tech.ixnolio.mcore.handle.fn;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import tech.ixnolio.IContext;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;

/**
 * DDL(Data Definition Language)数据操作语句
 */
@Eatc(name = "DDL", title = "数据操作语句", nodes = "DT")
public class FnDDL extends FnDb {

    @Eat(name = "genId", title = "生成ID存储点", type = "str32", sort = 4, tip = "当执行语句不Insert into 时生效，自动生成ID，返回值存储在指定的字段中")
    private String genId;

    public FnDDL() {
    }

    public String getGenId() {
        return genId;
    }

    public void setGenId(String genId) {
        // The "@" prefix makes genId a context attribute key.
        this.genId = "@" + genId;
    }

    @Override
    protected void checkAttr() {
        super.checkAttr();
        // Runs after the parent has checked that tpl is non-empty. Statements not beginning with
        // "insert" (ignoring case and leading whitespace) drop genId, so exec takes the plain
        // execute path.
        if (!tpl.trim().toLowerCase().startsWith("insert")) {
            genId = null;
        }
    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.DDL;
    }
    
    @Override
    public void exec(IContext ctx) {
        super.exec(ctx);
        String sql = parse(ctx, tpl);
        if (para == null) {
            if (genId == null) {
                attr(ctx, dbc.execute(sql).execStat());
            } else {
                long rs = dbc.insert(sql);
                // A returned value above zero counts as success; zero or below is still written to
                // genId, with false as the result.
                if (rs > 0) {
                    ctx.attr(genId, rs);
                    attr(ctx, true);
                } else {
                    ctx.attr(genId, rs);
                    attr(ctx, false);
                }
            }
        } else {
            List lst = new ArrayList();
            // Parameter values are bound positionally, in the order the para names are listed.
            for (String key : para) {
                lst.add(ctx.para(key));
            }
            if (genId == null) {
                attr(ctx, dbc.execute(sql, lst).execStat());
            } else {
                long rs = dbc.insert(sql, lst);
                if (rs > 0) {
                    ctx.attr(genId, rs);
                    attr(ctx, true);
                } else {
                    ctx.attr(genId, rs);
                    attr(ctx, false);
                }
            }
        }
    }

    public String getDDL(IContext ctx) {
        // Renders the statement without executing it, for callers that need the SQL text.
        super.exec(ctx);
        return parse(ctx, tpl);
    }

    @Override
    public DataSource getDatabaseSource() {
        if (dbSource == null) {
            return Conf.getDefaultWriteDataSource();
        } else {
            return Conf.getDataSource(dbSource);
        }
    }

}
