/*
 * Decides a true or false outcome for a CHECK flow node and stores it with attr so later nodes can
 * branch on it. The setters fill the configuration, and checkAttr then requires either a test
 * expression or an emptiness type. When test is null, exec walks the comma-split xvar list. It
 * reads each entry from request parameters, session attributes, context attributes or configured
 * constants, chosen by the entry's first character, and applies the empty or not-empty rule.
 * Otherwise it renders test against the context and evaluates it as a BeanShell script.
 */
package tech.ixnolio.mcore.handle.fn;

import bsh.EvalError;
import bsh.Interpreter;

import java.util.Collection;
import java.util.Map;

import tech.ixnolio.IContext;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.util.TL;

@Eatc(name = "CHECK", title = "检查点")
public class FnCheck extends PFn {
    @Eat(name="succ", title="检查成功跳转点", type = "str32", sort = 6, tip = "当检查成功后，跳转下面的顺序执行节点，直接执行跳转点及以下节点。若为空，则直接执行下面节点。默认为空。")
    private String   succ; // 成功跳转点
    @Eat(name="fail", title="检查失败跳转点", type = "str32", sort = 6, tip = "当检查失败后，跳转下面的顺序执行节点，直接执行跳转点及以下节点。若为空，则直接执行下面节点。默认为空。")
    private String   fail; // 失败跳转点
    @Eat(name="test", title="检查表达式", type = "str32", sort = 6, tip = "检查表达式是否成立，若检查表达式成立，则执行succ指定节点，若检查表达式不成立，则执行fail指定节点")
    private String   test; // 检查表达式，使用JAVA表达式，结果为boolean类型：true/false
    @Eat(name="type", title="检查数据是否为空", type = "check", dval = "not empty", vals = "empty:为空,not empty:不为空", tip = "支持为空、不为空两种方式，使用时必须与「判断条件」配合使用，默认值：不为空。")
    private String   type; // 检查数据是否为空
    /**
     * Entries come from setVar; with no entries the loop does nothing and the result stays true.
     */
    @Eat(name="xvar", title="判断条件", type = "text", tip = "支持传入参数、常量、变量、当前登录用户的属性名称，与type配合使用，若type不传，则返回true")
    private String[] xvar = {};

    public void setSucc(String succ) {
        this.succ = succ;
    }

    public void setFail(String fail) {
        this.fail = fail;
    }

    public void setTest(String test) {
        this.test = test;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void setVar(String xvar) {
        // Splits on commas without trimming, so "a, b" yields a second entry starting with a
        // space, which matches no prefix case and resolves to null.
        this.xvar = xvar.split(",");
    }

    public String getSucc() {
        return succ;
    }

    public String getFail() {
        return fail;
    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.CHECK;
    }

    @Override
    protected void checkAttr() {
        // Passes when either attribute is set; a node with only xvar and type set takes the
        // emptiness branch in exec.
        if (TL.isEmpty(test) && TL.isEmpty(type)) {
            throw new RuntimeException("CHECK节点，test属性不能为空，请写指定的页面路径");
        }
    }

    @Override
    public void exec(IContext ctx) {
        // A null test selects the emptiness scan; any non-null test, even an empty string, goes to
        // script evaluation.
        if (test == null) {
            boolean rst = true;
            for (String xv : xvar) {
                Object tmp = null;
                // The first character picks the source; an entry with any other first character
                // leaves tmp null. Example: ":uid" reads parameter uid, "$uid" reads session
                // attribute uid.
                switch (xv.substring(0, 1)) {
                case ":":
                    tmp = ctx.para(xv.substring(1)); // 参数
                    break;
                case "$":
                    tmp = ctx.attr(xv.substring(1), IContext.Scope.Session); // 会话
                    break;
                case "@":
                    // Unlike the other cases, the full entry with its prefix is the lookup key.
                    tmp = ctx.attr(xv); // 上下文参数结果
                    break;
                case "#":
                    // A constant string wins; the constant map is consulted only when no string
                    // exists under that name.
                    tmp = Conf.getConstStr(xv.substring(1));
                    if (tmp == null) {
                        tmp = Conf.getConstMap(xv.substring(1));
                    }
                    break;
                }
                // In empty mode, null and empty Map, Collection or String values keep the result
                // true. Any other value, including objects such as numbers, makes it false and
                // stops the scan.
                if ("empty".equalsIgnoreCase(type)) { // 为空
                    if (tmp == null) {
                        continue;
                    } else if (tmp instanceof Map && (!((Map) tmp).isEmpty())) {
                        rst = false;
                        break;
                    } else if (tmp instanceof Collection && (!((Collection) tmp).isEmpty())) {
                        rst = false;
                        break;
                    } else if (tmp instanceof String && (!((String) tmp).isEmpty())) {
                        rst = false;
                        break;
                    } else if (!(tmp instanceof Map) && !(tmp instanceof Collection) && !(tmp instanceof String)) {
                        rst = false;
                        break;
                    }
                } else if ("not empty".equalsIgnoreCase(type)) { // 非空
                    if (tmp == null) {
                        rst = false;
                        break;
                    } else if (tmp instanceof Map && ((Map) tmp).isEmpty()) {
                        rst = false;
                        break;
                    } else if (tmp instanceof Collection && ((Collection) tmp).isEmpty()) {
                        rst = false;
                        break;
                    } else if (tmp instanceof String && ((String) tmp).isEmpty()) {
                        rst = false;
                        break;
                    }
                } else {
                    // An unrecognised type logs a warning for each entry but leaves rst true.
                    LOG.warn("unsupport type {}", type);
                }
            }
            LOG.info("{}执行结果{}", type, rst);
            attr(ctx, rst); // 放入参数，供条件跳转使用
            return;
        }
        // A fresh Interpreter per call means no script variables carry over between executions.
        String txs = parse(ctx, test);
        Interpreter in = new Interpreter();
        try {
            Object rs = in.eval(txs);
            LOG.info("{}执行结果{}", txs, rs);
            // The raw eval result is stored, so a non-boolean expression yields a non-boolean
            // value for the branch.
            attr(ctx, rs); // 放入参数，供条件跳转使用
        } catch (EvalError ex) {
            // Evaluation errors, including syntax errors, abort the node with the rendered script
            // in the message.
            throw new RuntimeException("执行判断脚本【" + txs + "】异常", ex);
        }
    }

}
