/*
 * Abstract PFn node that also behaves as a string map over prop, so its plain properties can be
 * read like a map. Reads delegate straight to prop. put, remove, putAll and clear are left to
 * concrete subclasses, as FnExt provides them, and get(IContext, String) adds a context-aware read
 * that subclasses define.
 */
package tech.ixnolio.mcore.handle.ext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import tech.ixnolio.IContext;
import tech.ixnolio.mcore.handle.fn.PFn;

public abstract class InExt extends PFn implements Map<String, String> {

    /**
     * Package-private, so FnExt in the same package writes it directly.
     */
    final Map<String, String> prop = new HashMap<>();

    @Override
    public int size() {
        return prop.size();
    }

    @Override
    public boolean isEmpty() {
        return prop.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return prop.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return prop.containsValue(value);
    }

    @Override
    public String get(Object key) {
        return prop.get(key);
    }

    /**
     * 获取key对应的值
     *
     * @param ctx 上下文
     * @param key 键值
     * @return 结果
     */
    public abstract String get(IContext ctx, String key);

    /**
     * keySet, values and entrySet hand back prop's own views, so removing through them changes
     * this node's properties.
     */
    @Override
    public Set keySet() {
        return prop.keySet();
    }

    @Override
    public Collection values() {
        return prop.values();
    }

    @Override
    public Set entrySet() {
        return prop.entrySet();
    }
}
