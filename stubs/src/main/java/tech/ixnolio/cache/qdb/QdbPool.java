/*
 * Keeps all state in this process's maps: expired objects are purged on writes and when their key
 * is read, and hincr counters never expire.
 */
package tech.ixnolio.cache.qdb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;

import tech.ixnolio.cache.ICache;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;

/**
 * 替身：代替作者的qdb缓存服务器（无法获得）的客户端。条目保存在本进程内并带过期时间，
 * host与port只记入日志；每次init得到一个新的空存储。
 */
public class QdbPool implements ICache {

    private record Entry(String json, long expireAt) {
    }

    private final Map<String, Entry> objs = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Long>> hashes = new ConcurrentHashMap<>();

    public static ICache init(String host, int port) {
        LogManager.getLogger().info("qdb替身（进程内缓存），配置的服务器为{}:{}", host, port);
        return new QdbPool();
    }

    @Override
    public Long hincr(String key, String field, long by) {
        return hashes.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).merge(field, by, Long::sum);
    }

    /**
     * ttl不大于0时不过期。
     */
    @Override
    public void cacheJSONObject(String key, JSONObject obj, int ttl) {
        long now = System.currentTimeMillis();
        objs.values().removeIf(e -> e.expireAt() <= now);
        objs.put(key, new Entry(obj.toJSONString(), ttl > 0 ? now + ttl * 1000L : Long.MAX_VALUE));
    }

    @Override
    public JSONObject cacheJSONObject(String key) {
        Entry e = objs.get(key);
        if (e != null && e.expireAt() <= System.currentTimeMillis()) {
            objs.remove(key, e);
            e = null;
        }
        return e == null ? null : JSON.parseObject(e.json());
    }

    @Override
    public void del(String key) {
        objs.remove(key);
        hashes.remove(key);
    }
}
