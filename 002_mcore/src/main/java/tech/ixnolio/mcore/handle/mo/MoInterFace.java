/*
 * Serves a token-based interface node whose behaviour is chosen by mtype. checkAttr must run
 * before reqProc, because it defaults mtype to BUZ and tokenKey to "token" and fetches the cache
 * that every branch uses. reqProc reads the token from the request parameter named by tokenKey.
 * AUTHZ runs the instructions and issues a new token that caches binfo and bpath, CKTK returns the
 * cached binfo, and QUIT deletes the token. BUZ puts the cached values back into context
 * attributes and then runs the business instructions. The binfo, bpath and source setters add an
 * "@" prefix, so these fields name context attributes written by the instructions.
 */
package tech.ixnolio.mcore.handle.mo;

import java.util.List;
import java.util.Map;

import tech.ixnolio.IContext;
import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.cache.ICache;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.para.PError;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.LxCipher;
import tech.ixnolio.util.TL;

/**
 * ####MIF####  
 * 对外接口节点，基于token进行认证、校验、注销及业务处理
 */
@Eatc(name = "MIF", title = "接口", nodes = {"CVS", "CHECK", "TREE", "FN", "CLZZ", "JOIN", "ES", "PROC", "BAT", "SQL", "BK", "DDL", "BAT"}, tip = "")
public class MoInterFace extends MoExtra {

    @Eat(name = "mtype", title = "类型", type = "check",
            vals = "AUTHZ:认证,CKTK:静态认证,QUIT:随机认证,BUZ:普通业务",
            tip = "使用MIF属性对外提供接口时接口的类型,支持AUTHZ,CKTK,QUIT,BUZ四种认证方式。AUTHZ：验证身份，认证成功返回token；CKTK：认证token是否有效，有效返回token存储值；QUIT：注销token；BUZ：默认类型，验证传来token是否有效，有效则执行下面业务")
    private MType mtype;
    private ICache cache;
    // Fallback token when the request lacks the tokenKey parameter, so cache calls still receive a
    // non-null key.
    private final static String DEF_TOKEN = "-";
    
    public enum MType {
        AUTHZ, CKTK, QUIT, BUZ
    }

    @Eat(name = "tokenKey", title = "自定义token键值", type = "str32", dval = "token", tip = "可以自定义接收的token键值，默认情况下接收参数键值为token，当设置了tokenKey、例如tokenKey=\"utoken\"时、便需要传递utoken=?")
    private String tokenKey;
    @Eat(name = "tpl", title = "模板", type = "text", tip = "")
    private String tpl;
    @Eat(name = "source", title = "源", type = "str32", tip = "")
    private String source;
    @Eat(name = "binfo", title = "基本信息", type = "str32", tip = "「AUTHZ」中为存储到token中的基本信息。「CKTK」、「QUIT」和「BUZ」中为获取token中的binfo信息，可以在接下来的业务中使用")
    private String binfo;
    @Eat(name = "bpath", title = "列表信息", type = "str32", tip = "可以存储用户权限信息，token内存放的用户列表信息为list形式")
    private String bpath;

    // Runs the instructions, then sends the source attribute if source is set; the template is
    // used only when no source is set, and with neither set nothing is sent here.
    protected void execBuzzReq(IContext ctx, JSONObject _log_info) {
        try {
            super.execReq(ctx);
            if (TL.isNotEmpty(source)) {
                Object dx = ctx.attr(source);
                // A RecordSet is converted with toTable before sending; any other value is sent as
                // it is.
                if (dx instanceof RecordSet) {
                    RecordSet mmc = (RecordSet) dx;
                    ctx.send(mmc.toTable());
                } else {
                    ctx.send(dx);
                }
            } else if (TL.isNotEmpty(tpl)) {
                String tmp = parse(ctx, tpl);
                Object data;
                // Same rule as in the template branch of the other nodes: text starting with { or
                // [ is parsed as JSON, anything else is sent as a string.
                if (tmp.startsWith("{") || tmp.startsWith("[")) {
                    data = JSON.parse(tmp);
                } else {
                    data = tmp;
                }
                ctx.send(data);
            }
        } catch (PError e) {
            ctx.error(e.code, e.message);
        } catch (Exception e) {
            _log_info.fluentPut("EM", e.getLocalizedMessage());
            ctx.error(500, e.getLocalizedMessage());
        }
    }

    protected void execAuthzReq(IContext ctx, JSONObject _log_info) {
        try {
            super.execReq(ctx);
            Object info = ctx.attr(binfo);
            Object path = ctx.attr(bpath);
            // When TL.isEmpty reports the binfo and bpath attributes empty, the instructions did
            // not authenticate the caller and no token is issued.
            if (TL.isEmpty(info, path)) {
                ctx.error(401, "未通过身份认证");
                return;
            }
            // The stored binfo must be a Map and bpath a List, because CKTK later reads binfo back
            // as a JSONObject.
            if (!(info instanceof Map) || !(path instanceof List)) {
                ctx.error(406, "配置返回信息无效");
                return;
            }

            // LT adds the issue time in milliseconds to the hashed text, so two logins with the
            // same binfo and bpath in different milliseconds get different tokens.
            JSONObject infox = new JSONObject()
                    .fluentPut("binfo", info)
                    .fluentPut("LT", System.currentTimeMillis())
                    .fluentPut("bpath", path);
            String token = LxCipher.mdspec(infox.toJSONString());
            // The entry is cached with lifetime 7200 (60*60*2), the same figure the client
            // receives as expire.
            cache.cacheJSONObject(token, infox, 60 * 60 * 2);

            ctx.send(new JSONObject()
                    .fluentPut("token", token)
                    .fluentPut("expire", 60 * 60 * 2));
        } catch (PError e) {
            ctx.error(e.code, e.message);
        } catch (Exception e) {
            _log_info.fluentPut("EM", e.getLocalizedMessage());
            ctx.error(500, e.getLocalizedMessage());
        }
    }

    @Override
    public void reqProc(IContext ctx, JSONObject _log_info) {
        // BTTP records which of the four mtype branches handled the request.
        _log_info.fluentPut("BT", "MIF").fluentPut("BTTP", mtype.name().toUpperCase());
        String tk = ctx.para(tokenKey, DEF_TOKEN);
        JSONObject info;
        switch (mtype) {
            case BUZ:
                // A missing or expired token gives 402 before any instruction runs.
                info = cache.cacheJSONObject(tk);
                if (TL.isEmpty(info)) {
                    ctx.error(402, "TOKEN无效");
                    return;
                }
                // Each value is copied only when its attribute name is configured, so templates
                // and source can refer to the "@"-prefixed names.
                if (TL.isNotEmpty(binfo)) {
                    ctx.attr(binfo, info.get("binfo"));
                }
                if (TL.isNotEmpty(bpath)) {
                    ctx.attr(bpath, info.get("bpath"));
                }
                execBuzzReq(ctx, _log_info);
                break;

            case AUTHZ:
                execAuthzReq(ctx, _log_info);
                break;

            case QUIT:
                // The token is deleted whether or not it exists, and an empty object is always
                // returned.
                cache.del(tk);
                ctx.send(new JSONObject());
                break;
            case CKTK:
                info = cache.cacheJSONObject(tk);
                if (TL.isEmpty(info)) {
                    ctx.error(402, "TOKEN无效");
                    return;
                }
                // Only binfo is returned; LT and bpath stay in the cache.
                ctx.send(info.getJSONObject("binfo"));
                break;
            default:
                break;
        }
    }

    @Override
    protected void checkAttr() {
        if (mtype == null) {
            mtype = MType.BUZ;
        }
        if (TL.isEmpty(tokenKey)) {
            tokenKey = "token";
        }
        cache = Conf.getICache();
    }

    // Case-insensitive; an unknown name makes valueOf throw IllegalArgumentException.
    public void setMtype(String mtypex) {
        this.mtype = MType.valueOf(mtypex.toUpperCase());
    }

    public void setTokenKey(String tokenKey) {
        this.tokenKey = tokenKey;
    }

    public void setTpl(String tpl) {
        this.tpl = tpl;
    }

    public void setBpath(String bpath) {
        // Example: setBpath("perm") stores "@perm", the attribute name later read by ctx.attr and
        // written in the BUZ branch.
        this.bpath = "@" + bpath;
    }

    public void setBinfo(String binfo) {
        this.binfo = "@" + binfo;
    }

    public void setSource(String source) {
        this.source = "@" + source;
    }

    @Override
    public Mod.Type getInstType() {
        // Registered as a CGI instance type.
        return Mod.Type.CGI;
    }
}
