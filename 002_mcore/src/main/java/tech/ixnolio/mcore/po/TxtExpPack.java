/*
 * Writes the result set as separator-delimited text into the temp file, with "~" as the default
 * separator. An optional header line of titles comes first, then one CRLF-separated line per row
 * holding the col[0] values in order.
 */
package tech.ixnolio.mcore.po;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

import tech.ixnolio.bcore.mo.Record;
import tech.ixnolio.qson.JSONObject;

public class TxtExpPack extends ExpPack {

    private final String separator;

    public TxtExpPack(String fileName, String _col, File tmp) {
        super(fileName, _col, tmp);
        this.separator = "~";
    }
    public TxtExpPack(String fileName, String _col, String separator, File tmp) {
        super(fileName, _col, tmp);
        this.separator = separator;
    }

    @Override
    public void pack(ResultSet rs, String[] trans, Map<String, JSONObject> transData, String[] extra) {
        try (FileWriter fr = new FileWriter(getTempFile())){
            ResultSetMetaData rsmd = rs.getMetaData();
            int nColumn = rsmd.getColumnCount();
            validateColumn(rsmd);
            if(isExpTitle()){
                // Every title is followed by the separator, so the header line ends with one
                // whatever haveEnd returns.
                for (String s : col[1]) {
                    fr.append(s).append(separator);
                }
            }
            StringBuffer sb = new StringBuffer();
            int i=0,k=col[0].length;
            boolean haveEnd = haveEnd();
            while (rs.next()) {
                // Line breaks go before a row, not after, so the file has no trailing CRLF and,
                // without a header, the first row starts the file.
                if(isExpTitle() || i>0){
                    sb.append("\r\n");
                }
                Record _rs = packRecord(rs,rsmd,nColumn,trans,transData,extra);
                for (int j = 0; j < k; j++) {
                    // With haveEnd true each value is followed by the separator (a~b~); with false
                    // the separator only goes between values (a~b).
                    if(haveEnd){
                        sb.append(getValue(_rs,col[0][j])).append(separator);
                    }else{
                        sb.append(getValue(_rs,col[0][j]));
                        if(j<k-1){
                            sb.append(separator);
                        }
                    }
                }
                // 分批写入文件
                if(i++ %2000 ==0){
                    fr.write(sb.toString());
                    sb = new StringBuffer();
                }
            }
            fr.write(sb.toString());
        }catch (SQLException | IOException ex){
            throw new RuntimeException("处理Txt数据导出时，出现异常！",ex);
        }
    }
}
