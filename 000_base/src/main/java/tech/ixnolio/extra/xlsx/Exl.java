/*
 * Writes an XLSX file with POI's SXSSF streaming workbook. Call setTitle first to create the
 * sheet, then optionally addRowTitle, then for each data row call addRow followed by createCell
 * and, if wanted, packRow. Cell styles are cached by data-format index, so each format creates a
 * single CellStyle. pack writes the workbook to the file and then removes SXSSF's temporary files.
 */
package tech.ixnolio.extra.xlsx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * XLSX导出（POI SXSSF）：一个工作表，第0行为标题，数据行在其后，pack()写出到文件。
 */
public class Exl {

    private final File file;
    private final SXSSFWorkbook wb = new SXSSFWorkbook();
    private final Map<Short, CellStyle> styles = new HashMap<>();
    private SXSSFSheet sheet;
    /**
     * The current data row that createCell writes into, so addRow must come before any createCell.
     */
    private Row row;

    public Exl(File file) {
        this.file = file;
    }

    /**
     * 工作表名。
     */
    public void setTitle(String title) {
        sheet = wb.createSheet(title);
    }

    public void addRowTitle(String[] titles) {
        Row tr = sheet.createRow(0);
        for (int i = 0; i < titles.length; i++) {
            tr.createCell(i).setCellValue(titles[i]);
        }
    }

    /**
     * 第i个数据行（从0起），写在标题行之后，即表中第i+1行。
     */
    public void addRow(int i) {
        row = sheet.createRow(i + 1);
    }

    /**
     * fmt为POI内置数据格式序号，如1为「0」、4为「#,##0.00」。
     */
    public void createCell(int col, String val, short fmt) {
        cell(col, fmt).setCellValue(val);
    }

    public void createCell(int col, double val, short fmt) {
        cell(col, fmt).setCellValue(val);
    }

    /**
     * 当前行写完，刷出内存到SXSSF的临时文件。
     */
    public void packRow() throws IOException {
        // flushRows with no argument writes out every buffered row, and those rows can no longer
        // be changed.
        sheet.flushRows();
    }

    public void pack() throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        } finally {
            // dispose and close run even when writing fails.
            wb.dispose();
            wb.close();
        }
    }

    private Cell cell(int col, short fmt) {
        Cell cell = row.createCell(col);
        cell.setCellStyle(styles.computeIfAbsent(fmt, f -> {
            CellStyle cs = wb.createCellStyle();
            cs.setDataFormat(f);
            return cs;
        }));
        return cell;
    }
}
