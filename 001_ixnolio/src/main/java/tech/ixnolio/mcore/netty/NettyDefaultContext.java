/*
 * Base for Netty contexts that keeps one process-wide session store and posts notices to a message
 * broker. Sessions are per-id attribute maps in an LRU cache; notice() makes a blocking HTTP POST
 * through one shared client.
 */
package tech.ixnolio.mcore.netty;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;

import tech.ixnolio.DefaultContext;
import tech.ixnolio.IContext;
import tech.ixnolio.cache.file.LRUCache;
import tech.ixnolio.mcore.Conf;

public abstract class NettyDefaultContext extends DefaultContext {

    //存储所有的session
    protected static final LRUCache<String, Map<String, Object>> CTX_SESSION_CACHE;

    static {
        // Capacity of 65535 entries and an age of 30 minutes, i.e. 1,800,000 ms.
        CTX_SESSION_CACHE = new LRUCache<>(65535, TimeUnit.MINUTES.toMillis(30));
    }

    /**
     * 会话标识对应的会话属性，没有时新建；同一新标识的请求同时到达时也只建一份。
     */
    protected static synchronized Map<String, Object> session(String sessionId) {
        // Being synchronized makes the check and the put one step across threads.
        Map<String, Object> cached = CTX_SESSION_CACHE.get(sessionId);
        if (cached == null) {
            cached = new ConcurrentHashMap<>();
            CTX_SESSION_CACHE.put(sessionId, cached);
        }
        return cached;
    }

    private static final OkHttpClient CLI = new OkHttpClient();

    /**
     * 像AMQ节点一样把消息POST到消息服务器（swi.host）加主题uri；未配置swi.host时只记日志。
     */
    @Override
    public IContext notice(String uri, byte[] info) {
        final String broker = Conf.getBroker();
        if (broker == null || broker.isEmpty()) {
            LogManager.getLogger().warn("swi.host未配置，消息未发送到主题{}", uri);
            return this;
        }
        // A leading "/" is stripped from uri before it is appended, so "/orders/new" becomes
        // "orders/new" and the broker value must end with its own slash.
        Request req = new Request.Builder().url(broker + (uri.startsWith("/") ? uri.substring(1) : uri))
                .post(RequestBody.create(MediaType.parse("application/json"), info)).build();
        // The call blocks the calling thread until the broker answers; failures are only logged
        // and this is returned either way.
        try (Response rst = CLI.newCall(req).execute()) {
            if (!rst.isSuccessful()) {
                LogManager.getLogger().warn("发送消息到主题{}失败：{}", uri, rst.code());
            }
        } catch (IOException ex) {
            LogManager.getLogger().warn("发送消息到主题{}异常", uri, ex);
        }
        return this;
    }
}
