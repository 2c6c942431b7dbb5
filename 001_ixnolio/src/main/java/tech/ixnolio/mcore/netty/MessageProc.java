/*
 * Handles each complete HTTP request inside the decoder and never adds anything to out. OPTIONS
 * requests get an empty 200 reply, with CORS headers when enabled, and the connection is closed.
 * GET and POST requests, and PUT or DELETE outside core module paths, go to handle. Core module
 * paths run a Conf-loaded Mod after the interceptor and session permission checks. Any other URI
 * runs the IceInst that IceParse finds for it, after body parsing, and every outcome ends in
 * ctx.end(), an error reply, or an early return for async handlers.
 */
package tech.ixnolio.mcore.netty;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tech.ixnolio.IContext;
import tech.ixnolio.ist.IceInst;
import tech.ixnolio.ist.IceParse;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.Const;
import tech.ixnolio.mcore.WIntercept;
import tech.ixnolio.mcore.handle.McPack;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.PMo;
import tech.ixnolio.para.PError;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

public class MessageProc extends MessageToMessageDecoder<FullHttpRequest>
{
  protected static final Logger LOG = LogManager.getLogger();
  /**
   * These three values are read from Conf once, when the handler is constructed.
   */
  private final WIntercept intercept = Conf.getIntercept();
  /**
   * The flag is true only when SUPPORT_CORS equals "true" ignoring case; any other value,
   * including null, leaves it false.
   */
  private final boolean cors = "true".equalsIgnoreCase(Conf.getConstStr(Const.SUPPORT_CORS));
  private final String unlogin_page = Conf.getConstStr(Const.LOGIN_REDIRECT);

  @Override
  protected void decode(ChannelHandlerContext hctx, FullHttpRequest req, List<Object> out) throws Exception
  {
    // Only an exact match returns here, so "/ws?x=1" falls through to normal dispatch.
    if("/ws".equals(req.uri()))
      return;
    
    String methodName = req.method().name();
    // The preflight reply is sent before a NettyContext is built, so no session or path parsing
    // happens for OPTIONS.
    if("OPTIONS".equals(methodName))
    {
      send(hctx, cors, 200);
      return;
    }
    
    NettyContext ctx = new NettyContext(hctx, req);
    
    // The current thread is renamed to the session id, "-", and TL.scod(). The name stays until
    // the next request on that thread renames it.
    Thread.currentThread().setName(ctx.sessionId + "-" + TL.scod());
    LOG.debug("{} {}", methodName, req.uri());
    // Methods outside these four, such as PATCH, get a 405 reply.
    switch(methodName)
    {
      case "DELETE":
      case "PUT":
        // core module paths reject PUT/DELETE; other paths fall through to the normal handling
        if(McPack.contain(ctx.path))
        {
          ctx.error(405, "No Support");
          return;
        }
      case "GET":
      case "POST":
        handle(ctx);
        break;
      default:
        ctx.error(405, "No Support");
    }
  }
  
  private void handle(NettyContext ctx)
  {
    // When enabled, these CORS headers go on every response produced through the context and match
    // those set in send().
    if(cors)
    {
      ctx.header("access-control-allow-headers", "x-requested-with,content-type,authorization");
      ctx.header("access-control-allow-methods", "POST,GET,PUT,DELETE");
      ctx.header("access-control-allow-origin", "*");
    }
    try
    {
      if(McPack.contain(ctx.path))
        doCoreCtxProc(ctx);
      else
      {
        IceInst rx = IceParse.get(ctx.uri);
        // A failed lookup sends a 404, and a false result from intercept.before skips the handler.
        // In both cases control still reaches ctx.end().
        if(rx == null)
          ctx.error(404, "Not Found");
        else if(intercept.before(ctx))
        {
          // File preprocessing runs before the body is parsed. The body is parsed only when the
          // instance declares a body type and is otherwise left as is.
          if(rx.haveFile())
            ctx.preProcFile(rx.getIstFile());
          if(rx.bodyType() != null)
          {
            switch(rx.bodyType())
            {
              case JSON:
                ctx.parseJSONBody();
                break;
              case form:
                ctx.parseFormBody();
                break;
            }
          }
          rx.exec(ctx);
          // An async instance returns without ctx.end(), which leaves the context open.
          if(rx.isAsyn())
            return;
        }
      }
      ctx.end();
    }
    catch(InvocationTargetException e)
    {
      // A PError thrown by the reflected handler becomes an error reply with its own code and
      // message. Any other target exception becomes a 500 that carries the wrapper's message.
      if(e.getTargetException() instanceof PError)
      {
        PError ex = (PError) e.getTargetException();
        ctx.error(ex.code, ex.message);
      }
      else
      {
        e.printStackTrace();
        ctx.error(500, "服务器内部处理异常E「" + e.getMessage() + "」");
      }
    }
    catch(Exception e)
    {
      LOG.info("处理请求业务异常", e);
      ctx.error(500, "服务器内部处理异常「" + e.getMessage() + "」");
    }
  }  
  
  private void doCoreCtxProc(NettyContext ctx)
  {
    // A null module from the URI lookup gives a 404, and the interceptor is then not consulted.
    Mod mod = Conf.loadMod(ctx.loadModUri(3));
    if(mod == null)
    {
      ctx.error(404, "访问业务暂不支持");
      return;
    }
    if(intercept.before(ctx))
    {
      // Only a PMo with a non-empty code is checked. The session must hold sysUsrFuncs and that
      // set must contain the code; for example, code "ord.view" passes with {"ord.view"}. With no
      // set, PAGE modules redirect when a login page is configured, otherwise error 103 with
      // loginUri is sent; a set without the code gives 104.
      if(mod instanceof PMo)
      {
        String code = ((PMo) mod).getCode();
        if(TL.isNotEmpty(code))
        {
          Set<String> funs = (Set<String>) ctx.attr("sysUsrFuncs", IContext.Scope.Session);
          if(funs == null)
          {
            if(unlogin_page != null && mod.getInstType() == Mod.Type.PAGE)
              ctx.redirect(unlogin_page);
            else
              ctx.error(103, "本部分功能仅对登录授权用户开放，请登录后再试。", new JSONObject().fluentPut("loginUri", unlogin_page));
            return;
          }
          if(!funs.contains(code))
          {
            ctx.error(104, "本部分功能仅对登录授权用户开放，您暂时无权访问。");
            return;
          }
        }
      }
      mod.exec(ctx);
    }
    else
      LOG.info("intercept fails.");
    // intercept.end runs after exec or a failed before check, but not after the 404 or the
    // access-denied returns above.
    intercept.end(ctx);
  }  
  
  /**
   * Builds an empty-bodied response with the given status and closes the channel once the write
   * completes. Any exception is logged only.
   */
  private static void send(ChannelHandlerContext ctx, boolean cors, int code)
  {
    try
    {
      FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(code));
      HttpHeaders header = response.headers();
      if(cors)
      {
        header.set("access-control-allow-headers", "x-requested-with,content-type,authorization");
        header.set("access-control-allow-methods", "POST,GET,PUT,DELETE");
        header.set("access-control-allow-origin", "*");
      }
      ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
    catch(Exception e)
    {
      LOG.info("处理数据返回出现异常", e);
    }
  }
}
