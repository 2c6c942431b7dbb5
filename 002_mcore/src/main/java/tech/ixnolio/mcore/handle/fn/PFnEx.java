/*
 * Adds named-parameter substitution to template parsing. setPara splits the para list with
 * procArray on ":", and parse replaces each para token in the already parsed template with its
 * context value, falling back to a second template when any value is empty.
 */
package tech.ixnolio.mcore.handle.fn;

import tech.ixnolio.IContext;
import tech.ixnolio.util.TL;

public abstract class PFnEx extends PFn {
    public PFnEx() {
        super();
    }
    
    @Override
    public void setPara(String para) {
        if (TL.isEmpty(para)) return;
        this.para = procArray(para, ":");
    }
    
    @Override
    protected String parse(IContext ctx, String tpl) {
        return parse(ctx, tpl, "");
    }
    
    protected String parse(IContext ctx, String tpl, String npl) {
        if (TL.isEmpty(tpl)) return "";
        tpl = super.parse(ctx, tpl);
        if (para == null || para.length == 0) return tpl;
        // Tokens are replaced from last to first, dropping each token's first character to get the
        // parameter name; an empty value abandons the result for the parsed npl, which is "" when
        // called through parse(ctx, tpl).
        for (int i = para.length - 1; i > -1; i--) {
            String tmp = ctx.para(para[i].substring(1));
            if (TL.isEmpty(tmp)) return super.parse(ctx, npl);
            tpl = tpl.replace(para[i], parseVal(tmp));
        }
        return tpl;
    }
    
    private String parseVal(Object obj) {
        String vl = "";
        if (obj == null) return vl;
        if (obj instanceof String)
            vl = (String) obj;
        else
            vl = String.valueOf(obj);
        // SQL安全
        vl = vl.replace("\\", "\\\\").replace("'", "''");
        return vl;
    }
}
