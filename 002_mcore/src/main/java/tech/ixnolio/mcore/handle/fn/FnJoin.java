/*
 * Joins two result sets that earlier nodes stored in the context and stores the outcome as this
 * node's attribute. The master and slave results are looked up as attributes named '@' plus the
 * id, and both must be JSONArrays. Otherwise only a log line is written and nothing is stored.
 * SpcTL.join does the matching with either a single comparison key plus a delimiter or a multi-key
 * string. checkAttr requires exactly one of the two.
 */
package tech.ixnolio.mcore.handle.fn;

import tech.ixnolio.IContext;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.util.SpcTL;
import tech.ixnolio.util.TL;

/**
 * 合并比较处理程序
 */
@Eatc(name = "JOIN", title = "数据集合并-JOIN")
public class FnJoin extends PFn {

    @Eat(name = "master", title = "主源", type = "str32", require = true, tip = "主SQL的ID", sort = 2, option = false)
    private String master;

    @Eat(name = "mstKey", title = "主键", type = "str32", require = true, tip = "主SQL的主键", sort = 2, option = false)
    private String mstKey;

    @Eat(name = "slave", title = "比较源", type = "str32", require = true, tip = "从SQL的ID", sort = 2, option = false)
    private String slave;

    @Eat(name = "slvKey", title = "多个比较键", type = "str32", tip = "从SQL的多个比较键，默认以逗号分割，也可指定分割符号。若指定分割符号，则在【分隔符】中填写", sort = 2, option = false)
    private String slvKey;

    @Eat(name = "cacheKey", title = "缓存键", type = "str32", require = true, tip = "接收数据源的缓存键", sort = 2, option = false)
    private String cacheKey;

    @Eat(name = "mlvKey", title = "单个比较键", type = "str32", tip = "从SQL的单个比较键", sort = 2, option = false)
    private String mlvKey;

    /**
     * Used only on the mlvKey path. It is a comma unless another delimiter is configured.
     */
    @Eat(name = "delimiter", title = "分隔符", type = "str32", dval = ",", tip = "多个比较源用分割符合分开，默认以逗号(,)分割", sort = 2, option = false)
    private String delimiter = ",";

    @Override
    protected void checkAttr() {
        if (TL.isEmpty(master, mstKey, slave, cacheKey)) {
            throw new RuntimeException("JOIN节点，master, mstKey, slave, cacheKey属性不能为空，请按规则编写");
        }
        // && binds tighter than ||, so this rejects two cases: both mlvKey and slvKey empty, and
        // the pair accepted by TL.isNotEmpty.
        if (TL.isEmpty(mlvKey) && TL.isEmpty(slvKey) || TL.isNotEmpty(mlvKey, slvKey)) {
            throw new RuntimeException("JOIN节点，mlvKey、slvKey只能任选其一，请按规则编写");
        }
    }

    public void setMaster(String master) {
        this.master = master;
    }

    public void setMstKey(String mstKey) {
        this.mstKey = mstKey;
    }

    public void setSlave(String slave) {
        this.slave = slave;
    }

    public void setSlvKey(String slvKey) {
        this.slvKey = slvKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void setMlvKey(String mlvKey) {
        this.mlvKey = mlvKey;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    @Override
    public void exec(IContext ctx) {
        // Unlike the other nodes here, exec does not call super.exec; it only reads earlier
        // results from the context.
        Object tmp = ctx.attr("@" + master);
        if (tmp instanceof JSONArray) {
            JSONArray _master_rs = (JSONArray) tmp;
            tmp = ctx.attr("@" + slave);
            if (tmp instanceof JSONArray) {
                JSONArray _slave_rs = (JSONArray) tmp;
                // Given the checkAttr rule, an empty slvKey means mlvKey was chosen, so that
                // overload receives mlvKey and the delimiter. Otherwise slvKey is passed alone.
                if (TL.isEmpty(slvKey)) {
                    this.attr(ctx, SpcTL.join(cacheKey, _master_rs, mstKey, _slave_rs, mlvKey, delimiter));
                } else {
                    this.attr(ctx, SpcTL.join(cacheKey, _master_rs, mstKey, _slave_rs, slvKey));
                }
            } else {
                // A missing or non-array result is only logged, and this node's attribute stays
                // unset for later nodes.
                LOG.info("未找到从结果集{}", slave);
            }
        } else {
            LOG.info("未找到主结果集{}", master);
        }
    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.JOIN;
    }

}
