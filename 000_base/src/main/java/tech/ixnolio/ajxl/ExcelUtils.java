/*
 * Fills an Excel template with jxls, reading the template from a URL and writing the filled
 * workbook to a caller-supplied stream.
 */
package tech.ixnolio.ajxl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import org.jxls.common.Context;
import org.jxls.util.JxlsHelper;

/**
 * 按Excel模板导出，交给jxls 2（jxls-poi，POI 3.17）填充。
 */
public class ExcelUtils {

    /**
     * templateUrl为模板的URL（如类路径资源的URL），jar中的模板也能读取；
     * data为Map（如JSONObject），每个键是模板中的变量，如jx:each(items="ctx" var="r")与${r.name}。
     */
    @SuppressWarnings("unchecked")
    public static void export(String templateUrl, Object data, OutputStream out) throws ExcelException {
        // Only the template stream is closed here; out stays open for the caller. Any runtime
        // failure, including a data value that is not a Map, becomes an ExcelException.
        try (InputStream in = new URL(templateUrl).openStream()) {
            JxlsHelper.getInstance().processTemplate(in, out, new Context((Map<String, Object>) data));
        } catch (IOException | RuntimeException e) {
            throw new ExcelException("导出模板" + templateUrl + "失败", e);
        }
    }
}
