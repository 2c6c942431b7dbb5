/*
 * Cache operations used for query and HTTP result caching: counters inside hashes, and JSON
 * objects with a lifetime in seconds.
 */
package tech.ixnolio.cache;

import tech.ixnolio.qson.JSONObject;

/**
 * 缓存：计数器、带过期时间的JSON对象。
 */
public interface ICache {

    /**
     * 哈希表key中field的值加by，返回加后的值。
     */
    Long hincr(String key, String field, long by);

    /**
     * 存放对象，ttl秒后过期。
     */
    void cacheJSONObject(String key, JSONObject obj, int ttl);

    /**
     * 取出对象，不存在或已过期时返回null。
     */
    JSONObject cacheJSONObject(String key);

    void del(String key);
}
