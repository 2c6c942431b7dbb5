/*
 * Provides the add function for module flows. It reads add1 and add2 from the node input, stores
 * their sum under the node's attribute id and prints the stored value.
 */
package tech.ixnolio.mcore.ext;

import tech.ixnolio.IContext;
import tech.ixnolio.mcore.handle.ext.Ext;
import tech.ixnolio.mcore.handle.ext.ExtService;
import tech.ixnolio.mcore.handle.ext.InExt;
import tech.ixnolio.util.TL;

/**
 * <pre>
 * 基本函数
 * 
 * </pre>
 */
@ExtService
public class BasicFnExt {

    @Ext(value = "add")
    public void add(InExt in, IContext ctx) {
        String add1 = in.get("add1");
        String add2 = in.get("add2");
        ctx.attr(in.getAttrId(), TL.parseInt(add1) + TL.parseInt(add2));
        System.out.println(ctx.attr(in.getAttrId()));
    }

}
