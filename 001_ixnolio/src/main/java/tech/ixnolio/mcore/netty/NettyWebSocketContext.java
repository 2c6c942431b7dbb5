/*
 * Turns one text WebSocket frame into a request context. init parses the frame's JSON envelope
 * into the uri, its "/"-split path, extra parameters, a session id and a request id, and it must
 * run before the path, session attributes or reply fields are used. Request-scoped attributes live
 * in a map owned by this object, while session-scoped ones go to the map obtained for the session
 * id. send wraps each reply in a JSON envelope with err, sid, rid and data and writes it to the
 * channel the frame arrived on. Cookies, redirects, forwards, headers and raw bodies throw instead
 * of acting.
 */
package tech.ixnolio.mcore.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tech.ixnolio.IContext;
import tech.ixnolio.bcore.sdb.ISdb;
import tech.ixnolio.cache.ICache;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.para.PError;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

public class NettyWebSocketContext extends NettyDefaultContext {

    String uri;
    /**
     * The uri split on "/", so a leading slash leaves an empty first element; loadModUri skips
     * index 0 for that reason.
     */
    String[] path;

    String sessionId;

    /**
     * Holds attributes for one frame only: the handler builds a new context for each message, so
     * nothing stored here carries over.
     */
    private final Map<String, Object> reqAttrCache = new HashMap<>();
    protected final static Logger LOG = LogManager.getLogger();

    private final ChannelHandlerContext ctx;
    private String reqno;
    private final TextWebSocketFrame msg;
    /**
     * Null until init assigns the map returned by session(sessionId), so a Session-scope attr call
     * before init throws NullPointerException.
     */
    private Map<String, Object> sessionAttrCache;

    /**
     * Only stores the channel context and the frame; nothing is parsed until init runs.
     */
    public NettyWebSocketContext(ChannelHandlerContext ctx, TextWebSocketFrame msg) {
        this.ctx = ctx;
        this.msg = msg;
    }

    void init() {
        String info = msg.text();
        // A cheap shape check before parsing: anything not wrapped in braces, such as a JSON array
        // or a blank frame, is rejected with code 5001.
        if (!info.startsWith("{") || !info.endsWith("}")) {
            throw new PError(5001, "数据包格式异常");
        }
        JSONObject json = JSON.parseObject(info);
        this.uri = json.getString("uri");
        // uri is the only mandatory field, because routing depends on it; without it the frame
        // fails with 5002.
        if (uri == null) {
            throw new PError(5002, "数据包格式错误，未包含「uri」字段");
        }
        this.path = uri.split("/");

        JSONObject para = json.getJSONObject("para");
        if (para != null) {
            // Each para value is stored as a string via String.valueOf, so nested values become
            // their toString text and a null value becomes "null".
            para.forEach((key, value) -> {
                super.addExtraPara(key, String.valueOf(value));
            });
        }

        // 未传递sid时生成随机会话标识
        String sid = json.getString("sid");
        if (sid == null) {
            sid = TL.scodRan();
        }
        sessionId = sid;
        
        // Looked up only after sessionId is settled, so a supplied id and a generated one are
        // handled the same way.
        this.sessionAttrCache = session(sessionId);

        String rid = json.getString("rid");
        if (rid == null) {
            // When the client sends no rid, a fresh one is generated; either way it is echoed back
            // as rid in every send reply, so responses can be matched to requests.
            rid = TL.scod();
        }
        reqno = rid;
    }

    @Override
    public String body() {
        throw new RuntimeException("暂不支持WebSocket包数据处理。");
    }

    void parseJSONBody() {
        String body = body();
        if (TL.isEmpty(body)) {
            return;
        }
        // Only a top-level JSON object contributes parameters; arrays and scalar bodies are parsed
        // and then ignored.
        Object parsed = JSON.parse(body);
        if (parsed instanceof JSONObject) {
            ((JSONObject) parsed).entrySet().forEach(t -> {
                super.addExtraPara(t.getKey(), String.valueOf(t.getValue()));
            });
        }
    }

    void parseFormBody() {
        String body = this.body();

        // Passing hasPath=false makes the decoder read the whole body as a query string instead of
        // expecting a path before "?".
        QueryStringDecoder decoder = new QueryStringDecoder(body, false);
        decoder.parameters().forEach((name, values) -> {
            if (values == null || values.isEmpty()) {
                return;
            }
            // A single value is kept as is; a name that repeats is stored once, with its values
            // joined through JSONArray.join using ",".
            if (values.size() == 1) {
                super.addExtraPara(name, values.get(0));
            } else {
                super.addExtraPara(name, new JSONArray(values).join(",", true));
            }
        });
    }

    @Override
    public String loadModUri(int size) {
        // Clamps size to the number of segments after index 0. For uri "/a/b", path is ["", "a",
        // "b"] (length 3), so size 3 becomes 2 and the result is "/a/b". For "/a/b/c/d" with size
        // 3 the result is "/a/b/c". A uri without a leading slash loses its first segment, since
        // index 0 is never appended.
        if (size >= path.length) {
            size = path.length - 1;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= size; i++) {
            sb.append("/").append(path[i]);
        }
        return sb.toString();
    }

    public String[] getUriVals() {
        return path;
    }

    @Override
    public String method() {
        throw new RuntimeException("WebSocket暂不支持处理。");
    }

    private Cookie getCookie(String key) {
        throw new RuntimeException("WebSocket暂不支持处理。");
    }

    @Override
    public Object attr(String name, Scope scope) {
        // Request and Session scopes read their maps. Method scope calls method(), which throws
        // here, and Header scope throws too. Context scope and any other scope yield null.
        switch (scope) {
            case Request:
                return this.reqAttrCache.get(name);
            case Session:
                return this.sessionAttrCache.get(name);
            case Method:
                return method();
            case Header:
                throw new RuntimeException("WebSocket暂不支持处理。");
            case Context:
                return null;
        }
        return null;
    }
    public IContext attr(String name, Object value, Scope scope) {
        // For Request, Session and Header, a null value deletes the entry instead of storing null.
        // Header values must be Strings, or the cast throws ClassCastException. Other scopes are
        // ignored, and the context is returned for chaining.
        switch (scope) {
            case Request:
                if (value == null) {
                    this.reqAttrCache.remove(name);
                } else {
                    this.reqAttrCache.put(name, value);
                }
                break;
            case Session:
                if (value == null) {
                    this.sessionAttrCache.remove(name);
                } else {
                    this.sessionAttrCache.put(name, value);
                }
                break;
            case Header:
                if (value == null) {
                    RSP_HEAD_INFO.remove(name);
                } else {
                    RSP_HEAD_INFO.put(name, (String)value);
                }
                break;
            default:
                break;
        }
        return this;
    }

    @Override
    public String remoteHost() {
        // Casts the channel's remote address to InetSocketAddress, as TCP channels report;
        // getHostString returns the literal or known name without a reverse DNS lookup.
        return ((InetSocketAddress) ctx.channel().remoteAddress()).getHostString();
    }

    @Override
    public IContext logout() {
        // Logout does nothing for WebSocket contexts and just returns this.
        return this;
    }

    @Override
    public final String cookie(String name) {
        Cookie cookie = getCookie(name);
        if (cookie == null) {
            return null;
        }
        return cookie.value();
    }

    @Override
    public final IContext cookie(String name, String value) {
        throw new RuntimeException("WebSocket暂不支持处理。");
    }

    @Override
    public IContext cookie(String name, String value, String domain, long maxAge) {
        throw new RuntimeException("WebSocket暂不支持处理。");
    }

    @Override
    public void redirect(String location) {
        throw new RuntimeException("WebSocket暂不支持处理。");
    }

    @Override
    public void forward(String location) {
        throw new RuntimeException("WebSocket暂不支持处理。");
    }

    @Override
    public void send(Object obj) {

        // A null reply sends nothing, so the client receives no frame for that request.
        if (obj == null) {
            return;
        }

        Channel channel = ctx.channel();

        // An object with an "err" key is treated as an error reply. err and info are removed from
        // the caller's JSONObject, which then goes out as data with its remaining keys, so the
        // caller's object is modified.
        if (obj instanceof JSONObject && ((JSONObject) obj).containsKey("err")) {
            channel.writeAndFlush(new TextWebSocketFrame(new JSONObject()
                    .fluentPut("err", ((JSONObject) obj).remove("err"))
                    .fluentPut("info", ((JSONObject) obj).remove("info"))
                    .fluentPut("sid", sessionId).fluentPut("rid", reqno)
                    .fluentPut("data", obj).toJSONString()));
        } else {
            // Any other value, including strings, lists or objects without err, is sent as data
            // with err 0.
            channel.writeAndFlush(new TextWebSocketFrame(new JSONObject()
                    .fluentPut("err", 0)
                    .fluentPut("sid", sessionId).fluentPut("rid", reqno)
                    .fluentPut("data", obj).toJSONString()));
        }
    }

    @Override
    public void send(byte[] obj, String contentType) {
        throw new RuntimeException("WebSocket暂不支持处理。");
    }

    @Override
    public byte[] call(String uri, byte[] info) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public ISdb sdb() {
        // Storage comes from the global Conf, not from this connection.
        return Conf.getSdb();
    }

    @Override
    public ICache cdb() {
        return Conf.getICache();
    }

    @Override
    public void sendCode(int code) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void send(String fileName, File file) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
