/*
 * Base for exporters that write a JDBC ResultSet to a file, each subclass supplying the pack
 * method of FnSql.Result. A column spec of key:title pairs is parsed once into col, pairing record
 * keys with header titles by position. Subclasses build each row with packRecord, which
 * upper-cases column labels, expands JSON columns and translates coded values, then read cells by
 * key through getValue or getDoubleValue. The hooks for column checks, numeric columns, titles and
 * trailing separators return fixed defaults and can be overridden to change output without
 * touching the pack loops.
 */
package tech.ixnolio.mcore.po;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tech.ixnolio.bcore.mo.Record;
import tech.ixnolio.mcore.handle.fn.FnSql;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

public abstract class ExpPack implements FnSql.Result {

    protected static final Logger log = LogManager.getLogger();
    /**
     * Two parallel arrays, [0] record keys and [1] titles; every subclass loops over col[0].length
     * and indexes col[1] by the same position, so both must be the same length.
     */
    protected final String[][] col;
    protected final NumberFormat ccn = DecimalFormat.getNumberInstance();
    protected final String fileName;
    protected final String _col;
    protected File tmpFile;

    public ExpPack(String fileName, String _col, File tmp){
        this.col=_init_col(_col);
        this.fileName=fileName;
        this._col=_col;
        this.tmpFile = tmp;
        ccn.setMaximumFractionDigits(2);
        ccn.setGroupingUsed(false);
    }
    public ExpPack(String fileName, String[][] _col, File tmp){
        this.col=_col;
        this.fileName=fileName;
        this._col=null;
        this.tmpFile = tmp;
        ccn.setMaximumFractionDigits(2);
        ccn.setGroupingUsed(false);
    }

    /**
     * 初始化列名
     * @param coli 原始列名称
     * @return [0]列键, [1]列标题
     */
    private String[][] _init_col(String coli){
        List<String> t1 = new ArrayList<>();
        List<String> t2 = new ArrayList<>();
        // Example: "NAME:Name,AGE,ID:No" gives keys [NAME, ID] and titles [Name, No]; AGE has no
        // colon and is logged and dropped, as is "A:b:c" with three parts.
        String[] cols = coli.split(",");
        for (String cl : cols) {
            if(TL.isEmpty(cl)){continue;}
            String[] cs = cl.split(":");
            if(cs.length!=2){
                log.info("过滤无效列【"+cl+"】");
                continue;
            }
            t1.add(cs[0]);
            t2.add(cs[1]);
        }
        return new String[][]{ t1.toArray(new String[0]),t2.toArray(new String[0]) };
    }

    public void validateColumn(ResultSetMetaData metaData) throws SQLException {}
    /**
     * Numeric columns are matched with contains(","+key+","), so an override must wrap keys in
     * commas on both ends, e.g. ",AMT,QTY,"; the empty default marks no column numeric.
     */
    public String getFNUMColumns(){return "";}
    public boolean isExpTitle() {
        return true;
    }
    public boolean haveEnd() {return true;}
    public File getTempFile() throws IOException {
        return tmpFile;
    }
    public String getTitle() {
        return "sheet1";
    }
    protected String getValue(Record rs, String key){
        return rs.getString(key);
    }
    protected Double getDoubleValue(Record rs, String key){
        return rs.getDouble(key);
    }

    protected Record packRecord(ResultSet rs, ResultSetMetaData rsmd, int nColumn, String[] trans, Map<String, JSONObject> transData, String[] extra) throws SQLException {
        Record record=new Record(nColumn);
        for (int i = 0; i < nColumn; i++) {
            // Labels are stored upper-cased while getValue and trans look keys up exactly as
            // given, so col keys and trans names must be upper-case to match.
            String strField=rsmd.getColumnLabel(i+1).toUpperCase();
            record.put(strField,rs.getObject(i+1));
        }

        if(extra!=null){
            for (String ex : extra) {
                String tmp = record.getString(ex.toUpperCase());
                // Only values shaped like {...} are parsed; each field is stored twice, under its
                // own name, where putAll can replace a same-named column, and as ex_field with ex
                // spelled as passed.
                if(tmp!=null && tmp.startsWith("{") && tmp.endsWith("}")){
                    JSONObject _tmp_json_val = JSON.parseObject(tmp);
                    record.putAll(_tmp_json_val);
                    _tmp_json_val.entrySet().forEach(_tmp_ens->{
                        record.fluentPut(ex+"_"+_tmp_ens.getKey(),_tmp_ens.getValue());
                    });
                }
            }
        }

        if(trans==null || trans.length==0){
            return record;
        }
        for (String sx : trans) {
            // Example: trans [STATUS] with transData STATUS -> {"1":"Open"} turns 1 into "Open"; a
            // value of 9, or no dictionary for STATUS, leaves the string "9" in place of the
            // original object.
            String vk = record.getString(sx);
            JSONObject tmp = transData.get(sx);
            if(tmp==null){
                record.fluentPut(sx,vk);
                continue;
            }
            Object vl = tmp.get(vk);
            if(vl==null){
                record.fluentPut(sx,vk);
                continue;
            }
            record.fluentPut(sx,vl);
        }
        return record;
    }

}
