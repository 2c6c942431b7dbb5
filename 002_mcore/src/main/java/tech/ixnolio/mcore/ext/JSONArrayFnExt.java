/*
 * Registers array functions for module flows. Each reads a JSONArray from a context attribute,
 * transforms it through a JSONArray method and stores the result under the node's attribute id.
 * Each one first rejects missing required settings with PError 1002. It then logs and returns
 * without storing anything when the source value is empty or is not a JSONArray, which leaves the
 * output attribute unset. source is passed to ctx.attr as it is, so the "@" in the example
 * configuration stays part of the attribute name.
 */
package tech.ixnolio.mcore.ext;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tech.ixnolio.IContext;
import tech.ixnolio.mcore.handle.ext.Ext;
import tech.ixnolio.mcore.handle.ext.ExtService;
import tech.ixnolio.mcore.handle.ext.InExt;
import tech.ixnolio.para.PError;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

/**
 * <pre>
 * JSONArray处理算子
 * 
 * </pre>
 */
@ExtService
public class JSONArrayFnExt {
    /** 内置日志对象 */
    protected static final Logger LOG = LogManager.getLogger();

    /**
     * <pre>
     * 在主数组里数据匹配复制从数组的数据
     * </pre>
     * 
     * <pre>
     * <node id="node4" cond="" >
     *   <nae><![CDATA[算子节点]]></nae>
     *   <ext><![CDATA[array:copyArrayDatas]]></ext>
     *   <in><node source="@bnq" pk="id" data="remarks,isAutoArr"/>
     *   <l2r2 node1="node2" node2="node5" />
     * </node>
     * </pre>
     * 
     * @param in 参数信息
     * @param ctx 上下文
     */
    @Ext(value = "array:copyArrayDatas")
    public void copyArrayDatas(InExt in, IContext ctx) {
        String source = in.get(ctx, "source");
        String pk = in.get(ctx, "pk"); // 主键
        String keys = in.get(ctx, "keys"); // 匹配主键         
        String data = in.get(ctx, "data"); // 取得数据,可能多个
        if (TL.isEmpty(pk, source, data)) {
            throw new PError(1002, MessageFormat.format("配置节点属性pk->{0},source->{1},data->{2} 不能为空，请检查", pk, source, data));
        }
        Object obj = ctx.attr(source);
        if (TL.isEmpty(obj)) {
            LOG.info("获取源「{}」的值为空{}", source, obj);
            return;
        }
        if (obj instanceof JSONArray) {
            // data is split on commas, so data="remarks,isAutoArr" from the example gives the list
            // [remarks, isAutoArr].
            List lst = Arrays.asList(data.split(","));
            // keys is optional. When it is empty, the two-argument copyArrayDatasEx is used;
            // otherwise its comma-split list goes in as the third argument.
            if (TL.isEmpty(keys)) {
                ctx.attr(in.getAttrId(), ((JSONArray) obj).copyArrayDatasEx(pk, lst));
            } else {
                List<String> _keys = Arrays.asList(keys.split(","));
                ctx.attr(in.getAttrId(), ((JSONArray) obj).copyArrayDatasEx(pk, lst, _keys));
            }
        } else {
            LOG.info("array:copyArrayDatas 函数仅支持JSONArray，不支持值类型「{}」", obj.getClass());
        }
    }

    /**
     * <pre>
     * 将数组转换成JSONObject
     * </pre>
     * 
     * @param in 参数信息
     * @param ctx 上下文
     */
    @Ext(value = "array:2json")
    public void toJSONObject(InExt in, IContext ctx) {
        String source = in.get(ctx, "source");
        String pk = in.get(ctx, "pk"); // 主键
        String keys = in.get(ctx, "keys"); // 匹配主键         
        if (TL.isEmpty(pk, source)) {
            throw new PError(1002, MessageFormat.format("配置节点属性pk->{0},source->{1} 不能为空，请检查", pk, source));
        }
        Object obj = ctx.attr(source);
        if (TL.isEmpty(obj)) {
            LOG.info("获取源「{}」的值为空{}", source, obj);
            return;
        }
        if (obj instanceof JSONArray) {
            if (TL.isEmpty(keys)) {
                // With no keys, an empty String[] is passed, which selects the array overload of
                // toMapEx rather than the List one.
                ctx.attr(in.getAttrId(), ((JSONArray) obj).toMapEx(pk, new String[0]));
            } else {
                List<String> _keys = Arrays.asList(keys.split(","));
                ctx.attr(in.getAttrId(), ((JSONArray) obj).toMapEx(pk, _keys));
            }
        } else {
            LOG.info("array:2json 函数仅支持JSONArray，不支持值类型「{}」", obj.getClass());
        }
    }

    /**
     * Only source and pk are read. The result of getColumnDataEx(pk) on the source array becomes
     * the output.
     */
    @Ext(value = "array:getColumn")
    public void getColumnDataEx(InExt in, IContext ctx) {
        String source = in.get(ctx, "source");
        String pk = in.get(ctx, "pk"); // 主键       
        if (TL.isEmpty(pk, source)) {
            throw new PError(1002, MessageFormat.format("配置节点属性pk->{0},source->{1} 不能为空，请检查", pk, source));
        }
        Object obj = ctx.attr(source);
        if (TL.isEmpty(obj)) {
            LOG.info("获取源「{}」的值为空{}", source, obj);
            return;
        }
        if (obj instanceof JSONArray) {
            ctx.attr(in.getAttrId(), ((JSONArray) obj).getColumnDataEx(pk));
        } else {
            LOG.info("array:getColumn 函数仅支持JSONArray，不支持值类型「{}」", obj.getClass());
        }
    }

    @Ext(value = "array:sort")
    public void sort(InExt in, IContext ctx) {
        String source = in.get(ctx, "source");
        String pk = in.get(ctx, "pk"); // 主键       
        String asc = in.get(ctx, "asc"); // 是否正排
        String size = in.get(ctx, "size"); // 显示前多少个
        if (TL.isEmpty(pk, source)) {
            throw new PError(1002, MessageFormat.format("配置节点属性pk->{0},source->{1} 不能为空，请检查", pk, source));
        }
        Object obj = ctx.attr(source);
        if (TL.isEmpty(obj)) {
            LOG.info("获取源「{}」的值为空{}", source, obj);
            return;
        }
        if (obj instanceof JSONArray) {
            // asc goes through Boolean.parseBoolean, so only "true" in any letter case gives true,
            // and a missing asc gives false. size is handed to TL.parseInt with 0 as its second
            // argument.
            ctx.attr(in.getAttrId(), ((JSONArray) obj).sort(pk, Boolean.parseBoolean(asc), TL.parseInt(size, 0)));
        } else {
            LOG.info("array:sort 函数仅支持JSONArray，不支持值类型「{}」", obj.getClass());
        }
    }

    @Ext(value = "array:join")
    public void join(InExt in, IContext ctx) {
        String source = in.get(ctx, "source");
        String split = in.get(ctx, "split"); // 分割符
        if (TL.isEmpty(source)) {
            throw new PError(1002, MessageFormat.format("配置节点属性source->{0} 不能为空，请检查", source));
        }
        Object obj = ctx.attr(source);
        if (TL.isEmpty(obj)) {
            LOG.info("获取源「{}」的值为空{}", source, obj);
            return;
        }
        // An empty split falls back to a comma before join is called. The second join argument is
        // always false.
        if (TL.isEmpty(split)) {
            split = ",";
        }
        if (obj instanceof JSONArray) {
            ctx.attr(in.getAttrId(), ((JSONArray) obj).join(split, false));
        } else {
            LOG.info("array:join 函数仅支持JSONArray，不支持值类型「{}」", obj.getClass());
        }
    }
    
    /** 比较函数 */
    @Ext(value = "array:compare")
    public void compareArrays(InExt in, IContext ctx) {
        String source = in.get(ctx, "source");
        String target = in.get(ctx, "target");
        // eq, gt and lt are read with the one-argument in.get, unlike source and target. They name
        // optional extra attributes that receive parts of the comparison.
        String eq = in.get("eq"); // 相同部分放入的地方
        String gt = in.get("gt"); // 有剩余放入的地方
        String lt = in.get("lt"); // 缺少放入的地方
        if (TL.isEmpty(source, target)) {
            throw new PError(1002, MessageFormat.format("配置节点属性source->{0},target->{1} 不能为空，请检查", source, target));
        }
        Object obj = ctx.attr(source);
        Object _target = ctx.attr(target);
        if (obj instanceof JSONArray && _target instanceof JSONArray) {
            // The whole comparison object goes under the node's attribute id. When eq, gt and lt
            // are set, they also get its c0, r1 and s1 entries.
            JSONObject rv = ((JSONArray) obj).compareArrays((JSONArray) _target);
            ctx.attr(in.getAttrId(), rv);
            if (TL.isNotEmpty(eq)) {
                ctx.attr(eq, rv.get("c0"));
            }
            if (TL.isNotEmpty(gt)) {
                ctx.attr(gt, rv.get("r1"));
            }
            if (TL.isNotEmpty(lt)) {
                ctx.attr(lt, rv.get("s1"));
            }
        } else if (TL.isEmpty(obj)) {
            LOG.info("获取源「{}」的值为空{}", source, obj);
        } else if (TL.isEmpty(_target)) {
            LOG.info("获取比较源「{}」的值为空{}", target, _target);
        } else {
            LOG.info("array:compare 函数仅支持JSONArray，不支持值类型「{}」「{}」", obj.getClass(), _target.getClass());
        }
    }

}
