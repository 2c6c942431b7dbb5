/*
 * Implements ICache over a Jedis pool. Each call borrows a connection and gives it back when the
 * try block closes it. Objects are stored as JSON text with SET or SETEX and read back with GET
 * and the qson parser, and hincr maps to HINCRBY.
 */
package tech.ixnolio.cache.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;
import tech.ixnolio.cache.ICache;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;

/**
 * Redis缓存（Jedis连接池）：对象以JSON文本存放。
 */
public class RedisPool implements ICache {

    private final JedisPool pool;

    private RedisPool(JedisPool pool) {
        this.pool = pool;
    }

    /**
     * 连接host:port的Redis，pwd为null或空时不认证；连接在首次使用时建立。
     */
    public static ICache init(String host, int port, String pwd) {
        // An empty password becomes null, so the pool sends no AUTH; the connect timeout is the
        // Jedis default.
        String auth = pwd == null || pwd.isEmpty() ? null : pwd;
        return new RedisPool(new JedisPool(new JedisPoolConfig(), host, port, Protocol.DEFAULT_TIMEOUT, auth));
    }

    @Override
    public Long hincr(String key, String field, long by) {
        try (Jedis j = pool.getResource()) {
            return j.hincrBy(key, field, by);
        }
    }

    /**
     * ttl不大于0时不设过期时间。
     */
    @Override
    public void cacheJSONObject(String key, JSONObject obj, int ttl) {
        try (Jedis j = pool.getResource()) {
            if (ttl > 0) {
                j.setex(key, ttl, obj.toJSONString());
            } else {
                j.set(key, obj.toJSONString());
            }
        }
    }

    @Override
    public JSONObject cacheJSONObject(String key) {
        try (Jedis j = pool.getResource()) {
            return JSON.parseObject(j.get(key));
        }
    }

    @Override
    public void del(String key) {
        try (Jedis j = pool.getResource()) {
            j.del(key);
        }
    }
}
