/*
 * Base for function nodes: it adds the end flag and extends template parsing so that text equal to
 * a child DT node's attribute id is replaced with the string stored in the context under that id.
 */
package tech.ixnolio.mcore.handle.fn;

import tech.ixnolio.IContext;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.PMo;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.fn.d3.FnDT;

public abstract class PFn extends PMo {

    @Eat(name = "end", title = "结束标识", type = "boolean", tip = "当设置为true时，当前节点执行后，将直接执行数据返回，即后面的节点将不在执行。默认为false。", sort = 5, option = false)
    protected boolean end = false;

    public void setEnd(String end) {
        // Only true, in any case, sets the flag; any other value, including null, clears it.
        this.end = "true".equalsIgnoreCase(end);
    }
    public boolean end() {
        return end;
    }

    @Override
    protected String parse(IContext ctx, String tpl) {
        String _tpl = super.parse(ctx, tpl);
        // 替换子级DT节点的属性值
        if (!fns.isEmpty()) {
            for (Mod mm : fns) {
                if (mm.getInstType() == Mod.Type.DT) {
                    String key = ((FnDT) mm).getAttrId();
                    String tmp = (String) ctx.attr(key);
                    // Every occurrence of the id is replaced, and the context value is cast to
                    // String.
                    _tpl = _tpl.replace(key, tmp);
                }
            }
        }
        return _tpl;
    }
    @Override
    protected abstract void checkAttr();

    @Override
    public abstract Mod.Type getInstType();
}
