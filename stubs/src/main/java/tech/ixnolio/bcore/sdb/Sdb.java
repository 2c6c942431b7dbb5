/*
 * Ignores the hint argument, and its text form cannot sort, because it always passes no order.
 */
package tech.ixnolio.bcore.sdb;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.ixnolio.bcore.mo.Record;
import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;

/**
 * 替身：代替SequoiaDB服务器（无法获得）。uri为一个目录，集合cs.cl是文件「&lt;目录&gt;/&lt;cs&gt;.&lt;cl&gt;.json」，
 * 内容为对象数组，每次查询时读取；usr与pwd不使用。只支持字段相等条件。
 */
public class Sdb implements ISdb {

    private static final Pattern QL = Pattern.compile(
            "(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)\\.(\\w+)(?:\\s+where\\s+(.+?))?\\s*;?\\s*");
    private static final Pattern COND = Pattern.compile(
            "(?i)\\G\\s*(\\w+)\\s*=\\s*(?:'((?:[^']|'')*)'|(-?\\d+(?:\\.\\d+)?))\\s*(and\\b|$)");

    private final Path dir;

    public Sdb(String uri, String usr, String pwd) {
        this.dir = Paths.get(uri);
    }

    /**
     * order的键为字段名，值-1降序、其余升序。
     */
    @Override
    public RecordSet query(String cs, String cl, JSONObject where, JSONObject select, JSONObject order, JSONObject hint, int page, int size) {
        List<Record> rows = new ArrayList<>();
        for (Object o : read(cs, cl)) {
            Record r = new Record((Map) o);
            if (where == null || where.entrySet().stream().allMatch(w -> r.containsKey(w.getKey()) && eq(r.get(w.getKey()), w.getValue()))) {
                rows.add(r);
            }
        }
        if (order != null && !order.isEmpty()) {
            Comparator<Record> cmp = (a, b) -> 0;
            for (Map.Entry<String, Object> o : order.entrySet()) {
                boolean desc = o.getValue() instanceof Number && ((Number) o.getValue()).intValue() < 0;
                String key = o.getKey();
                Comparator<Record> c = (a, b) -> compare(a.get(key), b.get(key));
                cmp = cmp.thenComparing(desc ? c.reversed() : c);
            }
            rows.sort(cmp);
        }
        RecordSet<Record> rs = new RecordSet<>(rows.size(), page, size);
        int from = size > 0 ? Math.max(page - 1, 0) * size : 0;
        int to = size > 0 ? Math.min(from + size, rows.size()) : rows.size();
        for (int i = from; i < to; i++) {
            Record r = rows.get(i);
            if (select == null || select.isEmpty()) {
                rs.add(r);
                continue;
            }
            Record tmp = new Record();
            select.keySet().stream().filter(r::containsKey).forEach(k -> tmp.put(k, r.get(k)));
            rs.add(tmp);
        }
        return rs;
    }

    /**
     * 语句「select &lt;*|f1,f2&gt; from cs.cl [where f = 值 [and g = 值 ...]]」，值为'文本'或数字。
     */
    @Override
    public RecordSet query(String ql, int page, int size) {
        Matcher m = QL.matcher(ql);
        if (!m.matches()) {
            throw new IllegalArgumentException("不支持的查询语句==>" + ql);
        }
        JSONObject select = new JSONObject();
        if (!"*".equals(m.group(1).trim())) {
            for (String f : m.group(1).split(",")) {
                select.put(f.trim(), null);
            }
        }
        JSONObject where = new JSONObject();
        if (m.group(4) != null) {
            Matcher c = COND.matcher(m.group(4));
            int end = 0;
            while (end < m.group(4).length() && c.find()) {
                where.put(c.group(1), c.group(2) != null ? c.group(2).replace("''", "'") : new BigDecimal(c.group(3)));
                end = c.end();
                if (c.group(4).isEmpty()) {
                    break;
                }
            }
            if (end != m.group(4).length()) {
                throw new IllegalArgumentException("不支持的查询条件==>" + m.group(4));
            }
        }
        return query(m.group(2), m.group(3), where, select, null, null, page, size);
    }

    private JSONArray read(String cs, String cl) {
        Path file = dir.resolve(cs + "." + cl + ".json");
        try {
            return JSON.parseArray(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("集合不存在或无法读取==>" + cs + "." + cl + "（" + file + "）", e);
        }
    }

    private static boolean eq(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }

    /**
     * 缺失值在前；数字按数值比较，其余按文本比较。
     */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }
}
