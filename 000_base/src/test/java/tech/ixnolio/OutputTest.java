/*
 * Exercises three output paths: the template engine rendering a map whose keys carry leading
 * markers, an xls template with jx:area and jx:each cell-comment directives filled from records by
 * ExcelUtils.export, and the Exl writer building an xlsx with a title row. Each Excel test writes
 * into the JUnit temporary directory and reopens the result with POI to check cell text, numeric
 * values and data formats.
 */
package tech.ixnolio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.ixnolio.ajxl.ExcelUtils;
import tech.ixnolio.bcore.mo.Record;
import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.extra.xlsx.Exl;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.tte.Engine;

class OutputTest {

    @TempDir
    Path dir;

    @Test
    void templateReachesParametersAndAttributesWithoutPrefix() {
        // The keys ":name" and "@row" are reached in the template as plain name and row.v, so the
        // renderer must drop these leading markers before lookup; the expected "a-1" joins the
        // parameter with the attribute's v field.
        Map<String, Object> data = Map.of(":name", "a", "@row", new JSONObject().fluentPut("v", 1));
        assertEquals("a-1", Engine.use().getTemplateByString("#(name)-#(row.v)").renderToString(data));
    }

    @Test
    void xlsTemplateIsFilledFromRecords() throws Exception {
        File tpl = dir.resolve("t.xls").toFile();
        // The test builds its own template: the header cell carries the area directive ending at
        // B2, and row 1 holds the ${r.*} placeholders with an each directive that iterates "ctx"
        // as r.
        try (Workbook wb = new HSSFWorkbook(); OutputStream out = new FileOutputStream(tpl)) {
            Sheet sh = wb.createSheet();
            Drawing<?> dr = sh.createDrawingPatriarch();
            Cell head = sh.createRow(0).createCell(0);
            head.setCellValue("名称");
            head.setCellComment(note(wb, dr, "jx:area(lastCell=\"B2\")"));
            Row r = sh.createRow(1);
            r.createCell(0).setCellValue("${r.name}");
            r.createCell(1).setCellValue("${r.v}");
            // The items name "ctx" must match the key put into the context object passed to
            // export.
            r.getCell(0).setCellComment(note(wb, dr, "jx:each(items=\"ctx\" var=\"r\" lastCell=\"B2\")"));
            wb.write(out);
        }
        // With two records (x, 1) and (y, 2), the template row at index 1 expands into rows 1 and
        // 2 while the header stays in row 0. The value 2 for y is read back as the numeric 2.0, so
        // numbers must keep their type through the fill.
        RecordSet<Record> rows = new RecordSet<>();
        rows.fluentAdd(new Record(Map.of("name", "x", "v", 1))).fluentAdd(new Record(Map.of("name", "y", "v", 2)));
        File xls = dir.resolve("o.xls").toFile();
        try (OutputStream out = new FileOutputStream(xls)) {
            // The template is passed as a file URI string, not as a plain path.
            ExcelUtils.export(tpl.toURI().toString(), new JSONObject().fluentPut("ctx", rows), out);
        }
        try (InputStream in = new FileInputStream(xls); Workbook wb = new HSSFWorkbook(in)) {
            Sheet sh = wb.getSheetAt(0);
            assertEquals("名称", sh.getRow(0).getCell(0).getStringCellValue());
            assertEquals("x", sh.getRow(1).getCell(0).getStringCellValue());
            assertEquals("y", sh.getRow(2).getCell(0).getStringCellValue());
            assertEquals(2.0, sh.getRow(2).getCell(1).getNumericCellValue());
        }
    }

    /**
     * Creates a comment with a default anchor from the workbook's creation helper. Every call
     * shares the single drawing patriarch that the caller creates once per sheet.
     */
    private static org.apache.poi.ss.usermodel.Comment note(Workbook wb, Drawing<?> dr, String text) {
        org.apache.poi.ss.usermodel.Comment c = dr.createCellComment(wb.getCreationHelper().createClientAnchor());
        c.setString(wb.getCreationHelper().createRichTextString(text));
        return c;
    }

    @Test
    void xlsxHasTitleRowAndTypedCells() throws Exception {
        File f = dir.resolve("o.xlsx").toFile();
        // The title becomes the sheet name and the title row fills row 0, so data row i lands in
        // row i+1. For example, i=1 is read back from row 2, after pack has written the file.
        Exl xl = new Exl(f);
        xl.setTitle("表1");
        xl.addRowTitle(new String[]{"名称", "金额"});
        for (int i = 0; i < 2; i++) {
            xl.addRow(i);
            xl.createCell(0, "n" + i, (short) 1);
            // The short argument becomes the cell's data format: 4 is read back from the style,
            // and for i=1 the value 1.5+1 gives 2.5.
            xl.createCell(1, 1.5 + i, (short) 4);
            xl.packRow();
        }
        xl.pack();
        try (Workbook wb = new XSSFWorkbook(f)) {
            Sheet sh = wb.getSheet("表1");
            assertEquals("金额", sh.getRow(0).getCell(1).getStringCellValue());
            assertEquals("n1", sh.getRow(2).getCell(0).getStringCellValue());
            Cell num = sh.getRow(2).getCell(1);
            assertEquals(CellType.NUMERIC, num.getCellTypeEnum());
            assertEquals(2.5, num.getNumericCellValue());
            assertEquals(4, num.getCellStyle().getDataFormat());
        }
    }
}
