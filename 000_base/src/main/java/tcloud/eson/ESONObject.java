/*
 * Collects key-value pairs in an insertion-ordered map through chained put calls and renders them
 * as JSON text in toString.
 */
package tcloud.eson;

import java.util.LinkedHashMap;
import java.util.Map;

import tech.ixnolio.qson.JSON;

/**
 * 简单JSON对象，toString为JSON文本。
 */
public class ESONObject {

    private final Map<String, Object> map = new LinkedHashMap<>();

    public ESONObject put(String key, Object value) {
        map.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(map);
    }
}
