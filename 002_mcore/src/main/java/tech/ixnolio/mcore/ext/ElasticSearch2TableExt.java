/*
 * Turns a JSON result held in the context into rows, either as a JSON array stored back on the
 * context (es2t) or as a CSV temp file sent to the caller (es2csv). Both read the result from the
 * attribute named "@" plus source and take the array at vkey. They then map each element through
 * mkey, a comma list of target:sourcekey pairs.
 */
package tech.ixnolio.mcore.ext;

import java.io.File;
import java.util.UUID;

import tech.ixnolio.IContext;
import tech.ixnolio.bcore.mo.Record;
import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.mcore.handle.ext.Ext;
import tech.ixnolio.mcore.handle.ext.ExtService;
import tech.ixnolio.mcore.handle.ext.InExt;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

/**
 * <pre>
 * 将ElasticSearch的查询结果转换成表格
 * 
 * </pre>
 */
@ExtService
public class ElasticSearch2TableExt {

    @Ext(value = "es2t")
    public void run(InExt in, IContext ctx) {
        String source = in.get("source"); // 原始值
        // The "@" prefix is added here, so source is configured without it.
        Object rx = ctx.attr("@" + source);
        JSONArray tmp = new JSONArray();
        if (rx instanceof JSONObject) {
            String vkey = in.get("vkey"); // 值的节点
            JSONArray mm = (JSONArray) ((JSONObject) rx).getEx(vkey);
            String mkey = in.get("mkey"); // 映射关系
            String mkeys[] = mkey.split(",");
            mm.stream().map((m) -> {
                JSONObject objx = new JSONObject();
                for (String mk : mkeys) {
                    // Example: mkey "n:name,a:age" gives two pairs, and each element m becomes {n:
                    // m.getEx("name"), a: m.getEx("age")}. Every pair needs a colon, or mks[1] is
                    // out of range.
                    String mks[] = mk.split(":");
                    objx.put(mks[0], ((JSONObject) m).getEx(mks[1]));
                }
                return objx;
            }).forEachOrdered((objx) -> {
                tmp.add(objx);
            });
        }
        // When rx is not a JSONObject, the empty array is still stored, so the output is an empty
        // array rather than unset.
        ctx.attr(in.getAttrId(), tmp);
    }
    
    @Ext(value = "es2csv")
    public void csv(InExt in, IContext ctx) {
        RecordSet<Record> rs = new RecordSet<>();
        String source = in.get("source"); // 原始值
        String vkey = in.get("vkey"); // 值的节点
        String mkey = in.get("mkey"); // 映射关系
        String title = in.get("fmt"); // 标题
        // Unlike es2t, all four settings are required here, and the fmt value is passed to toCSV
        // as the title.
        if(TL.isEmpty(source, vkey, mkey, title)){
            throw new RuntimeException("配置属性「source, vkey, mkey, fmt」不能为空");
        }
        Object rx = ctx.attr("@" + source);
        if(rx instanceof JSONObject){
            JSONArray mm = (JSONArray) ((JSONObject) rx).getEx(vkey);
            String mkeys[] = mkey.split(",");
            for(Object m : mm){
                Record objx = new Record();
                for (String mk : mkeys) {
                    String mks[] = mk.split(":");
                    objx.put(mks[0], ((JSONObject) m).getEx(mks[1]));
                }
                rs.add(objx);
            }
            try {
                // Failures in creating or writing the temp file are answered with error 103
                // instead of propagating.
                File tmp = File.createTempFile(UUID.randomUUID().toString(), ".csv");
                rs.toCSV(tmp, title, true);
                ctx.send(tmp);
            } catch (Exception e) {
                ctx.error(103, "create temp file error. ==>" + e.getLocalizedMessage());
            }
            return;
        }
        // Reached only when the source value is not a JSONObject, because the JSONObject branch
        // returns above.
        throw new RuntimeException("only support proc JSONObject result.");
    }

}
