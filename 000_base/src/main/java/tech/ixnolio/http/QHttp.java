/*
 * Sends GET and POST requests through one shared OkHttpClient and parses 2xx replies as JSON
 * objects. Every request is made in call, which logs any failure and returns null. GET requests
 * pass first through get, which checks and fills the optional cache. QParam entries are added as
 * query parameters in insertion order, encoded by HttpUrl.Builder.
 */
package tech.ixnolio.http;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import tech.ixnolio.cache.ICache;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;

/**
 * 以JSON对象为应答的HTTP调用（okhttp），ttl大于0且设置了缓存时，应答按完整URL缓存ttl秒。
 * 调用失败（URL无效、连不上、状态码非2xx、应答不是JSON对象）时返回null。
 */
public class QHttp {

    static final Logger LOG = LogManager.getLogger();
    static final OkHttpClient CLI = new OkHttpClient();

    /**
     * Optional; while it is null nothing is cached, whatever ttl is.
     */
    private ICache cache;

    public QHttp cache(ICache cache) {
        this.cache = cache;
        return this;
    }

    public JSONObject getJSON(String url) {
        return getJSON(url, 0, false);
    }

    /**
     * params作为查询参数拼在url之后，值为null时只带参数名。
     */
    public JSONObject getJSON(String url, QParam params, int ttl) {
        HttpUrl hu = parse(url);
        if (hu != null) {
            HttpUrl.Builder ub = hu.newBuilder();
            // When url is invalid the parameters are dropped and get returns null.
            params.forEach((k, v) -> ub.addQueryParameter(k, v == null ? null : String.valueOf(v)));
            hu = ub.build();
        }
        return get(hu, ttl, false);
    }

    /**
     * force为true时不读缓存，重新请求并重新缓存。
     */
    public JSONObject getJSON(String url, int ttl, boolean force) {
        return get(parse(url), ttl, force);
    }

    public JSONObject postJSON(String url, QBody body) {
        HttpUrl hu = parse(url);
        return hu == null ? null : call(new Request.Builder().url(hu).post(body.body).build());
    }

    private static HttpUrl parse(String url) {
        HttpUrl hu = url == null ? null : HttpUrl.parse(url);
        if (hu == null) {
            LOG.warn("invalid url {}", url);
        }
        return hu;
    }

    private JSONObject get(HttpUrl url, int ttl, boolean force) {
        if (url == null) {
            return null;
        }
        boolean cached = ttl > 0 && cache != null;
        // The key holds the full URL with its query, so one path with different parameters is
        // cached separately; POST replies are never cached.
        String key = "QHTTP:" + url;
        JSONObject obj = cached && !force ? cache.cacheJSONObject(key) : null;
        if (obj != null) {
            return obj;
        }
        obj = call(new Request.Builder().url(url).build());
        // Failed calls are not cached, so the next request tries again.
        if (cached && obj != null) {
            cache.cacheJSONObject(key, obj, ttl);
        }
        return obj;
    }

    private JSONObject call(Request req) {
        try (Response rsp = CLI.newCall(req).execute()) {
            if (!rsp.isSuccessful()) {
                LOG.warn("{} {} answered {}", req.method(), req.url(), rsp.code());
                return null;
            }
            return JSON.parseObject(rsp.body().string());
        } catch (IOException | RuntimeException e) {
            LOG.warn("{} {} failed: {}", req.method(), req.url(), e.toString());
            return null;
        }
    }
}
