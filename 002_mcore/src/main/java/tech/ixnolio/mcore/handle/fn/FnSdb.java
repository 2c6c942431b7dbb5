/*
 * Queries SequoiaDB as a flow node and stores the RecordSet as its attribute. Setters turn the
 * select and order strings into JSON objects once, at configuration time. At run time, when ql is
 * set its template is expanded and run as a query string. Otherwise the where template is
 * expanded, parsed to JSON by cv and queried together with cs, cl, select, order and hint. exec
 * runs paging with page and size both 0.
 */
package tech.ixnolio.mcore.handle.fn;

import tech.ixnolio.IContext;
import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

/**
 * <pre>
 * SequoiaDB处理语句
 */
@Eatc(name = "SDB", title = "SequoiaDB处理语句")
public class FnSdb extends PFn {

    private String cs;
    private String cl;
    private String where;
    private String ql;

    /**
     * These stay null until their setters run, and they are passed to the query as they are.
     */
    JSONObject select;
    JSONObject order;
    JSONObject hint;

    public void setCs(String cs) {
        this.cs = cs;
    }

    public void setCl(String cl) {
        this.cl = cl;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public void setQl(String ql) {
        this.ql = ql;
    }

    public void setSelect(String _select) {
        this.select = new JSONObject();
        if (TL.isNotEmpty(_select)) {
            // A value starting with '{' is read as a JSON object. Otherwise a comma list such as
            // a,b becomes {"a":null,"b":null}.
            if (_select.startsWith("{")) {
                //json数据源
                this.select = JSON.parseObject(_select);
            } else {
                //文本数据源
                String[] parts = _select.split(",");
                for (String tmp : parts) {
                    this.select.fluentPut(tmp, null);
                }
            }
        }
    }

    public void setOrder(String _order) {
        this.order = new JSONObject();
        if (TL.isNotEmpty(_order)) {
            String[] parts = _order.split(",");
            for (String tmp : parts) {
                // A trailing -1 marks a descending field, so "age-1,name" gives
                // {"age":-1,"name":1}.
                if (tmp.endsWith("-1")) {
                    this.order.fluentPut(tmp.substring(0, tmp.length() - 2), -1);
                } else {
                    this.order.fluentPut(tmp, 1);
                }
            }
        }
    }

    public void setHint(String _hint) {
        this.hint = new JSONObject();
    }

    @Override
    protected void checkAttr() {
        if (TL.isEmpty(cl, cs)) {
            throw new RuntimeException(getInstType().name() + "节点，cl和cs属性不能为空,节点号：" + this._id);
        }
        // A where that does not start with '{' is rejected; a null where passes.
        if (this.where != null && !this.where.startsWith("{")) {
            throw new RuntimeException(getInstType().name() + "节点传值错误，tpl属性值必须为JSONObject,节点号：" + this._id);
        }
    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.SDB;
    }

    public void paging(IContext ctx, int page, int size) {
        super.exec(ctx);

        RecordSet rs;
        // ql takes precedence; when it is set, cs, cl, where, select, order and hint are not used.
        if (TL.isEmpty(this.ql)) {
            String _tpl = parse(ctx, this.where);
            rs = ctx.sdb().query(cs, cl, cv(_tpl), select, order, hint, page, size);
        } else {
            String _tpl = parse(ctx, this.ql);
            rs = ctx.sdb().query(_tpl, page, size);
        }
        this.attr(ctx, rs);
    }

    @Override
    public void exec(IContext ctx) {
        paging(ctx, 0, 0);
    }

    private JSONObject cv(String str) {
        // Null, empty or non-object text yields null, which is passed on as the query condition.
        if (str != null && !str.isEmpty() && str.startsWith("{")) {
            //转换失败时抛出异常，不做无条件查询
            JSONObject json;
            try {
                json = JSON.parseObject(str);
            } catch (Exception e) {
                throw new RuntimeException(getInstType().name() + "节点，where解析失败=>" + str, e);
            }
            return json;
        }
        return null;
    }

}
