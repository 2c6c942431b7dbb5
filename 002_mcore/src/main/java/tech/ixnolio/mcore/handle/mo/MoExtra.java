/*
 * Forms the base for request nodes. exec counts each access, maps URI values to parameters and
 * copies required parameters into attributes, then hands over to the subclass's reqProc. After
 * reqProc returns, exec logs one access record with the elapsed time. _stat_ reports the counters
 * and restarts the per-period count, so it must be polled to measure access between calls.
 */
package tech.ixnolio.mcore.handle.mo;

import tech.ixnolio.DefaultContext;
import tech.ixnolio.IContext;
import tech.ixnolio.mcore.handle.PMo;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

public abstract class MoExtra extends PMo {

    @SuppressWarnings("unused")
    @Eat(name = "p2a", title = "参数转属性", type = "str32", tip = "值为需要转换的参数名称，多个参数名称用逗号分隔。注：本节点的参数名称支持别名方式，如存在需要别名的情况，用@分隔参数与别名。如：para1@attr1,para2@attr2,para3 就是指参数【para1】的值存入属性节点，名称为【attr1】，以此类推；")
    private String[] p2a;

    @SuppressWarnings("unused")
    @Eat(name = "s2p", title = "路径转参数", type = "str32", tip = "值为参数名称，多个参数名称用逗号分隔")
    private String[] s2p;

    public void setP2a(String items) {
        this.p2a = items.split(",");
    }

    public void setS2p(String items) {
        // Four fixed names come first, so configured names take URI values from the fifth one on.
        // For example, items "id" gives __, __stp, __mid, __nid, id, and the fifth URI value
        // becomes parameter id.
        this.s2p = ("__,__stp,__mid,__nid," + items).split(",");
    }

    /**
     * _acc_all_num counts all accesses since creation, while _acc_num counts them only since the
     * last _stat_ call.
     */
    private long _acc_all_num = 0;
    private long _acc_num = 0;
    private long _lst_acc_time_ = 0;

    public JSONObject _stat_() {
        JSONObject tmp = new JSONObject()
                .fluentPut("mod_pid", mod.getId())
                .fluentPut("mod_id", getId())
                .fluentPut("mod_uri", '/' + mod.getId() + '/' + getId())
                .fluentPut("mod_desc", getDesc())
                .fluentPut("acc_num", _acc_num)
                .fluentPut("acc_all_num", _acc_all_num)
                .fluentPut("lst_acc_time", _lst_acc_time_);
        // Only the per-period counter is reset, and the total keeps growing.
        _acc_num = 0;
        return tmp;
    }

    @Override
    public void exec(IContext ctx) {
        _acc_num++;
        _acc_all_num++;
        long t = System.currentTimeMillis();
        _lst_acc_time_ = t;
        //no lock access log
        JSONObject _log_info = new JSONObject()
                .fluentPut("_CT", "SW")
                .fluentPut("MI", mod.getId())
                .fluentPut("MN", mod.getDesc())
                .fluentPut("FI", getId())
                .fluentPut("FN", desc)
                .fluentPut("RP", String.valueOf(ctx.params()))
                .fluentPut("CU", ctx.user())
                .fluentPut("IP", ctx.remoteHost());

        if (s2p != null) {
            String[] cx = ctx.getUriVals();
            // Names beyond the number of URI values are ignored, and extra URI values go unused.
            for (int i = 0; i < s2p.length; i++) {
                if (i < cx.length) {
                    ((DefaultContext) ctx).addExtraPara(s2p[i], cx[i]);
                    LOG.debug("URI转参数{}={}", s2p[i], cx[i]);
                }
            }
        }

        if (p2a != null) {
            for (String paraKey : p2a) {
                String attrname = paraKey;
                // Entries split on ":" here. For example, "p1:a1" stores parameter p1 as attribute
                // a1, while "p1" stores it under p1.
                if (paraKey.contains(":")) {
                    String[] tmp = paraKey.split(":");
                    paraKey = tmp[0];
                    if (tmp.length > 1) {
                        attrname = tmp[1];
                    }
                }
                if (TL.isEmpty(ctx.para(paraKey))) {
                    // An empty parameter ends the request with code 10 before reqProc runs and
                    // before the access record is logged.
                    ctx.error(10, "参数【" + paraKey + "】不能为空。");
                    return;
                } else {
                    ctx.attr(attrname, ctx.para(paraKey));
                    // The "@" copy is the form that subclasses read, as in ctx.attr("@" + source).
                    ctx.attr("@" + attrname, ctx.para(paraKey)); //局部属性别名
                }
            }
        }

        reqProc(ctx, _log_info);
        // HS records the elapsed milliseconds from the start of exec to the end of reqProc.
        LOG.info("#BUZ{}", _log_info.fluentPut("HS", (System.currentTimeMillis() - t)));
    }

    /**
     * 按父类的默认流程执行
     *
     * @param ctx 上下文
     */
    protected void execReq(IContext ctx) {
        // This path bypasses this class's counting, URI mapping, parameter checks and access log.
        super.exec(ctx);
    }

    /**
     * Subclasses do the request's work here and may add fields to _log_info, which exec logs after
     * this returns.
     */
    public abstract void reqProc(IContext ctx, final JSONObject _log_info);
}
