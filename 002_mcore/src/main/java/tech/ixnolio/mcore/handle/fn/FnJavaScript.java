/*
 * Runs user JavaScript as a flow node with database access. checkAttr evaluates the code wrapped
 * as the body of main(ctx), which defines main in this instance's engine. exec hands this node's
 * dbc to the context, calls main with the context and stores its return value. checkAttr therefore
 * has to run before exec, or main does not exist.
 */
package tech.ixnolio.mcore.handle.fn;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.sql.DataSource;

import tech.ixnolio.DefaultContext;
import tech.ixnolio.IContext;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.util.TL;

/**
 * <pre>
 * Javascript处理
 */
@Eatc(name = "JS", title = "Javascript处理")
public class FnJavaScript extends FnDb {

    /**
     * Each node instance owns its own engine, so the main defined by one node's code stays in that
     * engine.
     */
    private final ScriptEngine engine;

    /**
     * 初始化JavaScript引擎
     */
    public FnJavaScript() {
        ScriptEngineManager manager = new ScriptEngineManager();
        engine = manager.getEngineByName("javascript");
    }

    @Override
    protected void checkAttr() {
        super.checkAttr();
        if (TL.isEmpty(code)) {
            throw new RuntimeException("JS节点的【code】不能为空");
        }
        //预编译脚本，检查是否正常
        try {
            // For example, the code return 1; becomes function main(ctx){return 1;}. A syntax
            // error therefore surfaces here, at load time, rather than during a flow.
            engine.eval("function main(ctx){" + code + "}print('Loading Done!');");
        } catch (ScriptException ex) {
            throw new RuntimeException("预处理脚本出现异常", ex);
        }
    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.JS;
    }

    @Override
    public DataSource getDatabaseSource() {
        if (dbSource == null) {
            return Conf.getDefaultWriteDataSource();
        }
        return Conf.getDataSource(dbSource);
    }

    @Override
    public void exec(IContext ctx) {
        super.exec(ctx);

        ((DefaultContext) ctx).rdb(this.dbc);
        Invocable inv = (Invocable) this.engine;
        Object data;
        try {
            // A NoSuchMethodException here means main was never defined in this engine, because
            // checkAttr did not run on it.
            data = inv.invokeFunction("main", ctx);
            this.attr(ctx, data);
        } catch (NoSuchMethodException | ScriptException e) {
            throw new RuntimeException("处理JS节点【" + this.getId() + "】失败", e);
        }
    }

}
