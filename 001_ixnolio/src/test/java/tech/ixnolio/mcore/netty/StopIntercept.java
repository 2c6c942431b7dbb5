/*
 * Sets error 403 and returns false when the stop parameter equals 1; a missing or other value
 * returns true.
 */
package tech.ixnolio.mcore.netty;

import tech.ixnolio.IContext;
import tech.ixnolio.mcore.WIntercept;

/** ctx.inc拦截器：参数stop=1时拦下请求 */
public class StopIntercept extends WIntercept {
    @Override
    public boolean before(IContext ctx) {
        if ("1".equals(ctx.para("stop"))) {
            ctx.error(403, "stopped");
            return false;
        }
        return true;
    }
}
