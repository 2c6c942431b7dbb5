/*
 * Implements the parts of a context that do not depend on the transport: a parameter map filled by
 * addExtraPara, a response-header map, attribute helpers that pass Request scope to the abstract
 * scoped attr methods, JSON error replies and Basic authentication. Subclasses supply the scoped
 * attr, send, sendCode and the other transport methods. error, user and basicAuth only build
 * values and hand them to those methods. The database handle is stored by rdb(ISql) and returned
 * by rdb() as it was given.
 */
package tech.ixnolio;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import tech.ixnolio.bcore.db.ISql;
import tech.ixnolio.qson.JSONObject;

/**
 * 上下文的公共部分：参数表、应答头、属性与错误应答、Basic认证。
 */
public abstract class DefaultContext implements IContext {

    /**
     * Filled only through addExtraPara; params() returns this same map, so changes made through it
     * are seen by para.
     */
    private final Map<String, String> paras = new HashMap<>();
    /** 本次请求的应答头 */
    protected final Map<String, String> RSP_HEAD_INFO = new HashMap<>();
    private ISql rdb;

    public void addExtraPara(String name, String value) {
        paras.put(name, value);
    }

    public void header(String name, String value) {
        RSP_HEAD_INFO.put(name, value);
    }

    @Override
    public String para(String name) {
        return paras.get(name);
    }

    @Override
    public String para(String name, String dval) {
        String val = paras.get(name);
        return val == null ? dval : val;
    }

    @Override
    public Map<String, String> params() {
        return paras;
    }

    @Override
    public Object attr(String key) {
        return attr(key, Scope.Request);
    }

    @Override
    public IContext attr(String key, Object val) {
        return attr(key, val, Scope.Request);
    }

    @Override
    public String attrStr(String key) {
        Object val = attr(key);
        return val == null ? null : String.valueOf(val);
    }

    @Override
    public String attrStr(String key, String dval) {
        String val = attrStr(key);
        return val == null ? dval : val;
    }

    /**
     * 会话期cookie，不指定域。
     */
    @Override
    public IContext cookie(String name, String value) {
        return cookie(name, value, null, -1);
    }

    @Override
    public void error(int code, String info) {
        // The reply shape is err plus info; the three-argument form below adds a data key.
        send(new JSONObject().fluentPut("err", code).fluentPut("info", info));
    }

    @Override
    public void error(int code, String info, JSONObject data) {
        send(new JSONObject().fluentPut("err", code).fluentPut("info", info).fluentPut("data", data));
    }

    @Override
    public JSONObject user() {
        return (JSONObject) attr("_current_login_usr_info", Scope.Session);
    }

    /**
     * 交给JS与CLZZ节点的数据库操作对象，由其代码通过rdb()取回。
     */
    public void rdb(ISql rdb) {
        this.rdb = rdb;
    }

    public ISql rdb() {
        return rdb;
    }

    /**
     * 请求头Authorization中Basic认证的「帐户:密码」，没有时返回null。
     */
    public String checkAuth() {
        Object auth = attr("Authorization", Scope.Header);
        if (auth == null || !auth.toString().startsWith("Basic ")) {
            return null;
        }
        try {
            // Drops the six-character "Basic " prefix before decoding, so "Basic dTpw" yields
            // "u:p". Malformed Base64 gives null, the same as a missing header.
            return new String(Base64.getDecoder().decode(auth.toString().substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 凭据与account、pwd不符时发出401认证要求并返回true，调用方应停止处理。
     */
    public boolean basicAuth(String account, String pwd, String realm) {
        // Matching credentials return false so the caller goes on. Otherwise the challenge header
        // is put into RSP_HEAD_INFO before sendCode(401) is called.
        if ((account + ":" + pwd).equals(checkAuth())) {
            return false;
        }
        header("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        sendCode(401);
        return true;
    }
}
