/*
 * Declares the context handed to request handlers: parameters and body, attributes in five scopes,
 * replies (object, bytes, file, status, error, redirect, forward), cookies, logout, messaging by
 * URI, and access to the document store, the cache and the logged-in user. The JSONObject and
 * String overloads of notice encode their argument as UTF-8 bytes and pass it to the byte-array
 * notice.
 */
package tech.ixnolio;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import tech.ixnolio.bcore.sdb.ISdb;
import tech.ixnolio.cache.ICache;
import tech.ixnolio.qson.JSONObject;

/**
 * 请求上下文：参数、属性、会话、应答与外部资源。
 */
public interface IContext {

    /** 属性作用域 */
    enum Scope {
        /**
         * DefaultContext passes Request for the one-argument attr methods. checkAuth reads
         * Authorization in Header scope, and user reads the login record in Session scope.
         */
        Request, Session, Method, Header, Context
    }

    String para(String name);

    String para(String name, String dval);

    Map<String, String> params();

    String body();

    String method();

    /** 请求作用域的属性 */
    Object attr(String key);

    IContext attr(String key, Object val);

    Object attr(String key, Scope scope);

    IContext attr(String key, Object val, Scope scope);

    String attrStr(String key);

    String attrStr(String key, String dval);

    void send(Object obj);

    void send(byte[] data, String contentType);

    void send(String fileName, File file);

    void sendCode(int code);

    void error(int code, String info);

    void error(int code, String info, JSONObject data);

    void redirect(String location);

    void forward(String location);

    String cookie(String name);

    IContext cookie(String name, String value);

    IContext cookie(String name, String value, String domain, long maxAge);

    IContext logout();

    /** 向主题uri发送消息 */
    IContext notice(String uri, byte[] info);

    default IContext notice(String uri, JSONObject info) {
        return notice(uri, info.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    default IContext notice(String uri, String info) {
        return notice(uri, info.getBytes(StandardCharsets.UTF_8));
    }

    byte[] call(String uri, byte[] info);

    ISdb sdb();

    ICache cdb();

    /** 当前登录用户 */
    JSONObject user();

    String remoteHost();

    String[] getUriVals();

    /** 请求路径的前size段，如「/data/m/n/x」取3段得「/data/m/n」 */
    String loadModUri(int size);
}
