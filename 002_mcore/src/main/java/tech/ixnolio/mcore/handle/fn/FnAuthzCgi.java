/*
 * Calls an authentication service at a fixed host with a token plus mapped request parameters and
 * attributes, and stores the JSON reply, or one value from it, in the context. Host, token path
 * and token parameter name come from authz.properties once at class load and are shared by all
 * instances, together with one QHttp client backed by the configured cache. getToken supplies the
 * token, cached for an hour. A reply with err 402 triggers one retry with a freshly fetched token.
 */
package tech.ixnolio.mcore.handle.fn;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tech.ixnolio.IContext;
import tech.ixnolio.cache.ICache;
import tech.ixnolio.http.QHttp;
import tech.ixnolio.http.QParam;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

@Eatc(name = "ACGI", title = "认证处理器")
public class FnAuthzCgi extends PFn {

    static final String AUTH_HOST, // 认证服务器地址
            AUTH_TK_URI, // 获取Token接口
            AUTH_TK_KEY; // Token的key键
    static final ICache CACHE;
    static final QHttp QHTTP = new QHttp();

    static {
        CACHE = Conf.getICache();
        // The client caches replies in the configured cache, which the ttl values passed to
        // getJSON rely on.
        QHTTP.cache(CACHE);
        Properties pro = new Properties();
        try (InputStream in = FnAuthzCgi.class.getResourceAsStream("/authz.properties")) {
            // Properties are read once, at class load, for every instance. A missing resource or an
            // IOException leaves the properties empty. The token key falls back to "token".
            if (in != null) {
                pro.load(in);
            }
        } catch (IOException ex) {
            // ignore exception...
        }
        AUTH_HOST = pro.getProperty("auth.uri");
        AUTH_TK_URI = AUTH_HOST + pro.getProperty("auth.tk.uri");
        AUTH_TK_KEY = pro.getProperty("auth.tk.key", "token");
    }

    private String url;
    private String vkey;
    /**
     * Passed as the cache period of the service call. The default 0 is handed on as is.
     */
    private int ttl = 0; // 缓存周期（秒）

    @Override
    public void exec(IContext ctx) {
        super.exec(ctx);
        // A normal call may reuse a cached token; only the 402 path below forces a new one.
        QParam param = QParam.init().fluentPut(AUTH_TK_KEY, FnAuthzCgi.getToken(false));
        if (null != para) {
            for (String p : this.para) {
                // Three forms are accepted. "uid" sends uid from request parameter uid,
                // "uid:userId" sends uid from parameter userId, and "a:b:c" passes c as the second
                // argument of ctx.para. Entries with four or more parts are skipped.
                if (p.contains(":")) {
                    String[] ks = p.split(":");
                    if (ks.length == 2) {
                        param.fluentPut(ks[0], ctx.para(ks[1]));
                    } else if (ks.length == 3) {
                        param.fluentPut(ks[0], ctx.para(ks[1], ks[2]));
                    }
                } else {
                    param.fluentPut(p, ctx.para(p));
                }
            }
        }
        if (null != attr) {
            // Same mapping rules as para, but values come from context attributes via attrStr.
            for (String p : this.attr) {
                if (p.contains(":")) {
                    String[] ks = p.split(":");
                    if (ks.length == 2) {
                        param.fluentPut(ks[0], ctx.attrStr(ks[1]));
                    } else if (ks.length == 3) {
                        param.fluentPut(ks[0], ctx.attrStr(ks[1], ks[2]));
                    }
                } else {
                    param.fluentPut(p, ctx.attrStr(p));
                }
            }
        }
        JSONObject rs = QHTTP.getJSON(url, param, this.ttl);
        // 判断是否存在402错误，如果存在表示token已过期，需要重新获取
        if (rs != null && rs.containsKey("err") && rs.getInteger("err") == 402) {
            rs = QHTTP.getJSON(url, param.fluentPut(AUTH_TK_KEY, FnAuthzCgi.getToken(true)), this.ttl);
        }
        if (rs == null) {
            throw new RuntimeException("认证服务器调用失败=>" + url);
        }
        // An empty vkey stores the whole reply; otherwise only the value found by getEx for that
        // key is stored.
        if (TL.isEmpty(this.vkey)) {
            ctx.attr(getAttrId(), rs);
        } else {
            ctx.attr(getAttrId(), rs.getEx(this.vkey));
        }
    }

    @Override
    protected void checkAttr() {
        // ignore...
    }

    static final Logger LOG2 = LogManager.getLogger();

    /**
     * An unforced lookup that returns null falls back to one forced lookup. A forced null logs a
     * warning and returns null, so recursion is at most one level deep. The token is always read
     * from the reply's "token" field, independent of AUTH_TK_KEY.
     */
    static String getToken(boolean force) {
        JSONObject data = QHTTP.getJSON(AUTH_TK_URI, 3600, force);
        if (null == data) {
            if (force) {
                LOG2.warn("can't get token values.");
                return null;
            } else {
                return getToken(true);
            }
        }
        return data.getString("token");
    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.ACGI;
    }

    /**
     * 路径，path路径
     *
     * @param uri
     */
    public void setUri(String uri) {
        // The host is prefixed without adding a separator, so uri must carry any needed "/".
        this.url = AUTH_HOST + uri;
    }

    /**
     * 缓存周期，秒
     *
     * @param ttl
     */
    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    /**
     * 处理属性键
     *
     * @param vkey
     */
    public void setVkey(String vkey) {
        this.vkey = vkey;
    }
}
