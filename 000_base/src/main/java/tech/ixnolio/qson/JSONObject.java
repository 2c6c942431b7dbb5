/*
 * A string-keyed map backed by a LinkedHashMap, with Map methods delegated to it, plus typed
 * getters and dot-path access. getEx walks Maps by key and Lists by numeric index, and
 * containsKeyEx, getJSONArrayEx and cloneByKeysEx build on it. toObject and toArray turn raw Maps,
 * Lists and JSON strings into qson types, and JSONArray uses them as well.
 */
package tech.ixnolio.qson;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JSON对象，按插入顺序保存键值。带Ex后缀的方法接受以点分隔的路径，如「hits.hits.0._source」，
 * 路径中的数字段用于数组下标。
 */
public class JSONObject extends JSON implements Map<String, Object> {

    private final Map<String, Object> map;

    public JSONObject() {
        map = new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public JSONObject(Map map) {
        // Copies the entries into a new LinkedHashMap, keeping the source's iteration order; the
        // values are shared.
        this.map = new LinkedHashMap<>(map);
    }

    public JSONObject fluentPut(String key, Object value) {
        map.put(key, value);
        return this;
    }

    public String getString(String key) {
        Object val = map.get(key);
        return val == null ? null : val.toString();
    }

    public Integer getInteger(String key) {
        Object val = map.get(key);
        if (val == null) {
            return null;
        } else if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        // Text is trimmed and parsed, so " 42 " gives 42, blank gives null, and "4.2" throws
        // NumberFormatException. A Double 4.9 becomes 4 through intValue.
        String tmp = val.toString().trim();
        return tmp.isEmpty() ? null : Integer.valueOf(tmp);
    }

    public JSONObject getJSONObject(String key) {
        return toObject(map.get(key));
    }

    public JSONArray getJSONArray(String key) {
        return toArray(map.get(key));
    }

    /**
     * 按路径取值，路径不存在时返回null。
     */
    public Object getEx(String path) {
        Object cur = this;
        // On a List, a segment must be all digits and below the size, e.g. "a.1" on {"a": [x, y]}
        // yields y and "a.2" yields null. A digit run beyond int range makes parseInt throw.
        for (String seg : path.split("\\.")) {
            if (cur instanceof Map) {
                Map<?, ?> tmp = (Map<?, ?>) cur;
                // A key that is present with a null value continues the walk with null, which
                // fails at any further segment. A final key holding null returns null, the same as
                // a missing key.
                if (!tmp.containsKey(seg)) {
                    return null;
                }
                cur = tmp.get(seg);
            } else if (cur instanceof List && seg.matches("\\d+") && Integer.parseInt(seg) < ((List<?>) cur).size()) {
                cur = ((List<?>) cur).get(Integer.parseInt(seg));
            } else {
                return null;
            }
        }
        return cur;
    }

    /**
     * 路径上的每一段都存在时返回true，值为null也算存在。
     */
    public boolean containsKeyEx(String path) {
        // Only the last segment is tested for presence, against the parent that getEx resolves.
        // For example, {"a": {"b": null}} gives true for "a.b" and false for "a.c".
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return map.containsKey(path);
        }
        Object parent = getEx(path.substring(0, dot));
        String last = path.substring(dot + 1);
        if (parent instanceof Map) {
            return ((Map<?, ?>) parent).containsKey(last);
        }
        return parent instanceof List && last.matches("\\d+") && Integer.parseInt(last) < ((List<?>) parent).size();
    }

    /**
     * 按路径取数组，路径不存在或不是数组时返回缺省值。
     */
    public JSONArray getJSONArrayEx(String path, JSONArray dval) {
        Object val = getEx(path);
        // A raw List is wrapped into a new JSONArray. Any other type, including a JSON string,
        // returns dval.
        return val instanceof List ? toArray(val) : dval;
    }

    /**
     * 复制出只含指定路径的新对象，键为路径本身；不存在的路径被略过。
     */
    public JSONObject cloneByKeysEx(List<String> keys) {
        JSONObject tmp = new JSONObject();
        for (String key : keys) {
            // containsKeyEx decides inclusion, so a path that holds null is kept with a null
            // value.
            if (containsKeyEx(key)) {
                tmp.put(key, getEx(key));
            }
        }
        return tmp;
    }

    /**
     * 取出被对象包裹的数组：按值的顺序深度优先找到的第一个数组；没有时返回空数组。
     */
    public JSONArray unwrapJArray() {
        for (Object val : map.values()) {
            if (val instanceof List) {
                return toArray(val);
            } else if (val instanceof Map) {
                // A nested object without a non-empty array is skipped and the search moves on. An
                // empty array met directly is still returned.
                JSONArray tmp = toObject(val).unwrapJArray();
                if (!tmp.isEmpty()) {
                    return tmp;
                }
            }
        }
        return new JSONArray();
    }

    static JSONObject toObject(Object val) {
        // A String is parsed as JSON text, so a field holding JSON text can be read as an object.
        if (val == null || val instanceof JSONObject) {
            return (JSONObject) val;
        } else if (val instanceof Map) {
            return (JSONObject) wrap(val);
        } else if (val instanceof String) {
            return parseObject((String) val);
        }
        throw new ClassCastException(val.getClass().getName() + " is not a JSON object");
    }

    static JSONArray toArray(Object val) {
        if (val == null || val instanceof JSONArray) {
            return (JSONArray) val;
        } else if (val instanceof List) {
            return (JSONArray) wrap(val);
        } else if (val instanceof String) {
            return parseArray((String) val);
        }
        throw new ClassCastException(val.getClass().getName() + " is not a JSON array");
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        return map.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        return map.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> m) {
        map.putAll(m);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    @Override
    public Collection<Object> values() {
        return map.values();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Map && map.equals(obj);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
