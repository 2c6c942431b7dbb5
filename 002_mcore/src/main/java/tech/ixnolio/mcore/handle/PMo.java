/*
 * Base for configured nodes that validate request parameters, hold a permission code, expand
 * templates and then run their child nodes in order. The setters turn comma-separated declarations
 * into Item lists for require and check. exec calls checkPara first, so a missing or malformed
 * parameter throws PError before any child runs, and checkPara can also add default values to the
 * context as extra parameters. parse substitutes placeholders listed in the arrays attr, user,
 * inst and cnst, and each pass works on the result of the one before.
 */
package tech.ixnolio.mcore.handle;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import tech.ixnolio.DefaultContext;
import tech.ixnolio.IContext;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.fn.FnCheck;
import tech.ixnolio.mcore.handle.fn.PFn;
import tech.ixnolio.para.PError;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

/**
 * 模块基础类，负责参数检测、权限标识以及模板解析，并依次执行子节点
 *
 */
public abstract class PMo extends Mod {

    /**
     * 格式限制描述同【require】，两个格式区别是此字段容错，传入参数可缺省，此配置后所有该配置参数不会受到非空检测影响
     */
    @Eat(name = "check", title = "参数检测", type = "str32", sort = 5,
            tip = "「check」与「require」区别是「check」不做必填认证，它可设置缺省值，也可仅用于检测传入参数类型。"
                    + "声明格式分为两种，多个参数声明用逗号分隔。"
                    + "第一种格式「参数名:参数匹配格式:参数说明」，专用于参数内容匹配检测;"
                    + "第二种格式「参数名:参数匹配格式:参数说明:缺省值」，当参数内容不为空时，则做格式匹配检测，"
                    + "当参数内容为空时，用默认值填充。")
    private List<Item> check;

    /**
     * @param check 格式限制描述同【require】
     */
    public void setCheck(String check) {
        // An empty declaration returns early, so a list set earlier stays in place rather than
        // being cleared.
        if (TL.isEmpty(check)) {
            return;
        }
        this.check = procItem(check);
    }

    /**
     * 必填参数设定
     */
    @Eat(name = "require", title = "必填参数声明", type = "str32", sort = 5,
            tip = "用于验证必填参数以及参数类型，参数声明支持三种格式，多个参数声明用逗号分隔。"
                    + "第一种格式「参数名」，表示本参数不能为空，字段类型为任意字符串;"
                    + "第二种格式为「参数名：参数说明」，当参数为空时，返回提示内容为参数说明部分;"
                    + "第三种格式为「参数名:参数匹配格式:参数说明」，这种格式，传入的参数值需要匹配指定格式才能通过认证;"
                    + "针对格式，请参考格式限制说明文档。")
    private List<Item> require;

    /**
     * 必填或者检测格式定义
     *
     * @param require 多个参数声明，用逗号分隔
     */
    public void setRequire(String require) {
        // As with setCheck, empty input keeps any list already set.
        if (TL.isEmpty(require)) {
            return;
        }
        this.require = procItem(require);
    }

    /**
     * Trims the whole declaration and splits it on commas, and each piece goes to Item untrimmed.
     * Java's split drops trailing empty pieces, so "a,b," yields two Items, while ",a" first
     * yields an Item built from an empty string.
     */
    private List<Item> procItem(String para) {
        String[] mm = para.trim().split(",");
        List<Item> ts = new ArrayList<>();
        for (String m : mm) {
            ts.add(new Item(m));
        }
        return ts;
    }

    /**
     * 当配置这个值时，表示有权限才能调用此接口
     */
    @Eat(name = "code", title = "权限标识符", type = "str32", tip = "当指定值后，只有登录用户，并且拥有权限的用户，才能访问此节点。")
    protected String code;

    /**
     * 设置权限
     *
     * @param code 权限标识符
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    @Override
    protected abstract void checkAttr();

    @Override
    public abstract Type getInstType();

    /**
     * Null becomes empty text, JSON is serialised and other objects go through String.valueOf.
     * Backslashes and single quotes are then doubled, so it's becomes it''s and a\b becomes a\\b.
     */
    private String parseVal(Object obj) {
        String vl = "";
        if (obj == null) {
            return vl;
        }
        if (obj instanceof JSON) {
            vl = ((JSON) obj).toJSONString();
        } else if (obj instanceof String) {
            vl = (String) obj;
        } else {
            vl = String.valueOf(obj);
        }
        vl = vl.replace("\\", "\\\\").replace("'", "''");
        return vl;
    }

    /**
     * 解析模板，依次替换属性、用户属性、内置对象和常量的值
     *
     * @param ctx 上下文
     * @param tpl 模板字符串
     * @return 解析后的结果
     */
    protected String parse(IContext ctx, String tpl) {
        // A null or empty template comes back unchanged, without touching the context or the
        // session.
        if (tpl == null || tpl.isEmpty()) {
            return tpl;
        }
        // The passes run in the order attr, user, inst, cnst on the growing result, so text
        // inserted by an earlier pass that happens to contain a later placeholder is replaced
        // again.
        Object tmp;
        // Each attr name is both the lookup key in ctx and the literal text replaced, and every
        // occurrence is replaced, walking the array from last to first.
        if (this.attr != null && this.attr.length != 0) {
            for (int i = this.attr.length - 1; i > -1; i--) {
                tmp = ctx.attr(this.attr[i]);
                tpl = tpl.replace(this.attr[i], this.parseVal(tmp));
            }
        }
        if (this.user != null && this.user.length != 0) {
            // Once any user placeholder is declared, the login record must be in the session, or
            // parsing fails with a RuntimeException even if this template never uses it.
            JSONObject obj = (JSONObject) ctx.attr("_current_login_usr_info", IContext.Scope.Session);
            if (obj == null) {
                throw new RuntimeException("Please try to Login");
            }
            for (int i = this.user.length - 1; i > -1; i--) {
                // The placeholder minus its first character is the field name in the login record,
                // and whatever getString returns, null included, goes through parseVal.
                String dw = obj.getString(this.user[i].substring(1));
                tpl = tpl.replace(this.user[i], this.parseVal(dw));
            }
        }
        // 内置对象和常量获取
        if (this.inst != null && this.inst.length != 0) {
            for (int i = this.inst.length - 1; i > -1; i--) {
                tmp = this.getInst(this.inst[i], ctx);
                tpl = tpl.replace(this.inst[i], this.parseVal(tmp));
            }
        }
        if (this.cnst != null && this.cnst.length != 0) {
            for (int i = this.cnst.length - 1; i > -1; i--) {
                // Constants are looked up by the placeholder name without its leading character.
                tmp = Conf.getConstStr(this.cnst[i].substring(1));
                LOG.debug("replace const {} values {}", this.cnst[i], tmp);
                tpl = tpl.replace(this.cnst[i], this.parseVal(tmp));
            }
        }
        return tpl;
    }

    /**
     * Names registered as date formats in Conf give the current time in that format. If Conf also
     * holds a constant of the same name, its text is split on | and each step is applied in turn
     * to the time through TL.proc before formatting. Any other name is read from session scope
     * without its first character.
     */
    private Object getInst(String name, IContext ctx) {
        Object tmp;
        if (Conf.hasDF(name)) {
            if (Conf.hasConst(name)) {
                LocalDateTime d = LocalDateTime.now();
                String mm = Conf.getConstStr(name);
                if (mm.contains("|")) {
                    String[] mms = mm.split("\\|");
                    for (String m : mms) {
                        d = TL.proc(d, m);
                    }
                } else {
                    d = TL.proc(d, mm);
                }
                tmp = d.format(Conf.getDateFormat(name));
            } else {
                tmp = LocalDateTime.now().format(Conf.getDateFormat(name));
            }
        } else {
            tmp = ctx.attr(name.substring(1), IContext.Scope.Session);
        }
        return tmp;
    }

    /**
     * 检测参数
     *
     * @param ctx 处理上下文
     */
    public final void checkPara(IContext ctx) {
        // Required items reject only null, so an empty string still goes through the format and
        // length checks, which decide whether it passes.
        if (this.require != null) {
            this.require.forEach((item) -> {
                String val = ctx.para(item.item);
                if (val == null) {
                    throw new PError(10, "参数【" + item.name + "】不能为空。");
                }
                if (item.unCheck(val)) {
                    throw new PError(11, "参数【" + item.name + "】不符合指定规则。");
                }
                if (item.checkLen(val)) {
                    throw new PError(11, "参数【" + item.name + "】长度不符合指定规则。");
                }
            });
        }
        // All require items are checked before any check item, so a required-parameter failure is
        // reported first.
        if (this.check == null || this.check.isEmpty()) {
            return;
        }
        this.check.forEach((Item item) -> {
            String val = ctx.para(item.item);
            // Here null and empty both count as absent, and a return inside this lambda only moves
            // on to the next item.
            if (val == null || val.isEmpty()) {
                // With no default configured, an absent optional parameter is simply left absent.
                if (item.dval == null) {
                    return;
                }
                String dval = item.dval;
                if (!dval.isEmpty()) {
                    // The first character of the default picks its source: # is a Conf constant
                    // named by the rest, $ passes the whole text to getInst, @ reads a context
                    // attribute keyed by the whole text, and anything else is used literally.
                    switch (item.dval.substring(0, 1)) {
                        case "#":
                            dval = Conf.getConstStr(item.dval.substring(1));
                            LOG.debug("replace const {} values {}", item.dval, dval);
                            break;
                        case "$":
                            dval = String.valueOf(this.getInst(item.dval, ctx));
                            break;
                        case "@":
                            dval = String.valueOf(ctx.attr(item.dval));
                            break;
                        default:
                            break;
                    }
                }
                // The resolved default is stored as an extra parameter through DefaultContext, and
                // no format or length check is applied to it.
                LOG.debug("setting item {} default values {}", item.item, dval);
                ((DefaultContext) ctx).addExtraPara(item.item, dval);
                return;
            }
            // A value that is present must pass the same format and length checks as a required
            // one.
            if (item.unCheck(val)) {
                throw new PError(11, "参数【" + item.name + "】不符合指定规则。");
            }
            if (item.checkLen(val)) {
                throw new PError(11, "参数【" + item.name + "】长度不符合指定规则。");
            }
        });
    }

    @Override
    public void exec(IContext ctx) {
        // Parameters are validated before any child runs, so a PError here stops the whole node.
        this.checkPara(ctx);
        // skip holds the id of the child to jump to. While it is set, children are passed over
        // until one whose id matches ignoring case, and that child runs and clears it. If no id
        // matches, every remaining child is skipped.
        String skip = null;
        for (Mod mm : fns) {
            if (skip != null && !skip.isEmpty()) {
                if (skip.equalsIgnoreCase(mm.getId())) {
                    skip = null;
                } else {
                    continue;
                }
            }
            mm.exec(ctx);
            // A PFn child reporting end stops the loop, and this test comes before any FnCheck
            // jump.
            if (mm instanceof PFn) {
                if (((PFn) mm).end()) {
                    break;
                }
            }
            // Example: children A, B, C, where A is an FnCheck whose attribute holds true and
            // whose succ is C, so B is skipped and C runs. A non-Boolean attribute, or an empty
            // succ or fail, means no jump, and B runs next.
            if (mm instanceof FnCheck) {
                FnCheck ck = (FnCheck) mm;
                Object obj = ctx.attr(ck.getAttrId());
                if (obj instanceof Boolean) {// 条件跳转
                    if ((Boolean) obj) {
                        skip = ck.getSucc();
                    } else {
                        skip = ck.getFail();
                    }
                }
            }
        }
    }
}
