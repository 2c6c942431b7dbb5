/*
 * Builds an HTML index page of module endpoints, one collapsible section per parent module with a
 * column of links for each of five node types. Callers must run start, then proc for every child,
 * then end before toString. Start creates the lists that proc fills, proc closes the previous
 * section whenever the parent changes, and end flushes the last one. Sections accumulate in sb,
 * and toString wraps them in a full page.
 */
package tech.ixnolio.mcore.handle;

import java.util.ArrayList;
import java.util.List;

public class McPackEx extends McPack {

    private final StringBuilder sb;
    
    private final String CTX_PATH;

    /**
     * Holds the open section of the current parent until it is closed into sb.
     */
    private StringBuilder _tmp_sb;
    private Mod _parent;
    /**
     * Link items for the open section, one list per node type; pack empties them on each close so
     * the next section starts fresh.
     */
    private List lst_page;
    private List lst_data;
    private List lst_func;
    private List lst_ist;
    private List lst_exp;


    public McPackEx(String ctx) {
        sb = new StringBuilder();
        CTX_PATH = ctx;
    }
    
    /**
     * {@inheritDoc}
     * @see tech.ixnolio.mcore.handle.McPack#start()
     */
    @Override
    public void start() {
        lst_page = new ArrayList();
        lst_data = new ArrayList();
        lst_func = new ArrayList();
        lst_ist = new ArrayList();
        lst_exp = new ArrayList();
    }
    
    /**
     * {@inheritDoc}
     * @see tech.ixnolio.mcore.handle.McPack#end()
     */
    @Override
    public void end() {
        // Must follow the last proc, or the final section never reaches sb. _tmp_sb is null until
        // the first proc call, and then there is no section to close.
        if( _tmp_sb != null ) {
            sb.append( end(_tmp_sb) );
        }
        _tmp_sb = null;
    }

    /**
     * Appends the five type columns in fixed order, then the three closing divs that match the
     * three opened by init.
     */
    private String end(StringBuilder sb) {
        sb.append( pack(lst_page,"界面") );
        sb.append( pack(lst_data,"数据") );
        sb.append( pack(lst_func,"功能") );
        sb.append( pack(lst_ist,"接口") );
        sb.append( pack(lst_exp,"导出") );
        return sb.append("</div></div></div>").toString();
    }

    /**
     * {@inheritDoc}
     * @see tech.ixnolio.mcore.handle.McPack#proc(Mod,Mod)
     */
    @Override
    public String proc(Mod parent, Mod funcMod) {
        String path = super.proc(parent, funcMod);
        // Children are grouped by comparing parent with equals against the last one seen, so
        // interleaved parents A, B, A produce three sections rather than two.
        if( _parent == null ) {
            _tmp_sb = init(parent.getDesc());
            _parent = parent;
        }
        else if( !_parent.equals(parent) ) {
            sb.append( end(_tmp_sb) );
            _tmp_sb = init(parent.getDesc());
            _parent = parent;
        }
        // Each link shows the child's description and the bracketed path, and points at the
        // context path plus that path; for example, ctx "/app" and path "/page/m1/p1" give
        // "/app/page/m1/p1".
        String _tmp_str = new StringBuilder().append("<li>")
                .append(funcMod.getDesc()).append("<a href='").append(CTX_PATH)
                .append(path).append("' target='_blank'>")
                .append("【").append(path).append("】")
                .append("</a></li>").toString();
        switch (funcMod.getInstType()) {
        case PAGE:
            lst_page.add(_tmp_str);
            break;
        case DATA:
            lst_data.add(_tmp_str);
            break;
        case FUNC:
            lst_func.add(_tmp_str);
            break;
        case CGI:
            lst_ist.add(_tmp_str);
            break;
        case EXP:
            lst_exp.add(_tmp_str);
            break;
        // Other types add nothing, though the path is still returned to the caller.
        default:
            break;
        }
        return path;
    }

    private StringBuilder init(String title) {
        return new StringBuilder()
                .append("<div class=\"layui-colla-item\">")
                .append("<h2 class=\"layui-colla-title\">").append(title) //title
                .append("</h2><div class=\"layui-colla-content\">")
                .append("<div class=\"flex-container\">");
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "<!DOCTYPE html><html><head><title>ReloadServlet</title>"
                + "<script src=\"https://cdn.example/layui/layui.js\"></script>"
                + "<link href=\"https://cdn.example/layui/css/layui.css\" rel=\"stylesheet\"/>"
                + "<style>.flex-container{display:flex;width:100%;min-height:230px;align-items:flex-start;align-content: flex-start; flex-flow:row nowrap;} "
                + ".flex-item{border:1px solid #ccc;margin: 5px;flex-grow:1} "
                + "dl>dt{border-bottom:1px solid #ccc;background:#efefef;font-size:14px;line-height:24px;text-align:center;} "
                + "dl>dd{padding:5px 0 5px 25px;}"
                + "ol>li{list-style-type: decimal;}</style></head><body>"
                + "<div class=\"layui-collapse\"  lay-accordion=\"\">"
                + sb.toString() + "</div>"
                + "<script>layui.use(['element','layer'], function(){});</script></body></html>";
    }

    /**
     * Lists are cleared after being copied, so calling pack twice on the same list gives an empty
     * column the second time.
     */
    private String pack(List<String> lst,String func) {
        StringBuilder _exc = new StringBuilder()
                .append("<dl class=\"flex-item\"><dt>").append(func).append("</dt>")
                .append("<dd><ol>");
        lst.forEach( st -> _exc.append(st) );
        lst.clear();

        return _exc.append("</ol></dd></dl>").toString();
    }
}
