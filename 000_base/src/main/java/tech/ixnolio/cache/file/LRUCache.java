/*
 * Keeps up to maxEntries values in an access-ordered LinkedHashMap, each stamped at put with its
 * expiry time. get and put are synchronized because access order changes the map even on reads.
 */
package tech.ixnolio.cache.file;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 线程安全的内存LRU缓存：条目在最后一次put之后ttlMillis毫秒过期（过期条目get时返回null并移除），
 * 超过maxEntries时移除最久未使用的条目。
 */
public class LRUCache<K, V> {

    private record Entry<V>(V value, long expireAt) {
    }

    private final long ttlMillis;
    private final Map<K, Entry<V>> map;

    public LRUCache(int maxEntries, long ttlMillis) {
        this.ttlMillis = ttlMillis;
        // The true flag orders entries by access, so removeEldestEntry drops the least recently
        // read or written entry once a put takes size above maxEntries.
        this.map = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
                return size() > maxEntries;
            }
        };
    }

    public synchronized V get(K key) {
        Entry<V> e = map.get(key);
        if (e == null) {
            return null;
        }
        if (e.expireAt() <= System.currentTimeMillis()) {
            map.remove(key);
            return null;
        }
        return e.value();
    }

    public synchronized void put(K key, V value) {
        map.put(key, new Entry<>(value, System.currentTimeMillis() + ttlMillis));
    }
}
