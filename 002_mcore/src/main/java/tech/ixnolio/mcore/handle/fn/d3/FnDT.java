/*
 * Holds a template and a fallback template, and on execution stores the result of parse over both
 * under the context attribute named by getAttrId(), so that later steps can read the built
 * statement fragment from the context.
 */
package tech.ixnolio.mcore.handle.fn.d3;

import tech.ixnolio.IContext;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.mcore.handle.fn.PFnEx;

@Eatc(name = "DT", title = "语句扩展定义")
public class FnDT extends PFnEx {

    @Eat(name = "tpl", title = "预定义模板", type = "text", sort = 3, require = true, tip = "当指定参数存在且不为空时，当前模板有效。")
    private String tpl;

    /**
     * The initializer keeps " 1=1 " as the fallback when setNpl is never called, so the fallback
     * is never null unless it is set to null.
     */
    @Eat(name = "npl", title = "缺省模板", type = "str64", sort = 3, dval = "1=1", tip = "当指定参数为空时，缺省模板生效，默认值：「1=1」")
    private String npl = " 1=1 ";

    public void setNpl(String npl) {
        this.npl = npl;
    }

    public void setTpl(String tpl) {
        this.tpl = tpl;
    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.DT;
    }

    @Override
    protected void checkAttr() {
        //do nothing
    }

    @Override
    public void exec(IContext ctx) {
        // Both templates are handed to parse together, and the choice between them is made there,
        // not here.
        ctx.attr(getAttrId(), parse(ctx, tpl, npl));
    }


}
