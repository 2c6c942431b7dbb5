/*
 * Exports data into a temp file and sends that file under the parsed fileName. With no msource,
 * the children run in order, and each SQL child matching source writes its rows through a pack
 * object that getPackResult builds for the export type. With msource set, which is allowed only
 * for XLST, every child runs first. The listed "@" attributes are then gathered into one
 * JSONObject and fed with the classpath template to ExcelUtils.export. The temp file is removed on
 * every path, and errors map to ctx.error as PError code or 500.
 */
package tech.ixnolio.mcore.handle.mo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import tech.ixnolio.IContext;
import tech.ixnolio.ajxl.ExcelUtils;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.mcore.handle.fn.FnSql;
import tech.ixnolio.mcore.po.TxtExpPack;
import tech.ixnolio.mcore.po.XlsExpPack;
import tech.ixnolio.mcore.po.XlstExpPack;
import tech.ixnolio.mcore.po.XlsxExpPack;
import tech.ixnolio.para.PError;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

@Eatc(name = "EXP", title = "导出节点", nodes = {"CVS", "CHECK", "TREE", "FN", "CLZZ", "JOIN", "JS", "ES", "PROC", "BAT", "SQL", "BK", "ACGI", "DDL", "BAT"})
public class MoExp extends MoExtra {


    public enum Type {
        XLS,
        XLSX,
        TXT,
        XLST
    }

    @Eat(name = "type", title = "导出类型", type = "check", require = true, dval = "TXT", vals = "XLS:导出Excel2003格式,XLSX:导出Excel2007格式,TXT:导出文本格式,XLST:导出Excel2003模板", tip = "支持XLS、XLSX、TXT、XLST四种方式。其中，当选择XLST模式时，需要指定数据模板路径。默认值TXT", option = false, sort = 2)
    private Type type;

    @Eat(name = "tpl", title = "模板", type = "str64", tip = "", sort = 3)
    private String tpl;

    @Eat(name = "source", title = "数据源", type = "str32", tip = "与msource互斥，当同时声明时，msource无效。")
    private String source;

    @Eat(name = "msource", title = "复合数据源", type = "str32", tip = "与source互斥，当同时声明时，优先使用source。")
    private String msource;

    @Eat(name = "fileName", title = "导出文件名", type = "str32", require = true, tip = "指定导出文件的文件名称，支持与para、inst、attr混合搭配，动态命名。", option = false, sort = 3)
    private String fileName;

    @Eat(name = "separator", title = "分隔符", type = "str32", dval = "`", tip = "仅在导出类型「type」设置成TXT时生效，默认分隔符「`」。")
    private String separator;

    // These defaults match the annotation defaults: the backtick separator and TXT output.
    public MoExp() {
        this.separator = "`";
        this.type = Type.TXT;
    }

    // Matching ignores case, and an empty value keeps the current type. Any unknown value, for
    // example "csv", falls back to TXT.
    public void setType(String type) {
        if (TL.isEmpty(type)) {
            return;
        }

        switch (type.toLowerCase()) {
            case "xls":
                this.type = Type.XLS;
                break;
            case "xlsx":
                this.type = Type.XLSX;
                break;
            case "txt":
                this.type = Type.TXT;
                break;
            case "xlst":
                this.type = Type.XLST;
                break;
            default:
                this.type = Type.TXT;

        }
    }

    public String getTpl() {
        return tpl;
    }

    public void setTpl(String tpl) {
        this.tpl = tpl;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setMsource(String msource) {
        this.msource = msource;
    }


    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.EXP;
    }

    @Override
    protected void checkAttr() {
    }

    @Override
    public void reqProc(IContext ctx, JSONObject _log_info) {
        _log_info.fluentPut("BT", "EXP").fluentPut("EN", fileName);
        try {

            checkPara(ctx);

            // createTempFile puts the file in the default temp directory, named with an "F" +
            // nanoTime prefix and a ".tmp" suffix. The nanoTime prefix keeps names apart across
            // calls.
            File tmp = File.createTempFile("F" + System.nanoTime(), ".tmp");

            // The temp file is deleted in finally, after send returns or when any step fails.
            try {
                // Any non-empty msource selects the composite path, whatever source holds.
                if (TL.isEmpty(msource)) {

                    fns.forEach((mm) -> {

                        // Here the SQL child matches source by id only, not by var. When source is
                        // null, every SQL child writes through a fresh pack into the same temp
                        // file.
                        if (mm.getInstType() == Mod.Type.SQL && (source == null || source.equals(mm.getId()))) {
                            ((FnSql) mm).exec(ctx, getPackResult(parse(ctx, tpl), tmp));
                        } else {
                            mm.exec(ctx);
                        }

                    });
                } else {
                    if (type != Type.XLST) {
                        throw new RuntimeException("配置错误，msource属性暂时只支持XLST");
                    }

                    // The template is looked up as a classpath resource through XlstExpPack's class. A
                    // path without a leading slash is therefore resolved relative to that class's
                    // package. The template is read through its URL, as in XlstExpPack.
                    URL tplRes = XlstExpPack.class.getResource(parse(ctx, tpl));
                    String tplPath = tplRes == null ? null : tplRes.toString();

                    if (tplPath == null) {
                        throw new RuntimeException("未找到导出模板文件==>" + parse(ctx, tpl));
                    }

                    fns.forEach((mm) -> {
                        mm.exec(ctx); //准备数据
                    });

                    // try-with-resources closes the stream before the file is sent below, so the
                    // export is fully written to disk first.
                    try (FileOutputStream out = new FileOutputStream(tmp)) {
                        // msource is a comma list of attribute names. For example, "a,b" puts
                        // ctx.attr("@a") under key a and ctx.attr("@b") under key b.
                        String[] _source = msource.split(",");
                        JSONObject son = new JSONObject();
                        for (String s : _source) {
                            Object ed = ctx.attr("@" + s);
                            if (ed == null) {
                                // A missing source is only logged, and its key is still passed to
                                // the template.
                                LOG.warn("Not found datasource {}", s);
                            }
                            son.fluentPut(s, ed);
                        }
                        ExcelUtils.export(tplPath, son, out);
                    }

                }

                // fileName goes through parse as well, so the download name can include request
                // values.
                ctx.send(parse(ctx, fileName), tmp);
            } finally {
                tmp.delete();
            }

        } catch (PError e) {
            ctx.error(e.code, e.message);
        } catch (Exception e) {
            LOG.info("执行指令异常", e);
            _log_info.fluentPut("EM", e.getLocalizedMessage());
            ctx.error(500, e.getLocalizedMessage());
        }
    }

    // Each of the four Type values maps to its own pack, with the separator used only by TXT. The
    // trailing null is reached by no current Type value.
    private FnSql.Result getPackResult(String _tpl, File tmpFile) {
        switch (type) {
            case TXT:
                return new TxtExpPack(fileName, _tpl, separator, tmpFile);
            case XLS:
                return new XlsExpPack(fileName, _tpl, tmpFile);
            case XLSX:
                return new XlsxExpPack(fileName, _tpl, tmpFile);
            case XLST:
                return new XlstExpPack(fileName, _tpl, tmpFile);
        }
        return null;
    }


}
