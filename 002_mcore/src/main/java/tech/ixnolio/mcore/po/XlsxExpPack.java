/*
 * Streams rows into an .xlsx file through Exl: a title row from col[1], then for each row addRow,
 * one createCell per column and packRow, with pack finishing the file. Unlike the other formats,
 * the title row is added without checking isExpTitle. Numeric columns from getFNUMColumns are
 * converted by prs, and the others are written as text.
 */
package tech.ixnolio.mcore.po;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Map;

import tech.ixnolio.bcore.mo.Record;
import tech.ixnolio.extra.xlsx.Exl;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

public class XlsxExpPack extends ExpPack {
    public XlsxExpPack(String fileName, String _col, File tmp) {
        super(fileName, _col, tmp);
    }
    @Override
    public void pack(ResultSet rs, String[] trans, Map<String, JSONObject> transData, String[] extra) {
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int nColumn = rsmd.getColumnCount();
            validateColumn(rsmd);
            int i = 0;
            int c = col[0].length;
            boolean[] b = new boolean[col[0].length];
            String fnum = getFNUMColumns();
            for (int z = 0; z < c; z++) {
                b[z] = fnum.contains("," + col[0][z] + ",");
            }
            Exl xl = new Exl(getTempFile());
            xl.setTitle(getTitle());
            xl.addRowTitle(col[1]);
            while (rs.next()) {
                xl.addRow(i);
                Record _rs = packRecord(rs, rsmd, nColumn, trans, transData, extra);
                for (int j = 0; j < c; j++) {
                    if (b[j]) {
                        xl.createCell(j, prs(getValue(_rs, col[0][j])), (short) 4);
                    } else {
                        xl.createCell(j, getValue(_rs, col[0][j]), (short) 1);
                    }
                }
                xl.packRow();
                i++;
            }
            xl.pack();
        } catch (Exception ex) {
            throw new RuntimeException("导出Excel文件出错,请核查!", ex);
        }
    }

    /**
     * Drops every character except digits, dot and minus before parsing, e.g. "$1,234.50" becomes
     * "1234.50" and so 1234.5; an empty value gives 0.
     */
    private double prs(String vl){
        if(TL.isEmpty(vl)){
            return 0;
        }
        return TL.parseDouble(vl.replaceAll("[^0-9.-]",""));
    }

}
