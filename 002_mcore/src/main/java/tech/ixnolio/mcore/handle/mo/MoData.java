/*
 * Serves a DATA request by running the child nodes in fns in order and then sending the context
 * attribute "@" + source. checkAttr fills source from the SQL children when it is not configured,
 * and reqProc uses it to pick which SQL or SDB node is paged. A CHECK node's boolean result names
 * a later node to jump to, and a PFn that reports end() stops the run early. A RecordSet result is
 * sent as a table, and any other value is sent as it is. Errors become ctx.error: a PError keeps
 * its own code, and every other exception becomes 500.
 */
package tech.ixnolio.mcore.handle.mo;

import tech.ixnolio.IContext;
import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.mcore.handle.fn.FnCheck;
import tech.ixnolio.mcore.handle.fn.FnSdb;
import tech.ixnolio.mcore.handle.fn.FnSql;
import tech.ixnolio.mcore.handle.fn.PFn;
import tech.ixnolio.para.PError;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

/**
 * DATA节点
 */
@Eatc(name = "DATA", title = "DATA节点", nodes = {"SQL", "CLZZ", "CHECK", "CVS", "BAT", "DDL", "ES", "TREE", "FN", "JOIN", "HTTP", "JS", "PROC", "SDB", "AMQ", "EMQ", "BK", "ACGI"})
public class MoData extends MoExtra {

    /**
     * 返回数据类型
     */
    public enum Type {
        /**
         * JSON: JSON数据
         */
        JSON,
        /**
         * TABLE: 表格数据
         */
        TABLE,
        /**
         * COMBO: 下拉框列表数据
         */
        COMBO,
        /**
         * TREE: 树型节点数据
         */
        TREE

    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.DATA;
    }

    @SuppressWarnings("unused")
    @Eat(name = "type", title = "返回数据类型", sort = 2, require = true, dval = "JSON", type = "check", vals = "JSON:JSON数据,TABLE:表格数据,COMBO:下拉框列表数据,TREE:树型节点数据", tip = "返回数据类型仅支持JSON、TABLE、COMBO、TREE四种，默认为JSON。", option = false)
    private Type type = Type.JSON;

    public Type getType() {
        return type;
    }

    // Matching ignores case, and an empty value leaves the current type in place. For example,
    // "Table" gives TABLE, and an unknown value such as "xml" falls back to JSON.
    public void setType(String type) {
        if (TL.isEmpty(type)) {
            return;
        }

        switch (type.toLowerCase()) {
            case "json":
                this.type = Type.JSON;
                break;
            case "table":
                this.type = Type.TABLE;
                break;
            case "tree":
                this.type = Type.TREE;
                break;
            case "combo":
                this.type = Type.COMBO;
                break;
            default:
                this.type = Type.JSON;

        }
    }

    @SuppressWarnings("unused")
    @Eat(name = "source", title = "源", type = "str32", tip = "")
    private String source;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    protected void checkAttr() {

        // forEachOrdered overwrites source for each SQL child, so the last one wins. With SQL
        // children a then b, source becomes "b".
        if (TL.isEmpty(source)) {
            fns.stream().filter((mm) -> (mm.getInstType() == Mod.Type.SQL)).forEachOrdered((mm) -> {
                source = mm.getId();
            });
        }

        // This is reached only when source was not set and there is no SQL child at all.
        if (TL.isEmpty(source)) {
            throw new RuntimeException("DATA节点，source属性不能为空或无SQL节点");
        }
    }

    @Override
    public void reqProc(IContext ctx, JSONObject _log_info) {
        _log_info.fluentPut("BT", "DATA");
        String _page = ctx.para("page");
        String _size = ctx.para("limit");
        // skip holds the id of the node to resume at after a CHECK. It stays null until a CHECK
        // yields a boolean.
        String skip = null;
        try {
            checkPara(ctx);

            for (Mod mm : fns) {
                // While skip is set, nodes are passed over until one whose id equals skip,
                // ignoring case. That node runs and skip is cleared. If no node matches, every
                // remaining node is skipped.
                if (skip != null && !skip.isEmpty()) {
                    if (skip.equalsIgnoreCase(mm.getId())) {
                        skip = null;
                    } else {
                        continue;
                    }
                }
                switch (mm.getInstType()) {
                    case SQL:
                        // The source node may match by id or by var. SQL children that do not
                        // match run with a plain exec and are never paged.
                        if (source == null || source.equals(mm.getId()) || source.equals(mm.getVar())) {
                            // Paging needs both page and limit present and numeric. For example,
                            // page=2 and limit=20 call paging(ctx, 2, 20), while limit=abc runs
                            // the full query.
                            if (TL.isEmpty(_page, _size) || TL.isNaN(_page) || TL.isNaN(_size)) {
                                ((FnSql) mm).exec(ctx);
                            } else {
                                int page = TL.parseInt(_page);
                                int size = TL.parseInt(_size);   //row limit
                                ((FnSql) mm).paging(ctx, page, size);
                            }
                        } else {
                            mm.exec(ctx);
                        }
                        break;
                    case SDB:
                        if (source == null || source.equals(mm.getId()) || source.equals(mm.getVar())) {
                            if (TL.isEmpty(_page, _size) || TL.isNaN(_page) || TL.isNaN(_size)) {
                                ((FnSdb) mm).exec(ctx);
                            } else {
                                int page = TL.parseInt(_page);
                                int size = TL.parseInt(_size);   //row limit
                                ((FnSdb) mm).paging(ctx, page, size);
                            }
                        } else {
                            mm.exec(ctx);
                        }
                        break;
                    case CHECK:
                        mm.exec(ctx); //CHECK存在产生skip的可能
                        FnCheck ck = (FnCheck) mm;
                        Object obj = ctx.attr(ck.getAttrId());
                        // A true result jumps to getSucc() and a false one to getFail(). A result
                        // that is not a Boolean leaves skip unchanged.
                        if (obj instanceof Boolean) {
                            if ((boolean) obj) {
                                skip = ck.getSucc();
                            } else {
                                skip = ck.getFail();
                            }
                        }
                        break;
                    default:
                        mm.exec(ctx);
                }
                // Stopping here still falls through to sending the source attribute below.
                if (mm instanceof PFn && ((PFn) mm).end()) {
                    break;
                }
            }
            Object dx = ctx.attr("@" + source);
            if (dx instanceof RecordSet) {
                RecordSet mmc = (RecordSet) dx;
                ctx.send(mmc.toTable());
                // RSN logs the row count, and only for RecordSet results.
                _log_info.fluentPut("RSN", mmc.size());
            } else {
                ctx.send(dx);
            }

        } catch (PError e) {
            ctx.error(e.code, e.message);
        } catch (Exception e) {
            // The message goes both to the access log (EM) and to the client with code 500.
            LOG.info("执行指令异常", e);
            _log_info.fluentPut("EM", e.getLocalizedMessage());
            ctx.error(500, e.getLocalizedMessage());
        }
    }

}
