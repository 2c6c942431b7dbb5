/*
 * Checked exception that wraps the I/O or runtime failure of a template export.
 */
package tech.ixnolio.ajxl;

/**
 * 按模板导出Excel失败。
 */
public class ExcelException extends Exception {

    public ExcelException(String message, Throwable cause) {
        super(message, cause);
    }
}
