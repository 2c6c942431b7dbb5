/*
 * Builds an .xls workbook in memory with Apache POI HSSF and writes it to the temp file. Row 0
 * holds bold Arial titles when isExpTitle is true, and data rows follow from row 1 in Times New
 * Roman. Columns listed by getFNUMColumns become numeric cells, and the rest become text. The
 * workbook is closed in finally whether or not the export succeeds, and a failure is rethrown as a
 * RuntimeException.
 */
package tech.ixnolio.mcore.po;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;

import tech.ixnolio.bcore.mo.Record;
import tech.ixnolio.qson.JSONObject;

public class XlsExpPack extends ExpPack {

    public XlsExpPack(String fileName, String _col, File tmp) {
        super(fileName, _col, tmp);
    }

    @Override
    public void pack(ResultSet rs, String[] trans, Map<String, JSONObject> transData, String[] extra) {
        HSSFWorkbook hBook = null;
        try{
            validateColumn(rs.getMetaData());
            hBook = new HSSFWorkbook();
            HSSFSheet hSheet = hBook.createSheet(getTitle());
            HSSFFont hFont = hBook.createFont();
            hFont.setFontName("Arial");
            hFont.setColor(HSSFColor.BLACK.index);
            hFont.setBold(true);
            HSSFCellStyle hCellStyle = hBook.createCellStyle();
            hCellStyle.setFont(hFont);
            // Row 0 is created even when titles are off, so data still starts at row 1 and row 0
            // is left empty.
            HSSFRow hRow = hSheet.createRow(0);
            HSSFCell hCell;

            int i = 0,r=-1,z,c = col[0].length;
            if(isExpTitle()) {
                for (; i < c; i++) {
                    hCell = hRow.createCell(i);
                    hCell.setCellStyle(hCellStyle);
                    hCell.setCellValue(col[1][i]);
                }
            }

            // One data style is created and shared by every data cell, since each createCellStyle
            // call adds an entry to the workbook's style table.
            hFont = hBook.createFont();
            hFont.setBold(false);
            hFont.setFontName("Times New Roman");
            hFont.setColor(HSSFColor.BLACK.index);
            hCellStyle = hBook.createCellStyle();
            hCellStyle.setFont(hFont);

            // 标记需按数值输出的列
            String fnum = getFNUMColumns();
            // b caches per column whether it is numeric, e.g. fnum ",AMT," marks AMT but not AM,
            // so the string test runs once per column rather than once per cell.
            boolean[] b= new boolean[col[0].length];
            for (z = 0; z < c; z++) {
                b[z]=fnum.contains(","+col[0][z]+",");
            }

            ResultSetMetaData rsmd = rs.getMetaData();
            int nColumn = rsmd.getColumnCount();

            Double dbv;
            while (rs.next()) {
                // r starts at -1, so the first data row goes to sheet row r+1 = 1, just below the
                // title row.
                r++;i=0;
                Record _rs = packRecord(rs,rsmd,nColumn,trans,transData,extra);
                hRow = hSheet.createRow(r+1);
                for (int j=0;j<c;j++) {
                    if (b[j]) {
                        dbv = getDoubleValue(_rs,col[0][j]);
                        // A numeric column with no value gets an empty text cell rather than 0.
                        if(dbv == null){
                            hCell = hRow.createCell(j);
                            hCell.setCellStyle(hCellStyle);
                            hCell.setCellValue("");
                        }else{
                            hCell = hRow.createCell(j);
                            hCell.setCellStyle(hCellStyle);
                            hCell.setCellValue(dbv);
                        }
                    } else {
                        hCell = hRow.createCell(j);
                        hCell.setCellStyle(hCellStyle);
                        hCell.setCellValue(getValue(_rs,col[0][j]));
                    }
                }
            }
            // The whole sheet stays in memory until this single write. The .xls format holds at
            // most 65,536 rows, and larger results fail the export with an error.
            try (FileOutputStream out = new FileOutputStream(getTempFile())) {
                hBook.write(out);
            }
        }catch (Exception ex){
            throw new RuntimeException("处理Xls数据导出时，出现异常！",ex);
        }finally {
            // Close errors are only logged, so they can neither hide the export's own exception
            // nor fail an export whose file is already written.
            if(hBook!=null){
                try {
                    hBook.close();
                }catch (Exception ex){
                    log.warn("关闭Xls文件时，出现异常！",ex);
                }
            }
        }
    }
}
