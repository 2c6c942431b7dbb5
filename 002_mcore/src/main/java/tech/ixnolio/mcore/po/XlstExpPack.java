package tech.ixnolio.mcore.po;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

import tech.ixnolio.ajxl.ExcelException;
import tech.ixnolio.ajxl.ExcelUtils;
import tech.ixnolio.bcore.mo.Record;
import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.qson.JSONObject;

public class XlstExpPack extends ExpPack {

    String tplPath;

    public XlstExpPack(String fileName, String filePath, File tmp) {
        // The template defines the layout, so no column spec is used.
        super(fileName,new String[0][0],tmp);
        URL tplUrl = XlstExpPack.class.getResource(filePath);
        // The template is resolved from the classpath. A missing one fails at construction rather
        // than at export time. The template is read through its URL, so it may lie in a jar or in a
        // folder whose name has spaces or non-ASCII characters.
        this.tplPath = tplUrl == null ? null : tplUrl.toString();
        if(tplPath==null){
            throw new RuntimeException("未找到导出模板文件==>"+filePath);
        }
    }
    @Override
    public void pack(ResultSet rs, String[] trans, Map<String, JSONObject> transData, String[] extra) {
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int nColumn = rsmd.getColumnCount();
            validateColumn(rsmd);
            // Every row is held in memory and handed to the template under the name "ctx".
            RecordSet rst=new RecordSet();
            while (rs.next()) {
                Record _rs = packRecord(rs, rsmd, nColumn, trans, transData, extra);
                rst.add(_rs);
            }
            // This writes the tmpFile field directly, so an override of getTempFile has no effect
            // here.
            try (FileOutputStream out = new FileOutputStream(tmpFile)) {
                ExcelUtils.export(tplPath, new JSONObject().fluentPut("ctx",rst), out);
            }
        }catch (IOException | SQLException | ExcelException ex){
            throw new RuntimeException("导出Excel文件出错,请核查!",ex);
        }
    }
}
