/*
 * Runs a node's instructions for a request and answers with data built from a template, optionally
 * behind HTTP Basic authentication. reqProc first checks credentials when a realm was configured,
 * then runs execReq, then builds the reply: null when none is set, {"err":0} when there is no
 * template, otherwise the template parsed against the context. A PError is answered with its own
 * code, and any other exception with 500. The _log_info map collects BT, RS or EM along the way.
 */
package tech.ixnolio.mcore.handle.mo;

import java.util.Objects;

import tech.ixnolio.DefaultContext;
import tech.ixnolio.IContext;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.para.PError;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

/**
 * ####FUNC####  
 * 执行指令后按模板返回数据，设置none时不返回数据  
 * 
 */
@Eatc(name = "FUNC", title = "功能节点",
        nodes = {"CVS", "CHECK", "TREE", "FN", "CLZZ", "JOIN", "JS", "ES", "PROC", "BAT", "AMQ", "EMQ", "HTTP", "SQL", "BK", "ACGI", "DDL", "BAT"})
public class MoFunc extends MoExtra {

    @Eat(name = "tpl", title = "模板", type = "str32", tip = "")
    private String tpl;

    @Eat(name = "none", title = "无返回值", type = "str32", tip = "任意值，当本属性不为空时，表示无返回值，默认为空。")
    private String none;
    
    @Eat(name = "realm", title = "认证声明", type = "str32", tip = "任意值，当本属性不为空时，请求须带Basic认证，帐户与密码取常量「realm值.account」「realm值.pwd」，未设时为空，默认为空。")
    private String realm;
    // Switched on by any call to setRealm; reqProc tests only this flag, not the realm value.
    private boolean needRealm = false;

    @Eat(name = "authType", title = "认证类型", type = "check",
            vals = "ACCOUNT:帐户认证,STATIC:静态认证,RANDOM:随机认证",
            tip = "支持ACCOUNT,STATIC,RANDOM三种认证方式。")
    private AuthType authType;
    
    public enum AuthType {
        ACCOUNT, STATIC, RANDOM
    }
    
    public String getTpl() {
        return tpl;
    }

    public void setTpl(String tpl) {
        this.tpl = tpl;
    }

    public void setNone(String none) {
        this.none = none;
    }
    
    public void setRealm(String realm) {
        needRealm = true;
        this.realm = realm;
    }
    
    public AuthType getAuthType(){
        return this.authType;
    }
    // Null or empty input selects ACCOUNT; otherwise the name is matched case-insensitively, and
    // an unknown name makes valueOf throw IllegalArgumentException.
    public void setAuthType(String _authType){
        if(TL.isEmpty(_authType)){
            this.authType =  AuthType.ACCOUNT;
        }else{
            this.authType =  AuthType.valueOf(_authType.toUpperCase());
        }
    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.FUNC;
    }

    @Override
    protected void checkAttr() {
        
    }

    @Override
    public void reqProc(IContext ctx, JSONObject _log_info) {
        if(needRealm){
            ((DefaultContext)ctx).checkAuth();
            // The account and password are the constants <realm>.account and <realm>.pwd (sys.const
            // in conf.properties); one that is not set stays empty.
            String account = Objects.toString(Conf.getConstStr(realm + ".account"), "");
            // Objects.toString turns a missing constant into "", so both values passed to
            // basicAuth are never null.
            String pwd = Objects.toString(Conf.getConstStr(realm + ".pwd"), "");
            
            // When basicAuth returns true the method stops here, before logging BT or running any
            // instruction.
            if(((DefaultContext)ctx).basicAuth(account, pwd, realm)) return;
            
        }
        _log_info.fluentPut("BT", "FUNC");
        try {
            Object data = null;
            execReq(ctx);
            // With none set, data stays null and null is what gets sent.
            if (TL.isEmpty(none)) {
                if(TL.isEmpty(tpl)){
                    data = new JSONObject().fluentPut("err", 0);
                }else{
                    String tmp = parse(ctx, tpl);
                    LOG.debug(":: {} -> {}", tpl, tmp);
                    // Example: a parsed template "{\"n\":1}" is sent as a parsed JSON object,
                    // while "done" is sent as the plain string.
                    if (tmp.startsWith("{") || tmp.startsWith("[")) {
                        data = JSON.parse(tmp);
                    } else {
                        data = tmp;
                    }
                }
            }
            ctx.send(data);
            // RS is recorded only after a successful send; exceptions leave it unset.
            _log_info.fluentPut("RS", String.valueOf(data));
        } catch (PError e) {
            // A PError keeps its own code and message and adds nothing to _log_info.
            ctx.error(e.code, e.message);
        } catch (Exception e) {
            LOG.info("执行指令异常", e);
            _log_info.fluentPut("EM", e.getLocalizedMessage());
            ctx.error(500, e.getLocalizedMessage());
        }
    }
}
