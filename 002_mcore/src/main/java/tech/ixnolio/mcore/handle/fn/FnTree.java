/*
 * Builds a tree from a flat JSONArray stored in the context. exec reads the array from @source,
 * resolves the root value tval, and passes the array with the pid and nid field names and nodeName
 * to SpcTL.tree, storing the outcome through attr. checkAttr rejects configurations that are
 * missing source, nid, pid or nodeName.
 */
package tech.ixnolio.mcore.handle.fn;

import tech.ixnolio.IContext;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.util.SpcTL;
import tech.ixnolio.util.TL;

@Eatc(name = "TREE", title = "树处理")
public class FnTree extends PFnEx {

    @Eat(name = "source", title = "数据源", type = "str32", require = true, tip = "需要转换树的数据源", sort = 2, option = false)
    private String source;

    @Eat(name = "nid", title = "子节点", type = "str32", require = true, tip = "子节点字段", sort = 2, option = false)
    private String nid;

    @Eat(name = "pid", title = "父节点", type = "str32", require = true, tip = "父节点字段", sort = 2, option = false)
    private String pid;

    @Eat(name = "tval", title = "根节点的值", type = "str32", require = true, tip = "根节点的值，可以是固定值、常量、变量、传入参数。", sort = 2, option = false)
    private String tval;

    @Eat(name = "nodename", title = "节点名称", type = "str32", require = true, tip = "数据组装的节点名称", sort = 2, option = false)
    private String nodeName;

    public FnTree() {
    }

    public void setSource(String source) {
        this.source = source;
    }
    public void setNid(String nid) {
        this.nid = nid;
    }
    public void setPid(String pid) {
        this.pid = pid;
    }
    public void setTval(String tval) {
        this.tval = tval;
    }
    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    @Override
    protected void checkAttr() {
        if (TL.isEmpty(source, nid, pid, nodeName)) {
            throw new RuntimeException("TREE节点，source, nid, pid, nodeName属性不能为空，请按规则编写");
        }
    }
    @Override
    public void exec(IContext ctx) {
        Object tmp = ctx.attr("@" + source);
        LOG.info("old tval {}", tval);
        String tx = tval;
        if (tval == null) throw new RuntimeException("tval can't empty.");
        // A tval starting with $, :, @ or # is parsed against the context through PFnEx.parse, so
        // a missing para value turns it into ""; any other text, including the empty string, is
        // used as the literal root value.
        char cc = tval.isEmpty() ? 0 : tval.charAt(0);
        if (cc == '$' || cc == ':' || cc == '@' || cc == '#') {
            tx = parse(ctx, tval);
            LOG.info("cvt {} to {}", tval, tx);
        }
        // Anything other than a JSONArray, including a missing attribute, is only logged and no
        // tree is stored.
        if (tmp instanceof JSONArray) {
            attr(ctx, SpcTL.tree((JSONArray) tmp, pid, nid, tx, nodeName));
        } else {
            LOG.info("未找到主结果集{}", source);
        }
    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.TREE;
    }
}
