/*
 * Transforms or generates a value for a CVS flow node, chosen by type, and stores it under the
 * node's attribute id. Depending on type, it renders a template from parameters and attributes,
 * reshapes a JSONArray held in the context, or generates a UUID-based or random id. It can also
 * draw a counter from the shared cache, or write a default into an attribute that is still null.
 * checkAttr validates nothing, so missing settings surface only when exec runs.
 */
package tech.ixnolio.mcore.handle.fn;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import tech.ixnolio.IContext;
import tech.ixnolio.cache.ICache;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.para.PError;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.tte.Engine;
import tech.ixnolio.util.TL;

@Eatc(name = "CVS", title = "数据转换", tip = "主要是针对JSONArray数据源，做各种类型的转换。目前支持ToMap。")
public class FnConvertSource extends PFnEx {
    @Eat(name="pk", title = "数据源节点", type = "str32", tip = "当type为idr、ids、dval时，与pk配合使用，若type='idr',pk则为8、12、16、20、24、32，默认为8，若type='ids'，pk则为传入的父级ID，若type='dval'，pk则表示默认值", sort = 4, option = false)
    private String pk;
    @Eat(name="keys", title = "数据键值", type = "str32", tip = "需要转换的数据键集合，可为空，也可以为多个，多个数据键集合用逗号分隔", sort = 4, option = false)
    private String keys;
    @Eat(name="source", title = "数据源", type = "str32", tip = "需要转换的数据源", sort = 4, option = false)
    private String source;
    @Eat(name="tpl", title="模板", type = "text", tip = "需要模板引擎处理的模板定义,需要与「type」等于「TTE」时生效。")
    private String tpl;

    public void setTpl(String tpl) {
        this.tpl = tpl;
    }

    /**
     * setType maps the configured string onto these names case-insensitively.
     */
    public static enum TType {
        TMAP, IDS, IDR, IDD, FROW, LROW, DVL, TTE
    }
    private TType type;

    public void setPk(String pk) {
        this.pk = pk;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public void setSource(String source) {
        // The "@" prefix is added here, so source is configured as a bare context attribute name.
        this.source = "@" + source;
    }

    public void setType(String _type) {
        // An unknown name throws IllegalArgumentException from valueOf at configuration time.
        this.type = TType.valueOf(_type.toUpperCase());
    }

    @Override
    protected void checkAttr() {

    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.CVS;
    }

    @Override
    public void exec(IContext ctx) {
        switch (type) {
        case TTE:
            if (TL.isEmpty(tpl)) {
                throw new PError(4051, "配置参数「tpl」不能为空");
            }
            Map parax = new HashMap();
            if (para != null) {
                // Map keys are the entries as written, while parameter values are read with the
                // first character removed. So ":id" is stored under ":id" with the value of
                // parameter id.
                for (String p : para) {
                    parax.put(p, ctx.para(p.substring(1)));
                }
            }
            if (attr != null) {
                for (String a : attr) {
                    parax.put(a, ctx.attr(a));
                }
            }
            // The rendered string replaces whatever the attribute held.
            String rs = Engine.use().getTemplateByString(tpl).renderToString(parax);
            ctx.attr(getAttrId(), rs);
            break;
        case TMAP:
            procRst(ctx, type);
            break;
        case IDR:// 8位，12位，16位，20位，24位，32位
            // A UUID string has five hex groups of 8, 4, 4, 4 and 12 characters, and pk picks
            // which ones are joined. Example: "16" joins the fourth and fifth groups for 4+12=16
            // characters; "24" joins the first, third and fifth for 8+4+12.
            String ids = UUID.randomUUID().toString();
            if (null == pk) {
                ctx.attr(getAttrId(), ids.replaceAll("-", ""));
            } else {
                String[] idz;
                switch (pk) {
                case "8":
                    ctx.attr(getAttrId(), ids.split("-")[0]);
                    break;
                case "12":
                    ctx.attr(getAttrId(), ids.split("-")[4]);
                    break;
                case "16":
                    idz = ids.split("-");
                    ctx.attr(getAttrId(), idz[3] + idz[4]);
                    break;
                case "20":
                    idz = ids.split("-");
                    ctx.attr(getAttrId(), idz[0] + idz[4]);
                    break;
                case "24":
                    idz = ids.split("-");
                    ctx.attr(getAttrId(), idz[0] + idz[2] + idz[4]);
                    break;
                // Any other pk, including "32", yields all 32 hex characters without dashes.
                default:
                    ctx.attr(getAttrId(), ids.replaceAll("-", ""));
                    break;
                }
            }
            break;
        case IDD:// 随机ID
            ctx.attr(getAttrId(), TL.scod());
            break;
        case IDS:
            ICache cache = Conf.getICache();
            // Without a cache the node returns having set nothing, so later steps see no value.
            if (cache == null) {
                LOG.warn("NotFound ICache config. Can't proc nums.");
                return;
            }
            String tx = parse(ctx, pk);
            // The counter lives in cache hash "CONVERT.SOURCE" under the rendered pk. Every node
            // rendering the same key shares one sequence, and each call adds 1.
            Long num = cache.hincr("CONVERT.SOURCE", tx, 1);
            if (keys == null) { // 没有设置keys，直接返回num即可
                LOG.debug("do proc {} this num {}", tx, num);
                ctx.attr(getAttrId(), num);
            } else {
                // Here keys serves as the number format setting rather than as a key list.
                String tm = TL.numFmt(num, TL.NumFmt.AUTO.set(keys));
                LOG.debug("do proc {} this num {}", tx, tm);
                ctx.attr(getAttrId(), tm);
            }
            break;
        case DVL:
            if (this.keys == null || this.keys.isEmpty()) {
                throw new RuntimeException("keys can't be null");
            }
            Object tm;
            // The first character of keys decides the attribute key; ":" is rejected because
            // parameters are not written back.
            char k = this.keys.charAt(0);
            switch (k) {
            case ':':
                throw new RuntimeException("can't support reset params deval.");
            case '$':
            case '@':
            case '#':
                // Keys already prefixed with "$", "@" or "#" are used as written; others get "@"
                // prepended below.
                tm = ctx.attr(keys);
                // Only a null value is replaced, so an existing value, even an empty string, is
                // kept; the default is pk rendered with the context.
                if (tm == null) {
                    ctx.attr(keys, parse(ctx, pk));
                }
                break;
            default:
                tm = ctx.attr("@" + keys);
                if (tm == null) {
                    ctx.attr("@" + keys, parse(ctx, pk));
                }
                break;
            }
            break;
        case FROW:
        case LROW:
            procRst(ctx, type);
            break;
        }
    }

    private void procRst(IContext ctx, TType ttype) {
        Object tmp = ctx.attr(source);
        if (tmp == null) {
            LOG.warn("not found result {} or result is null", source);
            return;
        }
        // A value of any other type is only logged and leaves the attribute unset, as does an
        // empty array.
        if (tmp instanceof JSONArray) { // 符合转换Map的类型
            JSONArray dsource = (JSONArray) tmp;
            if (dsource.isEmpty()) {
                LOG.info("dsource is empty,do skip.");
                return;
            }
            switch (ttype) {
                case TMAP:
                if (TL.isEmpty(keys)) {
                    // pk names the row field used as the map key; with keys set, the
                    // comma-separated field names are passed along too.
                    ctx.attr(getAttrId(), dsource.toMap(pk));
                } else {
                    ctx.attr(getAttrId(), dsource.toMap(pk, keys.split(",")));
                }
                break;
            case FROW:
            case LROW:
                JSONObject obj;
                if(ttype == TType.FROW) {
                    obj = dsource.getJSONObject(0);
                } else {
                    obj = dsource.getJSONObject(dsource.size()-1);
                }
                // Each listed field is copied from the chosen row into its own "@field" attribute,
                // then the whole row goes to the attribute id. Example: keys "id,name" with LROW
                // sets "@id" and "@name" from the last row.
                String[] kks = TL.isEmpty(keys) ? new String[0] : keys.split(",");
                for (String ks : kks) {
                    ctx.attr("@" + ks, obj.get(ks));
                }
                ctx.attr(getAttrId(), obj);
                break;
            default:
                break;
            }
        } else {
            LOG.warn("result type is {} ,not JSONArray", tmp.getClass().getName());
        }
    }
}
