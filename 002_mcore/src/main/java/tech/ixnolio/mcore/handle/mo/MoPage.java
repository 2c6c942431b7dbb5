/*
 * Renders a page after running a node's instructions. reqProc first seeds context attributes named
 * in preproc, then runs execReq. It next copies each name in vars from its "@"-prefixed attribute
 * to the plain name and forwards to path. checkAttr rejects a node that has no path, and errors
 * are answered through ctx.error instead of forwarding.
 */
package tech.ixnolio.mcore.handle.mo;

import java.time.LocalDateTime;

import tech.ixnolio.IContext;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.para.PError;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

/**
 * ####PAGE#### <p>
 * 執行指定位置的JSP,如果是"path=/xxx",
 * 那么可以直接访问WebContent目录下的文件；
 * 否则只能是访问WEB-INF文件夹内的文件
 *
 */
@Eatc(name = "PAGE", title = "页面", nodes = {"CVS", "CHECK", "TREE", "FN", "CLZZ", "JOIN", "JS", "ES", "PROC", "BAT", "AMQ", "EMQ", "HTTP", "SQL", "BK", "DDL", "BAT"})
public class MoPage extends MoExtra {

    /**
     * 非空的字符串，PAGE页的URL地址
     */
    private String path;
    /**
     * 非空的字符串，设定客户端中可以引用的变量名称
     */
    private String[] vars;

    private String err;
    
    private String[] preproc;

    public void setPath(String path) {
        if (TL.isEmpty(path)) {
            return;
        }
        // Example: "/index.jsp" is kept as given, while "a/b.jsp" becomes "/WEB-INF/a/b.jsp".
        if (path.startsWith("/")) {
            this.path = path;
        } else {
            this.path = "/WEB-INF/" + path;
        }
    }
    
    public void setPreproc(String preproc){
        if(TL.isEmpty(preproc)){
            return;
        }
        // Names are split on commas without trimming, so spaces around them are kept.
        this.preproc = preproc.split(",");
    }

    public String getErr() {
        return err;
    }

    public void setErr(String err) {
        this.err = err;
    }

    @Override
    public void setVar(String var) {
        if (TL.isEmpty(var)) {
            return;
        }
        this.vars = var.split(",");
    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.PAGE;
    }

    @Override
    protected void checkAttr() {
        if (TL.isEmpty(path)) {
            throw new RuntimeException("PAGE节点，path属性不能为空，请写指定的页面路径");
        }
    }

    @Override
    public void reqProc(IContext ctx, JSONObject _log_info) {
        _log_info.fluentPut("BT", "PAGE");
        //预先放入时间格式、常量或会话中的值
        if(preproc!=null){
            for(String tmp : preproc){
                Object _tmp;
                // Lookup order: a date format registered as "$"+name wins, then a constant of that
                // name, then the session attribute. Example: "ymd" with a "$ymd" format stores the
                // current time formatted by that format.
                if(Conf.hasDF("$"+tmp)){
                    _tmp = LocalDateTime.now().format(Conf.getDateFormat("$"+tmp));
                }else if(Conf.hasConst(tmp)){
                    _tmp = Conf.getConstStr(tmp);
                }else{
                    _tmp = ctx.attr(tmp, IContext.Scope.Session);
                }
                // The value is stored under the bare name, and may be null when the session holds
                // none.
                ctx.attr(tmp, _tmp);
            }
        }
        try {
            execReq(ctx);
            if (vars != null) {
                for (String v : vars) {
                    // Example: vars "user" copies attribute "@user" into "user" for the page to
                    // use.
                    ctx.attr(v, ctx.attr("@" + v));
                }
            }

            // Forwarding happens only when the instructions finished without an exception.
            ctx.forward(path);

        } catch (PError e) {
            ctx.error(e.code, e.message);
        } catch (Exception e) {
            LOG.info("执行指令异常", e);
            _log_info.fluentPut("EM", e.getLocalizedMessage());
            ctx.error(500, e.getMessage());
        }
    }
}
