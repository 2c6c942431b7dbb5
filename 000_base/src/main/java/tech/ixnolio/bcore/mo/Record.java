/*
 * A JSONObject holding one row's columns. getDouble accepts a Number or numeric text, so 12 gives
 * 12.0 and " 12.5 " gives 12.5, while "abc" or a missing key gives null.
 */
package tech.ixnolio.bcore.mo;

import java.util.Map;

import tech.ixnolio.qson.JSONObject;

/**
 * 一行记录，字段名为键。
 */
public class Record extends JSONObject {

    public Record() {
        super();
    }

    public Record(int size) {
        super();
    }

    public Record(Map map) {
        super(map);
    }

    /**
     * 数值或数字文本转为Double，缺失或无法转换时返回null。
     */
    public Double getDouble(String key) {
        Object val = get(key);
        if (val instanceof Number) {
            return ((Number) val).doubleValue();
        }
        try {
            return val == null ? null : Double.valueOf(val.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
