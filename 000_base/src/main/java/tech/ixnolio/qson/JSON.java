/*
 * Base for the qson object and array types. Parsing goes through fastjson2, and wrap then rebuilds
 * each nested Map and List as JSONObject and JSONArray, so callers get qson types throughout.
 * Serialization also uses fastjson2 and keeps keys whose value is null. toString returns that JSON
 * text.
 */
package tech.ixnolio.qson;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSONWriter;

/**
 * JSON值的公共基类，解析与输出交给fastjson2，嵌套的对象和数组转换为qson类型。
 */
public abstract class JSON {

    /**
     * 解析JSON文本，对象得到JSONObject，数组得到JSONArray，其余为基本值。
     */
    public static Object parse(String text) {
        // Null or empty text yields null instead of a parser error, and parseObject and parseArray
        // pass that null through.
        if (text == null || text.isEmpty()) {
            return null;
        }
        return wrap(com.alibaba.fastjson2.JSON.parse(text));
    }

    public static JSONObject parseObject(String text) {
        Object obj = parse(text);
        if (obj == null || obj instanceof JSONObject) {
            return (JSONObject) obj;
        }
        throw new IllegalArgumentException("not a JSON object: " + text);
    }

    public static JSONArray parseArray(String text) {
        Object obj = parse(text);
        if (obj == null || obj instanceof JSONArray) {
            return (JSONArray) obj;
        }
        throw new IllegalArgumentException("not a JSON array: " + text);
    }

    public static String toJSONString(Object obj) {
        return com.alibaba.fastjson2.JSON.toJSONString(obj, JSONWriter.Feature.WriteMapNullValue);
    }

    public String toJSONString() {
        return toJSONString(this);
    }

    @Override
    public String toString() {
        return toJSONString();
    }

    /**
     * 将解析得到的Map与List逐层转换成JSONObject与JSONArray。
     */
    @SuppressWarnings("unchecked")
    static Object wrap(Object obj) {
        // Values that are already qson types come back unchanged. Map keys become strings, e.g. a
        // Map {1: [2]} turns into {"1": [2]}, with the inner list as a JSONArray.
        if (obj instanceof JSON) {
            return obj;
        } else if (obj instanceof Map) {
            JSONObject tmp = new JSONObject();
            ((Map<Object, Object>) obj).forEach((k, v) -> tmp.put(String.valueOf(k), wrap(v)));
            return tmp;
        } else if (obj instanceof List) {
            JSONArray tmp = new JSONArray();
            ((List<Object>) obj).forEach(v -> tmp.add(wrap(v)));
            return tmp;
        }
        return obj;
    }
}
