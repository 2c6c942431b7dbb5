/*
 * Stores a set holding only f1 under sysUsrFuncs in session scope and returns true.
 */
package tech.ixnolio.mcore.netty;

import java.util.HashSet;
import java.util.List;

import tech.ixnolio.IContext;

/** CLZZ节点：给会话授予功能f1 */
public class TestLogin {
    public Object login(IContext ctx) {
        ctx.attr("sysUsrFuncs", new HashSet<>(List.of("f1")), IContext.Scope.Session);
        return true;
    }
}
