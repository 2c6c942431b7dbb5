/*
 * Assembles query result rows held as JSONArrays of objects. The join variants attach matching
 * detail rows to each master row, and tree nests rows by parent id. Each row is copied into a new
 * JSONObject before fields are added, and matching compares text values.
 */
package tech.ixnolio.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;

/**
 * 结果集的树与连表组装
 */
public class SpcTL {

    /**
     * 每个主行的mstKey值按delimiter拆成多个键，从源中mlvKey等于其中之一的行放入主行的cacheKey数组。
     */
    public static JSONArray join(String cacheKey, JSONArray master, String mstKey, JSONArray slave, String mlvKey, String delimiter) {
        // Slave rows are indexed once by their mlvKey text. Rows without that field go under a
        // null key, which no split part can match.
        Map<String, List<Object>> idx = new HashMap<>();
        for (int i = 0; i < slave.size(); i++) {
            idx.computeIfAbsent(slave.getJSONObject(i).getString(mlvKey), k -> new ArrayList<>()).add(slave.get(i));
        }
        JSONArray rs = new JSONArray();
        for (int i = 0; i < master.size(); i++) {
            JSONObject row = new JSONObject(master.getJSONObject(i));
            JSONArray found = new JSONArray();
            String keys = row.getString(mstKey);
            if (keys != null) {
                // Pattern.quote makes the delimiter literal, e.g. "|" splits "1|3" into 1 and 3.
                // Text like "1|1" adds the matching rows twice.
                for (String key : keys.split(java.util.regex.Pattern.quote(delimiter))) {
                    found.addAll(idx.getOrDefault(key, List.of()));
                }
            }
            rs.add(row.fluentPut(cacheKey, found));
        }
        return rs;
    }

    /**
     * 从源中slvKey值（逗号分隔的多个键）含有主行mstKey值的行，放入主行的cacheKey数组。
     */
    public static JSONArray join(String cacheKey, JSONArray master, String mstKey, JSONArray slave, String slvKey) {
        JSONArray rs = new JSONArray();
        for (int i = 0; i < master.size(); i++) {
            JSONObject row = new JSONObject(master.getJSONObject(i));
            JSONArray found = new JSONArray();
            String key = row.getString(mstKey);
            for (int j = 0; j < slave.size(); j++) {
                String keys = slave.getJSONObject(j).getString(slvKey);
                // Parts are not trimmed, so "1, 2" never matches "2". A missing mstKey matches
                // nothing.
                if (keys != null && Arrays.asList(keys.split(",")).contains(key)) {
                    found.add(slave.get(j));
                }
            }
            rs.add(row.fluentPut(cacheKey, found));
        }
        return rs;
    }

    /**
     * pid值（按文本）等于rootValue的行为根，每行的子行（pid等于其nid）放在nodeName数组中。
     */
    public static JSONArray tree(JSONArray rows, String pid, String nid, String rootValue, String nodeName) {
        Map<String, JSONArray> children = new HashMap<>();
        List<JSONObject> nodes = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = new JSONObject(rows.getJSONObject(i));
            nodes.add(row);
            // Every row joins some pid group even if its parent is absent, and a missing pid
            // groups under "null".
            children.computeIfAbsent(String.valueOf(row.get(pid)), k -> new JSONArray()).add(row);
        }
        for (JSONObject row : nodes) {
            JSONArray sub = children.get(String.valueOf(row.get(nid)));
            if (sub != null) {
                row.put(nodeName, sub);
            }
        }
        return children.getOrDefault(String.valueOf(rootValue), new JSONArray());
    }
}
