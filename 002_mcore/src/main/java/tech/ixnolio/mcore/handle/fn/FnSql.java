/*
 * Runs a configured SQL template as a query node. checkAttr first turns the raw setter strings
 * into arrays and a lookup table. exec or paging then fills the template from the context, binds
 * the values named by para in order, and queries through dbc with the ttl cache setting. The inner
 * PackRstImpl turns each JDBC row into a Record; it can upper-case column labels, flatten
 * JSON-text columns and translate coded values. packRs then publishes the whole set, one record,
 * chosen field values or column arrays to the context, while the second exec overload hands the
 * raw ResultSet to a caller-supplied Result instead.
 */
package tech.ixnolio.mcore.handle.fn;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import tech.ixnolio.IContext;
import tech.ixnolio.bcore.db.IResult;
import tech.ixnolio.bcore.db.ISql;
import tech.ixnolio.bcore.mo.Record;
import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

@Eatc(name = "SQL", title = "SQL语句", nodes = "DT")
public class FnSql extends FnDb {

    /**
     * Count statement used only by paging; setCpl flattens it to one line and checkAttr builds a
     * default when it is left empty.
     */
    @Eat(name = "cpl", title = "cpl", type = "str64", tip = "统计语句,通过重定制，可提高查询速度", sort = 4, option = false)
    private String cpl;

    @Eat(name = "storeVal", title = "存储字段（集）", type = "str32", tip = "多个字段用逗号分隔开", sort = 4, option = false)
    private String[] storeVal;

    /**
     * Row numbers here are 0-based and kept in the order given; PackRstImpl reads only these rows
     * when any are set.
     */
    @Eat(name = "storeRow", title = "存储行（集）", type = "str32", tip = "可同时指定多行（行号从0开始，用逗号分隔开）", sort = 4, option = false)
    private Integer[] storeRow;
    @Eat(name = "storeColumn", title = "存储列（集）", type = "str32", tip = "可同时指定多列（多个列名用逗号分隔开）", sort = 4, option = false)
    private String[] storeColumn;

    @Eat(name = "ttl", title = "缓存时长", type = "int", tip = "传入数值表示缓存结果时长，单位（秒），小于或等于0表示不缓存结果集;默认值为0。", sort = 4, option = false)
    private int ttl = 0;

    @Eat(name = "extra", title = "扩展列", type = "str32", tip = "专指把指定字段（JSON字符串）转换成JSON对象，方便业务取值。（多个字段用逗号分隔开）", sort = 4, option = false)
    private String[] extra;

    @Eat(name = "trans", title = "转换字段", type = "str32", tip = "指定列转换，多个字段用逗号隔开。", sort = 4, option = false)
    private String[] trans;

    /**
     * The _tmp_ fields hold the raw comma-separated setter input; checkAttr splits them only after
     * upper is known, so the names can match upper-cased column labels.
     */
    private String _tmp_extra;
    private String _tmp_store_column;
    private String _tmp_store_val;

    @Eat(name = "upper", title = "结果集大写", type = "boolean", dval = "true", tip = "当为true时，返回的结果集字段名统一转换为大写，false表示不自动转换，语句中是大写则返回大写，是小写则返回小写。默认值：true。", sort = 4, option = false)
    private boolean upper = true;

    public FnSql() {
    }

    public String getCpl() {
        return cpl;
    }

    public void setCpl(String cpl) {
        // Tabs and line breaks become spaces so a multi-line statement stays on one line; a null
        // argument throws NullPointerException.
        this.cpl = cpl.replaceAll("\t|\n", " ");
    }

    /**
     * Entries have the form field@constKey; checkAttr later reduces them to the field names alone.
     */
    public void setTrans(String trans) {
        this.trans = trans.split(",");
    }
    public void setTtl(int ttl) {
        this.ttl = ttl;
    }
    public void setExtra(String extra) {
        this._tmp_extra = extra;
    }
    public void setUpper(String _tmp) {
        if (TL.isEmpty(_tmp)) {
            return;
        }
        // Any non-empty value other than true or T, in any case, turns upper-casing off; an empty
        // value keeps the current setting, which is true by default.
        this.upper = "true".equalsIgnoreCase(_tmp) || "T".equalsIgnoreCase(_tmp);
    }
    public void setStoreVal(String storeVal) {
        this._tmp_store_val = storeVal;
    }
    public void setStoreRow(String storeRow) {
        if (TL.isEmpty(storeRow)) {
            return;
        }
        // Each piece must be a plain integer, so "0, 2" with a space makes Integer.parseInt throw
        // NumberFormatException.
        String[] tmp = storeRow.split(",");
        this.storeRow = new Integer[tmp.length];
        for (int i = 0; i < tmp.length; i++) {
            this.storeRow[i] = Integer.parseInt(tmp[i]);
        }
    }
    public void setStoreColumn(String storeColumn) {
        this._tmp_store_column = storeColumn;
    }

    /**
     * Maps a trans field name to its constant map from Conf; checkAttr fills it and packRecord
     * reads it for every row.
     */
    private final Map<String, JSONObject> transData = new ConcurrentHashMap<>();

    @Override
    protected void checkAttr() {
        super.checkAttr();
        if (TL.isEmpty(cpl)) {
            // With tpl "select * from t" the default count statement becomes "select count(1) from
            // (select * from t) x".
            cpl = "select count(1) from (" + tpl + ") x";
        }
        if (trans != null) {
            String[] tm = new String[trans.length];
            for (int i = 0; i < trans.length; i++) {
                // An entry like "STATUS@dict" yields the field STATUS and the constant map dict;
                // an entry without exactly one @ leaves a null slot and is logged.
                String[] xm = trans[i].split("@");
                if (xm.length == 2) {
                    tm[i] = xm[0];
                    JSONObject tmp = Conf.getConstMap(xm[1]);
                    // A field whose map is missing stays in trans with no transData entry, so
                    // packRecord only turns its value into a string.
                    if (tmp == null) {
                        LOG.info("无效的配置转换集{}，系统中未配置对应的固定值。", trans[i]);
                    } else {
                        transData.put(xm[0], tmp);
                    }
                } else {
                    LOG.info("无效的配置转换集{}，数据结构不正确。", trans[i]);
                }
            }
            // Drops the null slots so trans holds only the field names of well-formed entries.
            trans = Arrays.stream(tm).filter(Objects::nonNull).toArray(String[]::new);
        }
        if (TL.isNotEmpty(_tmp_extra)) {
            // Upper-casing here matches the upper-cased labels packRecord writes, so setUpper must
            // have run before checkAttr.
            if (upper) {
                this.extra = _tmp_extra.toUpperCase().split(",");
            } else {
                this.extra = _tmp_extra.split(",");
            }
        }

        if (TL.isNotEmpty(_tmp_store_column)) {
            if (upper) {
                this.storeColumn = _tmp_store_column.toUpperCase().split(",");
            } else {
                this.storeColumn = _tmp_store_column.split(",");
            }
        }

        if (TL.isNotEmpty(_tmp_store_val)) {
            if (upper) {
                this.storeVal = _tmp_store_val.toUpperCase().split(",");
            } else {
                this.storeVal = _tmp_store_val.split(",");
            }
        }
    }
    @Override
    public Mod.Type getInstType() {
        return Mod.Type.SQL;
    }
    /**
     * Follows the same flow as exec(IContext), but also runs the parsed count statement and passes
     * _page_size and _current_page to dbc.query before packing the result the same way.
     */
    public void paging(IContext ctx, int _current_page, int _page_size) {
        super.exec(ctx);
        String sql = parse(ctx, tpl);
        String _count_sql = parse(ctx, getCpl());
        RecordSet<Record> _rs;
        if (para == null) {
            _rs = dbc.query(_count_sql, sql, _page_size, _current_page, new PackRstImpl(), ttl);
        } else {
            // Context values for each para name are collected in declaration order and become the
            // bind values of the statement.
            List _tmp = new ArrayList();
            for (int i = 0; i < para.length; i++) {
                _tmp.add(ctx.para(para[i]));
            }
            _rs = dbc.query(_count_sql, sql, _tmp, _page_size, _current_page, new PackRstImpl(), ttl);
        }
        packRs(ctx, _rs);
    }
    private void packRs(IContext ctx, RecordSet<Record> tmp) {
        // Exactly one stored row is published as a single Record instead of a set; with no
        // storeRow or with several rows the whole RecordSet is published.
        if (storeRow != null && storeRow.length <= 1) {
            // 只指定单行时存储单条记录
            attr(ctx, tmp.getRecord());
        } else {
            attr(ctx, tmp);
        }
        // Field values are taken only when tmp.first() returns true, and each is stored under @
        // plus the field name.
        if (storeVal != null && storeVal.length != 0 && tmp.first()) {
            for (String key : storeVal) {
                ctx.attr("@" + key, tmp.getString(key));
            }
        }
        if (storeColumn != null && storeColumn.length != 0) {
            // Each listed column becomes an array of its value in every row, in row order; rows
            // {ID:1} and {ID:2} with storeColumn ID give @ID = [1,2].
            for (final String _extra_key : storeColumn) {
                JSONArray arr = new JSONArray();
                for (int i = 0; i < tmp.size(); i++) {
                    JSONObject _tmp_record = tmp.getJSONObject(i);
                    Object _tmp_val = _tmp_record.get(_extra_key);
                    arr.add(_tmp_val);
                }
                ctx.attr("@" + _extra_key, arr);
            }
        }
    }

    /**
     * Hands the raw ResultSet to the caller's Result together with the prepared trans, transData
     * and extra, then returns an empty IResult; nothing is stored in the context, so storeRow,
     * storeVal and storeColumn have no effect here.
     */
    public void exec(IContext ctx, final Result rst) {
        super.exec(ctx);
        String sql = parse(ctx, tpl);
        if (para == null) {
            dbc.query(sql, (ResultSet rs, long tt, int ps, int cp) -> {
                rst.pack(rs, trans, transData, extra);
                return new IResult();
            }, ttl);
        } else {
            List _tmp = new ArrayList();
            for (int i = 0; i < para.length; i++) {
                _tmp.add(ctx.para(para[i]));
            }
            dbc.query(sql, _tmp, (ResultSet rs, long tt, int ps, int cp) -> {
                rst.pack(rs, trans, transData, extra);
                return new IResult();
            }, ttl);
        }
    }

    @Override
    public void exec(IContext ctx) {
        super.exec(ctx);
        String sql = parse(ctx, tpl);
        RecordSet<Record> _rs;
        if (para == null) {
            _rs = dbc.query(sql, new PackRstImpl(), ttl);
        } else {
            List _tmp = new ArrayList();
            for (int i = 0; i < para.length; i++) {
                _tmp.add(ctx.para(para[i]));
            }
            _rs = dbc.query(sql, _tmp, new PackRstImpl(), ttl);
        }
        packRs(ctx, _rs);
    }

    @Override
    public DataSource getDatabaseSource() {
        // Without a named dbSource, queries go to the default read data source.
        if (dbSource == null) {
            return Conf.getDefaultReadDataSource();
        } else {
            return Conf.getDataSource(dbSource);
        }
    }

    class PackRstImpl implements ISql.IPackRst {

        @Override
        public IResult proc(ResultSet rs, long tt, int ps, int cp) throws SQLException {
            // tt, cp and ps are passed to RecordSet in that order, which differs from the order of
            // proc's parameters.
            RecordSet<Record> tmp = new RecordSet(tt, cp, ps);
            if (FnSql.this.upper) {
                tmp = packRsUpper(rs, tmp);
            } else {
                tmp = packRsAsIs(rs, tmp);
            }
            return new IResult(tmp);
        }

        private RecordSet<Record> packRsAsIs(ResultSet rs, RecordSet<Record> tmp) throws SQLException {
            if (tmp == null) {
                tmp = new RecordSet<>();
            }
            ResultSetMetaData rsmd = rs.getMetaData();
            int nColumn = rsmd.getColumnCount();
            // storeRow is 0-based while JDBC rows start at 1, so "0,2" reads rows 1 and 3;
            // positions past the end make absolute return false and are skipped, and a repeated
            // number adds the same row twice.
            if (storeRow != null && storeRow.length != 0) {
                for (Integer row : storeRow) {
                    if (rs.absolute(row + 1)) {
                        tmp.add(packRecord(rs, rsmd, nColumn, false));
                    }
                }
            } else {
                while (rs.next()) {
                    tmp.add(packRecord(rs, rsmd, nColumn, false));
                }
            }
            return tmp;
        }

        private RecordSet<Record> packRsUpper(ResultSet rs, RecordSet<Record> tmp) throws SQLException {
            if (tmp == null) {
                tmp = new RecordSet<>();
            }
            ResultSetMetaData rsmd = rs.getMetaData();
            int nColumn = rsmd.getColumnCount();
            // Selects rows the same way as packRsAsIs; the only difference is that labels are
            // upper-cased.
            if (storeRow != null && storeRow.length != 0) {
                for (Integer row : storeRow) {
                    if (rs.absolute(row + 1)) {
                        tmp.add(packRecord(rs, rsmd, nColumn, true));
                    }
                }
            } else {
                while (rs.next()) {
                    tmp.add(packRecord(rs, rsmd, nColumn, true));
                }
            }
            return tmp;
        }

        private Record packRecord(ResultSet rs, ResultSetMetaData rsmd, int nColumn, boolean upper) throws SQLException {
            Record record = new Record(nColumn);
            for (int i = 0; i < nColumn; i++) {
                String strField;
                if (upper) {
                    // Column labels, which carry SQL aliases, become the Record keys; with upper
                    // set, lookups by extra, trans and storeVal must use upper case.
                    strField = rsmd.getColumnLabel(i + 1).toUpperCase();
                } else {
                    strField = rsmd.getColumnLabel(i + 1);
                }
                record.put(strField, rs.getObject(i + 1));
            }
            if (extra != null && extra.length != 0) {
                for (final String _extra_key : extra) {
                    String _tmp_val = record.getString(_extra_key);
                    // Only text that starts with { and ends with } is parsed; each top-level key
                    // is added as field_key, so EXT = {"a":1} adds EXT_a = 1 beside EXT, and key
                    // case is left unchanged.
                    if (_tmp_val != null && _tmp_val.startsWith("{") && _tmp_val.endsWith("}")) {
                        JSONObject _tmp_json_val = JSON.parseObject(_tmp_val);
                        for (final Map.Entry<String, Object> _tmp_ens : _tmp_json_val.entrySet()) {
                            record.fluentPut(_extra_key + "_" + _tmp_ens.getKey(), _tmp_ens.getValue());
                        }
                    }
                }
            }
            if (trans != null && trans.length != 0) {
                for (String sx : trans) {
                    // The value is read as a string and looked up in that field's constant map;
                    // STATUS = 1 with map {"1":"on"} becomes "on", and with no match it stays as
                    // the string "1".
                    String vk = record.getString(sx);
                    JSONObject tmp = transData.get(sx);
                    if (tmp == null) {
                        record.fluentPut(sx, vk);
                    } else {
                        Object vl = tmp.get(vk);
                        if (vl == null) {
                            record.fluentPut(sx, vk);
                        } else {
                            record.fluentPut(sx, vl);
                        }
                    }
                }
                return record;
            } else {
                return record;
            }
        }
    }

    /**
     * Callback for exec(IContext, Result); it receives the ResultSet inside the query callback,
     * along with the translation and extra settings prepared by checkAttr.
     */
    public static interface Result {

        public void pack(ResultSet rs, String[] trans, Map<String, JSONObject> transData, String[] extra);
    }
}
