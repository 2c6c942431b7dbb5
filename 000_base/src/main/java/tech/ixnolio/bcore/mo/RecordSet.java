/*
 * A JSONArray of rows that also carries paging data and a cursor. Rows may be Record objects or
 * other JSON objects; getRecord wraps the latter in a new Record on every call. The cursor starts
 * before the first row: next advances it, first resets it to zero, and getRecord and getString
 * read the row under it, treating the before-first position as row 0. toTable and toCSV write
 * every row, whatever the cursor.
 */
package tech.ixnolio.bcore.mo;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.StringJoiner;

import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;

/**
 * 记录集：带总数、页码、页大小，以及一个从第一行之前开始的游标。
 */
public class RecordSet<T> extends JSONArray {

    private final long total;
    private final int page;
    private final int pageSize;
    /**
     * Ranges from -1 to size().
     */
    private int cursor = -1;

    public RecordSet() {
        this(0, 0, 0);
    }

    public RecordSet(long total, int page, int pageSize) {
        this.total = total;
        this.page = page;
        this.pageSize = pageSize;
    }

    public RecordSet<T> fluentAdd(Object row) {
        add(row);
        return this;
    }

    /**
     * 游标移到下一行，越过最后一行时返回false。
     */
    public boolean next() {
        // Capping at size() keeps the cursor from growing on calls past the end. With two rows,
        // next returns true, true, false, false and leaves the cursor at 2.
        if (cursor < size()) {
            cursor++;
        }
        return cursor < size();
    }

    /**
     * 游标移到第一行，无数据时返回false。
     */
    public boolean first() {
        cursor = 0;
        return !isEmpty();
    }

    /**
     * 游标所在行；游标还在第一行之前时取第一行，无此行时返回null。
     */
    public Record getRecord() {
        int i = Math.max(cursor, 0);
        if (i >= size()) {
            return null;
        }
        Object row = get(i);
        return row instanceof Record ? (Record) row : new Record(getJSONObject(i));
    }

    public String getString(String key) {
        Record r = getRecord();
        return r == null ? null : r.getString(key);
    }

    /**
     * 表格应答：total（未分页时为行数）、page、size与data。
     */
    public JSONObject toTable() {
        // Example: an unpaged set of 7 rows has total 0 and reports 7, while page 1 of 20 rows out
        // of 150 reports 150.
        return new JSONObject()
                .fluentPut("total", Math.max(total, size()))
                .fluentPut("page", page)
                .fluentPut("size", pageSize)
                .fluentPut("data", new JSONArray(this));
    }

    /**
     * 写出CSV：withTitle为true时首行为title，之后每行按字段顺序写出值，含逗号、引号或换行的值加引号。
     */
    public void toCSV(File file, String title, boolean withTitle) throws IOException {
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            if (withTitle) {
                w.write(title + "\r\n");
            }
            for (int i = 0; i < size(); i++) {
                StringJoiner sj = new StringJoiner(",");
                for (Object val : getJSONObject(i).values()) {
                    String tmp = val == null ? "" : val.toString();
                    // (?s) lets the pattern match across line breaks, so multi-line values are
                    // quoted as well; a"b is written as "a""b".
                    if (tmp.matches("(?s).*[,\"\r\n].*")) {
                        tmp = "\"" + tmp.replace("\"", "\"\"") + "\"";
                    }
                    sj.add(tmp);
                }
                w.write(sj + "\r\n");
            }
        }
    }
}
