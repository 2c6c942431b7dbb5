/*
 * Exposes handlers under /_sys that reload configuration, load one module from a request body,
 * echo request parameters, and serve a WebSocket test page. The reload handler is the only one
 * that reports a result: it passes one McPackEx through the selected Conf loader and returns its
 * string form. The other handlers each read the request and either call Conf directly or send a
 * fixed or echoed reply.
 */
package tech.ixnolio.exti;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import tech.ixnolio.IContext;
import tech.ixnolio.ist.annotation.Ist;
import tech.ixnolio.ist.annotation.IstService;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.McPack;
import tech.ixnolio.mcore.handle.McPackEx;
import tech.ixnolio.util.TL;

@IstService
public class ReloadCtx {

  /**
   * With no "files" parameter, conf.properties is found on the classpath, its URL is turned into a
   * filesystem path and the full configuration is reloaded. Otherwise the parameter is split on
   * commas, so "a.xml,b.xml" passes two names to Conf.loadModByFiles. A URISyntaxException from
   * toURI propagates to the caller.
   */
  @Ist(sid = "/_sys/reload")
  public void reload(IContext ctx) throws URISyntaxException
  {
    // The same McPackEx goes to whichever loader runs, and its toString() after loading becomes
    // the response body.
    McPackEx mpx = new McPackEx("");
    String files = ctx.para("files");
    if(TL.isEmpty(files))
      Conf.load(new File(Conf.class.getResource("/conf.properties").toURI()).getPath(), mpx);
    else
      Conf.loadModByFiles(files.split(","), mpx);
    ctx.send(mpx.toString().getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
  }
  
  /**
   * The raw request body is taken as module text and loaded with a fresh McPack. This handler
   * sends no response body.
   */
  @Ist(sid = "/_sys/load.xml")
  public void loadXml(IContext ctx)
  {
    String xml = ctx.body();
    Conf.loadModByStr(xml, new McPack());
  }
  
  @Ist(sid = "/_sys/hello")
  public void hello(IContext ctx)
  {
    ctx.attr("text/html;charset=UTF-8", IContext.Scope.Session);
    // The reply is "hello ==>" followed by the string form of the request parameters.
    ctx.send("hello ==>" + ctx.params());
  }
  
  @Ist(sid = "/_sys/ws")
  public void wsTest(IContext ctx)
  {
    String info = "<!DOCTYPE html>\n" +
"<html>\n" +
"    <head>\n" +
"        <meta charset=\"UTF-8\">\n" +
"        <title>Socket</title>\n" +
"        <script type=\"text/javascript\">\n" +
"            var websocket;\n" +
"            \n" +
"            //如果浏览器支持WebSocket\n" +
"            if(window.WebSocket){ " +
" var url; if(window.location.protocol==='http:')" +
"{ url='ws://'+window.location.host+'/ws';} else{ " +
"url='wss://'+window.location.host+'/ws';} alert(url)\n" +
"                websocket = new WebSocket(url);  //获得WebSocket对象\n" +
"                \n" +
"                //当有消息过来的时候触发\n" +
"                websocket.onmessage = function(event){ \n" +
"                    var respMessage = document.getElementById(\"respMessage\");\n" +
"                    respMessage.value = respMessage.value + \"\\n\" + event.data;\n" +
"                }\n" +
"                \n" +
"                //连接关闭的时候触发\n" +
"                websocket.onclose = function(event){\n" +
"                    var respMessage = document.getElementById(\"respMessage\");\n" +
"                    respMessage.value = respMessage.value + \"\\n断开连接2\";\n" +
"                }\n" +
"                \n" +
"                //连接打开的时候触发\n" +
"                websocket.onopen = function(event){\n" +
"                    var respMessage = document.getElementById(\"respMessage\");\n" +
"                    respMessage.value = \"建立连接\";\n" +
"                }\n" +
"            }else{\n" +
"                alert(\"浏览器不支持WebSocket\");\n" +
"            }\n" +
"            \n" +
"            function sendMsg(msg) { //发送消息 \n" +
"                if(window.WebSocket){\n" +
"                    if(websocket.readyState == WebSocket.OPEN) { //如果WebSocket是打开状态\n" +
"                        websocket.send(msg); //send()发送消息\n" +
"                    }\n" +
"                }else{\n" +
"                    return;\n" +
"                }\n" +
"            }\n" +
"        </script>\n" +
"    </head>\n" +
"<body>\n" +
"    <form onsubmit=\"return false\">\n" +
"        <textarea style=\"width: 300px; height: 200px;\" name=\"message\"></textarea>\n" +
"        <input type=\"button\" onclick=\"sendMsg(this.form.message.value)\" value=\"发送\"><br>\n" +
"        <h3>信息</h3>\n" +
"        <textarea style=\"width: 300px; height: 200px;\" id=\"respMessage\"></textarea>\n" +
"        <input type=\"button\" value=\"清空\" onclick=\"javascript:document.getElementById('respMessage').value = ''\">\n" +
"    </form>\n" +
"</body>\n" +
"</html>";
    // The page contains non-ASCII text, so it is encoded as UTF-8 and the charset is declared in
    // the content type to match.
    ctx.send(info.getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
  }
}
