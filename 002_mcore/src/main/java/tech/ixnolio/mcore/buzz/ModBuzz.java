/*
 * Exposes endpoints that check, save, start, stop and fetch module definitions kept in QDBF under
 * a caller-chosen id. Save parses the posted body through MCoreDigester before storing it. Start
 * and stop read the stored body back instead of taking it from the request, so a module has to be
 * saved under its id before it can be started or stopped. Errors go back through the context: 2002
 * when the required parameters fail the TL.isEmpty check, 2003 when nothing is stored for the id,
 * and 2001 with the exception message for any other failure.
 */
package tech.ixnolio.mcore.buzz;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tech.ixnolio.IContext;
import tech.ixnolio.ist.annotation.Ist;
import tech.ixnolio.ist.annotation.IstFile;
import tech.ixnolio.ist.annotation.IstService;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.MCoreDigester;
import tech.ixnolio.mcore.handle.McPack;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.qdb.QDBF;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.L;
import tech.ixnolio.util.TL;

/**
 * <pre>
 * M包动态加载
 * 
 * </pre>
 */
@IstService
public class ModBuzz {

    /**
     * M包加载预检查<br>
     * /check.mod<br>
     * 
     * @param context 接口上下文
     */
    @Ist(sid = "/check.mod")
    public void checkMod(IContext context) {
        String body = context.body();
        String usr = context.para("usr");
        if (TL.isEmpty(body, usr)) {
            context.error(2002, "请求体为空");
            return;
        }
        try {
            // The parse runs on text built from usr and the posted body. Any parse or packing
            // exception ends in the 2001 branch with its message.
            Mod mc = MCoreDigester.ref().parse(new StringReader(L.i("<MOD id=\"").a(usr).a("\">").a(body).e("</MOD>")));
            Map<String, Mod> mcc = new HashMap<>();
            // packMod fills the map, which starts out empty. Only its keys are sent back, not the
            // Mod values.
            mc.packMod(mcc, new McPack());
            context.send(new JSONObject().fluentPut("msg", mcc.keySet()));
        } catch (Exception e) {
            context.error(2001, e.getMessage());
        }

    }

    /**
     * M包持久化<br>
     * /save.mod<br>
     * 
     * @param context 接口上下文
     */
    @Ist(sid = "/save.mod")
    public void saveMod(IContext context) {
        String body = context.body();
        String id = context.para("id");
        String usr = context.para("usr");
        if (TL.isEmpty(body, id, usr)) {
            context.error(2002, "请求体为空");
            return;
        }
        try {
            // The parse result is discarded, so the parse acts only as a check. If it throws, the
            // put below is skipped and nothing is stored.
            MCoreDigester.ref().parse(new StringReader(L.i("<MOD id=\"").a(usr).a("\">").a(body).e("</MOD>")));
            // Only the raw body is stored, not the text built for parsing. Later start and stop
            // calls rebuild that text with the usr of their own request.
            QDBF.open().put(id, body);
            context.send(new JSONObject().fluentPut("msg", id));
        } catch (Exception e) {
            context.error(2001, e.getMessage());
        }

    }
    
    /**
     * M包加载<br>
     * /start.mod<br>
     * 
     * @param context 接口上下文
     */
    @Ist(sid = "/start.mod")
    public void startMod(IContext context) {
        String id = context.para("id");
        String usr = context.para("usr");
        if (TL.isEmpty(id, usr)) {
            context.error(2002, "请求体为空");
            return;
        }
        try {
            String body = QDBF.open().getStr(id);
            // A null read means nothing was saved under this id. It is reported as 2003 and never
            // reaches the loader.
            if (body == null) {
                context.error(2003, "未找到请求体");
                return;
            }
            List<String> lst = new ArrayList<>();
            // lst is handed to McPack, and whatever lst holds after loading is what the caller
            // gets as msg.
            Conf.loadModByStr(L.i("<MOD id=\"").a(usr).a("\">").a(body).e("</MOD>"), new McPack(lst));
            context.send(new JSONObject().fluentPut("msg", lst));
        } catch (Exception e) {
            context.error(2001, e.getMessage());
        }

    }
    
    
    /**
     * M包卸载<br>
     * /stop.mod<br>
     * 
     * @param context 接口上下文
     */
    @Ist(sid = "/stop.mod")
    public void stopMod(IContext context) {
        String id = context.para("id");
        String usr = context.para("usr");
        if (TL.isEmpty(id, usr)) {
            context.error(2002, "请求体为空");
            return;
        }
        try {
            String body = QDBF.open().getStr(id);
            if (body == null) {
                context.error(2003, "未找到请求体");
                return;
            }
            List<String> lst = new ArrayList<>();
            // Stopping loads the stored body again first, only to collect entries in lst. Each
            // collected entry is then passed to removeModByStr, and the same list is returned.
            Conf.loadModByStr(L.i("<MOD id=\"").a(usr).a("\">").a(body).e("</MOD>"), new McPack(lst));
            lst.forEach((t)->{
                Conf.removeModByStr(t);
            });
            context.send(new JSONObject().fluentPut("msg", lst));
        } catch (Exception e) {
            context.error(2001, e.getMessage());
        }

    }

    /**
     * Echoes the name parameter and the file parameter with no empty check. The upload itself is
     * configured by the IstFile annotation.
     */
    @Ist(sid = "/save.jar")
    @IstFile(name = "file", path = ".jar", desc = "")
    public void saveJar(IContext context) {
        String name = context.para("name");
        context.send(new JSONObject().fluentPut("name", name).fluentPut("path", context.para("file")));
    }
    
    @Ist(sid = "/get.mod")
    public void getMod(IContext context) {
        String id = context.para("id");
        String usr = context.para("usr");
        if (TL.isEmpty(id, usr)) {
            context.error(2002, "请求体为空");
            return;
        }
        // The stored value is sent as it is. Unlike start and stop, a missing id gets no 2003
        // error: whatever get returns is sent.
        context.send(new JSONObject().fluentPut("msg", QDBF.open().get(id)));
    }

}
