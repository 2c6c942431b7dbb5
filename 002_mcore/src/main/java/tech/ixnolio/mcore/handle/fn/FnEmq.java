/*
 * Publishes a message to a topic as a flow node. The cmmd template is expanded against the context
 * and sent through ctx.notice to the uri topic, either as a parsed JSON object or as plain text.
 * The attribute is then set to "ok".
 */
package tech.ixnolio.mcore.handle.fn;

import tech.ixnolio.IContext;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.util.TL;

/**
 * EMQ通知节点类型
 */
@Eatc(name = "EMQ", title = "EMQ数据操作")
public class FnEmq extends PFn {

    @Eat(name = "uri", title = "相对路径", type = "str64", require = true, tip = "EMQ发送主题，与cmmd配合使用，cmmd值发送消息内容", sort = 3, option = false)
    private String uri;

    @Eat(name = "cmmd", title = "指令集", type = "str64", tip = "发送消息内容", sort = 3, option = false)
    private String cmmd;

    enum CmdType {
        JSON, STR
    }

    @Eat(name = "cmdType", title = "指令类型", type = "check",
            vals = "JSON:JSON格式,STR:字符串格式", tip = "默认为JSON格式", sort = 3, option = false)
    private CmdType cmdType = CmdType.JSON;

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setCmmd(String cmmd) {
        this.cmmd = cmmd;
    }

    /**
     * Only "str", in any letter case, switches to STR. Any other value leaves the current type,
     * which is JSON by default.
     */
    public void setCmdType(String cmdType) {
        if ("str".equalsIgnoreCase(cmdType)) {
            this.cmdType = CmdType.STR;
        }
    }

    @Override
    protected void checkAttr() {
        if (TL.isEmpty(uri, cmmd)) {
            throw new RuntimeException(getInstType().name() + "节点，uri和cmmd属性不能为空,节点号：" + this._id);
        }
    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.EMQ;
    }

    @Override
    public void exec(IContext ctx) {
        super.exec(ctx);

        String _cmd = parse(ctx, cmmd);
        switch (cmdType) {
            case JSON:
                // In JSON mode the expanded text goes through JSON.parseObject before it is sent;
                // STR sends the text unchanged.
                ctx.notice(uri, JSON.parseObject(_cmd));
                break;
            case STR:
                ctx.notice(uri, _cmd);
                break;
            default:
                break;
        }
        // This line is reached only after notice returns without throwing.
        attr(ctx, "ok");
    }
}
