/*
 * Wraps one Netty HTTP request as a request context: the constructor turns the path and query into
 * parameters, reads or issues the N-SESSION-ID cookie and binds the shared session map. Later
 * calls can add JSON or form body fields, save one uploaded file, and write a response that closes
 * the connection. Attributes are kept in a per-request map, the session map, the response header
 * map RSP_HEAD_INFO, or the request headers, chosen by scope. Each response writer clears needEnd,
 * so end() sends a bare 200 only when nothing else was written. Outgoing cookies are collected and
 * only _send_data turns them into Set-Cookie headers.
 */
package tech.ixnolio.mcore.netty;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.handler.stream.ChunkedFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.activation.MimetypesFileTypeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tcloud.eson.ESONArray;
import tcloud.eson.ESONObject;

import tech.ixnolio.IContext;
import tech.ixnolio.bcore.sdb.ISdb;
import tech.ixnolio.cache.ICache;
import tech.ixnolio.ist.annotation.IstFile;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.tte.Engine;
import tech.ixnolio.util.TL;

public class NettyContext extends NettyDefaultContext {

    /**
     * Held for the whole context; body(), headers, method and upload decoding all read from it.
     * The gzip path of body() consumes the content buffer, so a gzip body can be read through
     * body() only once.
     */
    private final FullHttpRequest req;
    final String uri;
    /**
     * Split of the decoded path: "/api/user" gives ["", "api", "user"], so segment 0 is always
     * empty and real segments start at index 1, which loadModUri relies on.
     */
    final String[] path;
    final String sessionId;
    /**
     * Request-scope attributes, also used as the model when forward renders a template.
     */
    private final Map<String, Object> reqAttrCache = new HashMap<>();
    /**
     * Incoming cookies by name, filled on the first getCookie call; cookieFlag keeps the Cookie
     * header from being decoded more than once.
     */
    private final Map<String, Cookie> cookie = new HashMap<>();
    private boolean cookieFlag = true;
    protected static final Logger LOG = LogManager.getLogger();
    private final ChannelHandlerContext ctx;
    /**
     * Outgoing cookies, null until the first cookie is set.
     */
    private Set<Cookie> cookies;
    /**
     * Stays true until a response writer runs; end() reads it to decide whether a default 200 is
     * still needed.
     */
    private boolean needEnd = true;
    /**
     * Base directory for saved uploads: the config value "file.dirs", or the user's home directory
     * when that is unset.
     */
    private static String TMP_DIRS;
    private final Map<String, Object> sessionAttrCache;
    private static final HttpDataFactory FACTORY;

    static {
        String tmp = Conf.getConstStr("file.dirs");
        if (tmp == null) {
            TMP_DIRS = System.getProperty("user.home");
        } else {
            TMP_DIRS = tmp;
        }
        // The true argument makes the factory keep all upload data on disk, which is why
        // preProcFile can read fileUpload.getFile().
        FACTORY = new DefaultHttpDataFactory(true);
    }

    public NettyContext(ChannelHandlerContext ctx, FullHttpRequest req) {
        this.req = req;
        this.ctx = ctx;
        // With hasPath true the decoder splits off everything before '?' as the path and decodes
        // the rest as parameters.
        QueryStringDecoder decoder = new QueryStringDecoder(req.uri(), true);
        uri = decoder.path();
        path = uri.split("/");
        // Each query key becomes an extra parameter; a repeated key such as ?id=1&id=2 is stored
        // as one string, its values joined by JSONArray.join with a comma.
        decoder.parameters().forEach((key, values) -> {
            if (values == null || values.isEmpty()) {
                return;
            }
            if (values.size() == 1) {
                super.addExtraPara(key, values.get(0));
            } else {
                super.addExtraPara(key, new JSONArray(values).join(",", true));
            }
        });
        // A request without the session cookie gets a fresh id from TL.scodRan(), queued as an
        // outgoing cookie, so the client only learns it from a response written by _send_data.
        String sid = cookie("N-SESSION-ID");
        if (sid == null) {
            sid = TL.scodRan();
            cookie("N-SESSION-ID", sid);
        }
        sessionId = sid;
        // The map comes from the shared session store, so session-scope attributes carry over
        // between requests that send the same cookie.
        sessionAttrCache = session(sessionId);
    }

    @Override
    public String body() {
        // Only an exact "gzip" value, any case, triggers decompression; gunzip returns null when
        // the content cannot be decompressed.
        if ("gzip".equalsIgnoreCase(req.headers().get("Content-Encoding"))) {
            byte[] bytes = new byte[req.content().readableBytes()];
            req.content().readBytes(bytes);
            return gunzip(bytes);
        }
        return req.content().toString(StandardCharsets.UTF_8);
    }

    /**
     * Adds fields only when the body parses to a JSON object; an empty body returns early, and a
     * top-level array or scalar adds nothing. Each value is turned into a string with
     * String.valueOf, so nested objects are stored as their text form.
     */
    void parseJSONBody() {
        String body = this.body();
        if (TL.isEmpty(body)) {
            return;
        }
        Object _tmp = JSON.parse(body);
        if (_tmp instanceof JSONObject) {
            ((JSONObject) _tmp).entrySet().forEach(entry -> {
                super.addExtraPara(entry.getKey(), String.valueOf(entry.getValue()));
            });
        }

    }

    void parseFormBody() {
        String body = this.body();
        // With hasPath false the whole body is parsed as a query string, so "a=1&b=2" yields
        // parameters a and b.
        QueryStringDecoder decoder = new QueryStringDecoder(body, false);
        decoder.parameters().forEach((key, values) -> {
            if (values == null || values.isEmpty()) {
                return;
            }
            if (values.size() == 1) {
                super.addExtraPara(key, values.get(0));
            } else {
                super.addExtraPara(key, new JSONArray(values).join(",", true));
            }
        });
    }

    /**
     * Rebuilds a prefix of the path from its first size segments. For "/api/user/list" path has
     * length 4: size 2 gives "/api/user", size 9 is clamped to 3 and gives "/api/user/list", and
     * size 0 gives an empty string.
     */
    public String loadModUri(int size) {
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
        return this.path;
    }

    @Override
    public String method() {
        return this.req.method().name();
    }

    private Cookie getCookie(String key) {
        if (cookieFlag) {
            cookieFlag = false;
            String value = this.req.headers().get(HttpHeaderNames.COOKIE);
            if (value != null) {
                // When a name appears twice in the header, the later cookie replaces the earlier
                // one in the map.
                ServerCookieDecoder.STRICT.decode(value).forEach(c -> {
                    cookie.put(c.name(), c);
                });
            }
        }
        return cookie.get(key);
    }

    @Override
    public Object attr(String key, Scope scope) {
        // Method scope ignores the key and returns the HTTP method; Header reads request headers;
        // Context and any other scope give null.
        switch (scope) {
            case Request:
                return reqAttrCache.get(key);
            case Session:
                return sessionAttrCache.get(key);
            case Method:
                return this.method();
            case Header:
                return this.req.headers().get(key);
            case Context:
                return null;
            default:
                return null;
        }
    }

    @Override
    public IContext attr(String key, Object val, Scope scope) {
        // A null value removes the key. Header scope writes the response header map, which the
        // senders copy into responses, and casts val to String, so a non-String value throws
        // ClassCastException. Method and Context scopes change nothing.
        switch (scope) {
            case Request:
                if (val == null) {
                    reqAttrCache.remove(key);
                } else {
                    reqAttrCache.put(key, val);
                }
                break;
            case Session:
                if (val == null) {
                    sessionAttrCache.remove(key);
                } else {
                    sessionAttrCache.put(key, val);
                }
                break;
            case Header:
                if (val == null) {
                    RSP_HEAD_INFO.remove(key);
                } else {
                    RSP_HEAD_INFO.put(key, (String) val);
                }
                break;
        }
        return this;
    }

    @Override
    public String remoteHost() {
        // Only the X-Real-IP header is consulted, so the result is null when no proxy in front
        // sets it.
        return this.req.headers().get("X-Real-IP");
    }

    @Override
    public IContext logout() {
        return this;
    }

    @Override
    public final String cookie(String name) {
        final Cookie ck = getCookie(name);
        if (ck == null) {
            return null;
        }
        return ck.value();
    }

    /**
     * 设置cookie <br>
     * {@link tech.ixnolio.DefaultContext}
     */
    @Override
    public final IContext cookie(String name, String value) {
        return super.cookie(name, value);
    }

    /**
     * 设置cookie <br>
     * {@link tech.ixnolio.DefaultContext}
     *
     * @param domain 可以为空
     * @param maxAge 如果维持时间小于0,则该cookie被认为是session
     */
    @Override
    public IContext cookie(String name, String value, String domain, long maxAge) {
        if (TL.isEmpty(name, value)) {
            throw new RuntimeException("cookie name or value can't be null.");
        }
        if (cookies == null) {
            cookies = new HashSet<>();
        }
        Cookie _ck = new DefaultCookie(name, value);
        _ck.setPath("/");
        if (domain != null && domain.trim().length() > 0) {
            _ck.setDomain(domain);
        }
        // Any maxAge of -1 or below leaves max-age unset; 0 is set as written, which browsers take
        // as deleting the cookie.
        if (maxAge > -1) {
            _ck.setMaxAge(maxAge);
        }
        cookies.add(_ck);
        return this;
    }

    /**
     * Answers 301 with a Location header and closes the connection; headers from RSP_HEAD_INFO and
     * queued cookies are not added to this response.
     */
    public void redirect(String location) {
        this.needEnd = false;
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.MOVED_PERMANENTLY);
        response.headers().add("Location", location);
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * 用请求属性渲染类路径上location处的页面，以text/html应答；页面不存在时答404错误。
     */
    public void forward(String location) {
        // Resolved as a class-path resource, relative to this class's package unless location
        // starts with "/".
        URL view = NettyContext.class.getResource(location);
        if (view == null) {
            this.error(404, "未找到页面==>" + location);
            return;
        }
        try (InputStream in = view.openStream()) {
            String tpl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            this.send(Engine.use().getTemplateByString(tpl).renderToString(reqAttrCache).getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
        } catch (IOException e) {
            LOG.info("读取页面异常", e);
            this.error(500, "读取页面异常==>" + location);
        }
    }

    /**
     * {@link tech.ixnolio.DefaultContext}
     */
    @Override
    public void send(Object obj) {
        // A null argument writes nothing and leaves needEnd true, so end() will still send a 200.
        if (obj == null) {
            return;
        }
        String contentType = "application/json;charset=UTF-8";
        // A JSONObject gets err 0 in place only if it has no err key, while a Map is copied and
        // its err is always set to 0; a Collection becomes {"err":0,"data":[...]}.
        if (obj instanceof JSONObject) {
            if (!((JSONObject) obj).containsKey("err")) {
                ((JSONObject) obj).fluentPut("err", 0);
            }
        } else if (obj instanceof Map) {
            obj = new JSONObject((Map) obj).fluentPut("err", 0);
        } else if (obj instanceof Collection) {
            obj = new JSONObject().fluentPut("err", 0).fluentPut("data", obj);
        } else if (obj instanceof ESONObject) {
            obj = ((ESONObject) obj).put("err", 0);
        } else if (obj instanceof ESONArray) {
            obj = new JSONObject().fluentPut("err", 0).fluentPut("data", obj);
        } else if (obj instanceof File) {
            this.send("attachment", (File) obj);
            return;
        } else if (obj instanceof byte[]) {
            contentType = "application/octet-stream";
            this._send_data((byte[]) obj, contentType);
            return;
        } else if (obj instanceof String || obj instanceof Number) {
            contentType = "text/plain;charset=UTF-8";
        } else {
            // Unsupported types are only logged; nothing is written and needEnd stays true.
            LOG.info("暂时不支持此业务类型{}", obj);
            return;
        }
        // Strings and numbers go out as plain text, and the JSON kinds as their String.valueOf
        // text, all as UTF-8 bytes.
        this._send_data(String.valueOf(obj).getBytes(StandardCharsets.UTF_8), contentType);
    }

    /**
     * {@link tech.ixnolio.DefaultContext}
     */
    @Override
    public void send(byte[] obj, String contentType) {
        this._send_data(obj, contentType);
    }

    protected void _send_data(byte[] data, String contentType) {
        needEnd = false;
        try {
            FullHttpResponse response
                    = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(data));
            HttpHeaders header = response.headers();

            //回写HEAD信息
            RSP_HEAD_INFO.forEach((k, v) -> header.set(k, v));
            if (TL.isNotEmpty(cookies)) {
                cookies.forEach(_ck -> {
                    response.headers().add(HttpHeaderNames.SET_COOKIE, ServerCookieEncoder.STRICT.encode(_ck));
                });
            }
            header.set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            header.set(HttpHeaderNames.CONTENT_TYPE, contentType);
            header.set(HttpHeaderNames.DATE, new Date());
            // The CLOSE listener ends the connection after every response.
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        } catch (Exception e) {
            LOG.info("处理数据返回出现异常", e);
        }
    }

    /**
     * 将文件发送,传输到客户端
     */
    public void send(String fileName, File file) {
        // needEnd is cleared before the null check, so a null fileName throws with no response
        // written and end() will not send one either.
        needEnd = false;
        if (fileName == null) {
            throw new RuntimeException("file name can't empty.");
        }
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        // The header-only response carries the file length, and the body follows as a ChunkedFile,
        // which Netty writes only through a ChunkedWriteHandler in the pipeline.
        HttpUtil.setContentLength(response, file.length());
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, new MimetypesFileTypeMap().getContentType(file.getPath()));
        try {
            // The name is URL-encoded as UTF-8, so a space turns into '+'.
            response.headers().set(HttpHeaderNames.CONTENT_DISPOSITION, "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            ChunkedFile chunked = new ChunkedFile(file);
            // The header is written without flushing, then the chunked body is written and
            // flushed, so the two leave in that order before the connection closes.
            ctx.write(response);
            ctx.writeAndFlush(chunked, ctx.newProgressivePromise()).addListener(ChannelFutureListener.CLOSE);
        } catch (IOException e) {
            LOG.info("写出文件异常", e);
            this.error(500, "写出文件异常==>" + fileName);
        }
    }

    @Override
    public byte[] call(String uri, byte[] info) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    //数据库操作
    @Override
    public ISdb sdb() {
        return Conf.getSdb();
    }

    @Override
    public ICache cdb() {
        return Conf.getICache();
    }

    /**
     * Called after handling: sends an empty 200 only if no sender has run.
     */
    public void end() {
        if (this.needEnd) {
            this.sendCode(200);
        }
    }

    /**
     * Sends an empty body with the given status, the RSP_HEAD_INFO headers and Expires -1; queued
     * cookies are not added here.
     */
    public void sendCode(int code) {
        needEnd = false;
        try {
            FullHttpResponse response
                    = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(code));
            HttpHeaders header = response.headers();
            //回写HEAD信息
            RSP_HEAD_INFO.forEach((k, v) -> header.set(k, v));
            header.set(HttpHeaderNames.EXPIRES, -1);

            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        } catch (Exception e) {
            LOG.info("处理数据返回出现异常", e);
        }
    }

    //关于日志记录使用
    private void __log__() {
        new JSONObject()
                .fluentPut("_CT", "SWI")
                .fluentPut("mths", method())
                .fluentPut("ip", remoteHost());
    }

    /**
     * Null input gives null, and an IOException, such as for input that is not gzip, is logged and
     * also gives null. The bytes are gathered in 1024-byte blocks and decoded as UTF-8 only at the
     * end, so a character split across blocks stays intact.
     */
    private static String gunzip(byte[] compressed) {
        if (compressed == null) {
            return null;
        }
        try {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                try (ByteArrayInputStream in = new ByteArrayInputStream(compressed)) {
                    try (GZIPInputStream ginzip = new GZIPInputStream(in)) {
                        byte[] buffer = new byte[1024];
                        int len = -1;
                        while ((len = ginzip.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        return out.toString("UTF-8");
                    }
                }
            }
        } catch (IOException ex) {
            LOG.info("解压数据流异常", ex);
        }
        return null;
    }

    /**
     * Only for POST: decodes the multipart body and saves the first file part under TMP_DIRS plus
     * istFile.path(). It sets parameter name to the saved absolute path, name_ to the client's
     * file name, and name_ex to its extension.
     */
    public void preProcFile(IstFile istFile) {
        if ("post".equalsIgnoreCase(this.req.method().name())) {
            HttpPostRequestDecoder httpDecoder = new HttpPostRequestDecoder(FACTORY, req);
            httpDecoder.setDiscardThreshold(0);
            httpDecoder.offer(req);
            while (httpDecoder.hasNext()) {
                InterfaceHttpData data = httpDecoder.next();
                if (data == null) {
                    continue;
                }
                if (InterfaceHttpData.HttpDataType.FileUpload.equals(data.getHttpDataType())) {
                    // A separator is inserted only when neither side supplies one: "/data" and
                    // "up" give "/data/up", and so do "/data/" and "up".
                    String _tmp_path = TMP_DIRS + File.separator + istFile.path();
                    if (TMP_DIRS.endsWith("/") || istFile.path().startsWith("/")) {
                        _tmp_path = TMP_DIRS + istFile.path();
                    }
                    File dir = new File(_tmp_path);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // The saved file gets a generated name from TL.scod(), not the client's name.
                    File file = new File(dir, TL.scod());
                    FileUpload fileUpload = (FileUpload) data;
                    super.addExtraPara(istFile.name(), file.getAbsolutePath());
                    String fname = fileUpload.getFilename();
                    super.addExtraPara(istFile.name() + "_", fname);
                    // file names without a dot have no extension
                    int dot = fname.lastIndexOf(".");
                    // The extension keeps its dot and comes from the last dot: "a.tar.gz" gives
                    // ".gz", "README" gives "".
                    String ext = dot < 0 ? "" : fname.substring(dot);
                    System.out.println(ext);

                    super.addExtraPara(istFile.name() + "_ex", ext);
                    // Copies the decoder's temporary disk file into the target file.
                    try (FileChannel inputChannel = new FileInputStream(fileUpload.getFile()).getChannel()) {
                        try (FileChannel outputChannel = new FileOutputStream(file).getChannel()) {
                            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                        }
                    } catch (IOException e) {
                        LOG.info("处理上传文件异常", e);
                        // The decoder is destroyed here because the rethrow skips the destroy call
                        // after the loop.
                        httpDecoder.destroy();
                        throw new RuntimeException("处理上传文件异常", e);
                    } finally {
                        LOG.info("处理完成文件上传{}", file.getAbsolutePath());
                    }
                    // Stops after the first file part, so any further uploads in the same request
                    // are ignored.
                    break;
                }
            }
            // 释放解码器及其磁盘上的临时上传数据
            httpDecoder.destroy();
            return;
        }
        // A request that is not POST adds no parameters.
        LOG.info("不支持非POST方式上传文件，跳过文件读取");
    }
}
