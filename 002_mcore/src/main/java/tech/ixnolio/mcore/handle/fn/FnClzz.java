/*
 * Runs a business method named by exec as a flow node and gives it a database handle. checkAttr
 * first lets the parent prepare dbc, then resolves "package.Class->method" once into a Class and a
 * Method taking IContext. Each exec call then creates a new instance, invokes the method with the
 * context and stores its return value.
 */
package tech.ixnolio.mcore.handle.fn;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.sql.DataSource;

import tech.ixnolio.DefaultContext;
import tech.ixnolio.IContext;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.util.TL;

@Eatc(name = "CLZZ", title = "扩展业务类")
public class FnClzz extends FnDb {
    @Eat(name="exec", title = "指定执行函数", type = "str32", sort = 4, tip = "指定执行函数的完整路径，构成方式：包名.类名->函数名", option = false)
    private String exec;  // 执行函数
    /**
     * Resolved by checkAttr and reused on every call, so exec needs checkAttr to have run first.
     */
    private Class clzz;
    private Method mth;

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.CLZZ;
    }

    @Override
    public void exec(IContext ctx) {
        try {
            super.exec(ctx);
            ((DefaultContext) ctx).rdb(dbc);
            // A new object is built per call with the no-argument constructor, so instance fields
            // never persist between executions.
            Object obj = clzz.newInstance();
            obj = mth.invoke(obj, ctx);
            attr(ctx, obj);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // The business method's own exception (e.g. a PError with its code) reaches the caller as it was thrown.
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException("调度业务类方法" + exec + "异常", t);
        }
    }

    public void setExec(String exec) {
        this.exec = exec;
    }

    @Override
    protected void checkAttr() {
        super.checkAttr();
        String[] tl;
        if (TL.isEmpty(exec) || (tl = exec.split("->")).length != 2) {
            throw new RuntimeException("CLZZ节点，exec属性不能为空，请按“page.ClassName->Methods”结构编写");
        } else {
            try {
                clzz = Class.forName(tl[0].trim());
                // getDeclaredMethod finds only methods declared on that class itself with exactly
                // one IContext parameter; inherited methods are not found. Example: "a.b.Job->run"
                // needs Job to declare run(IContext).
                mth = clzz.getDeclaredMethod(tl[1].trim(), IContext.class);
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException ex) {
                throw new RuntimeException("CLZZ节点，存在异常", ex);
            }
        }
    }

    @Override
    public DataSource getDatabaseSource() {
        // With no dbSource set, the default write data source is used.
        if (dbSource == null) {
            return Conf.getDefaultWriteDataSource();
        } else {
            return Conf.getDataSource(dbSource);
        }
    }
}
