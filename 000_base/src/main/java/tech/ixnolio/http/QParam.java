/*
 * An insertion-ordered map of query parameters with a chaining put; QHttp sends null values as
 * name-only parameters.
 */
package tech.ixnolio.http;

import java.util.LinkedHashMap;

/**
 * GET请求的查询参数，按放入顺序拼在URL之后。
 */
public class QParam extends LinkedHashMap<String, Object> {

    public static QParam init() {
        return new QParam();
    }

    public QParam fluentPut(String key, Object value) {
        put(key, value);
        return this;
    }
}
