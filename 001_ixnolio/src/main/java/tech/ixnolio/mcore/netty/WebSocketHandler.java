/*
 * Handles each inbound text frame. It builds a NettyWebSocketContext, parses it, and routes it
 * either to a McPack module loaded from the leading path segments or to the IceInst registered for
 * the full uri, gated by the configured interceptor. Failures become error replies through the
 * context: a PError keeps its own code and message, and anything else becomes 500. An exception
 * raised in the pipeline closes the connection.
 */
package tech.ixnolio.mcore.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.lang.reflect.InvocationTargetException;

import tech.ixnolio.ist.IceInst;
import tech.ixnolio.ist.IceParse;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.WIntercept;
import tech.ixnolio.mcore.handle.McPack;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.para.PError;
import tech.ixnolio.util.TL;

public class WebSocketHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {
    /**
     * Fetched once when the handler is constructed and then used for every frame this handler
     * receives.
     */
    private final WIntercept intercept = Conf.getIntercept();

    @Override
    protected void channelRead0(ChannelHandlerContext channelCtx, TextWebSocketFrame msg) throws Exception {

        // A fresh context for each frame, so request attributes never carry over between messages.
        NettyWebSocketContext ctx = new NettyWebSocketContext(channelCtx, msg);
        try {
            // 解析请求包
            ctx.init();
            // 执行REST接口
            Thread.currentThread().setName(ctx.sessionId + "-" + TL.scod());
            // The thread was just renamed to the session id plus a random code, so thread-aware
            // log output ties this line to the session.
            MessageProc.LOG.debug("{} {}", "WS", ctx.uri);

            // McPack paths take precedence; only when McPack.contain rejects the path is the uri
            // looked up in IceParse.
            if (McPack.contain(ctx.path)) {
                // McPack模块加载。
                doCoreCtxProc(ctx);
            } else {
                IceInst inst = IceParse.get(ctx.uri);
                if (inst == null) {
                    ctx.error(404, "Not Found");
                } else if (intercept.before(ctx)) {
                    inst.exec(ctx);
                }
            }
        } catch (InvocationTargetException e) {
            // Reflective invocation wraps the real failure, so it is unwrapped to let a PError
            // from business code keep its code and message.
            Throwable target = e.getTargetException();
            if (target instanceof PError) {
                PError ex = (PError) target;
                ctx.error(ex.code, ex.message);
            } else {
                MessageProc.LOG.info("业务内部处理异常", target);
                ctx.error(500, "服务器内部处理异常E「" + e.getMessage() + "」");
            }
        } catch (PError e) {
            ctx.error(e.code, e.message);
        } catch (Exception e) {
            MessageProc.LOG.info("处理请求业务异常", e);
            ctx.error(500, "服务器内部处理异常「" + e.getMessage() + "」");
        }
    }

    /**
     * McPack模块加载。
     * @param ctx 当前WebSocket请求上下文
     */
    private void doCoreCtxProc(NettyWebSocketContext ctx) {
        // Uses at most three segments after the leading slash: "/a/b/c/d" loads the module for
        // "/a/b/c", and "/a/b" loads "/a/b".
        Mod mod = Conf.loadMod(ctx.loadModUri(3));
        if (mod == null) {
            ctx.error(404, "访问业务暂不支持");
        } else {
            mod.exec(ctx);
        }
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx,
                                Throwable cause) throws Exception {
        // Any pipeline error closes the channel without sending an error frame.
        ctx.channel().close();
    }
}
