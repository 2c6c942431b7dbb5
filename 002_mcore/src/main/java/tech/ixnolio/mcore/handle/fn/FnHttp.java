/*
 * Makes a plain GET request to the configured url as a flow node and stores the reply as its
 * attribute. The reply is stored as parsed JSON when the text parses, as raw text otherwise, and
 * as an error object when the call fails with an IOException. The url is used as given, without
 * placeholder expansion.
 */
package tech.ixnolio.mcore.handle.fn;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tech.ixnolio.IContext;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;

/**
 * HTTP信息请求类
 */
@Eatc(name = "HTTP", title = "HTTP请求")
public class FnHttp extends PFn {

    private static final OkHttpClient OKHTTP = new OkHttpClient();

    @Eat(name = "url", title = "请求URL地址", type = "str32", require = true, tip = "发送HTPP请求的URL地址。", sort = 2, option = false)
    private String url;

    private String methods;

    private static final MediaType TXT_XML_TYPE = MediaType.parse("text/xml;charset=UTF-8");
    private static final MediaType XML_TYPE = MediaType.parse("application/xml;charset=UTF-8");

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethods(String methods) {
        this.methods = methods;
    }

    @Override
    protected void checkAttr() { }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.HTTP;
    }

    @Override
    public void exec(IContext ctx) {
        super.exec(ctx);

        // Request.Builder defaults to GET, and no headers or body are added.
        Request request = new Request.Builder()
                .url(url)
                .build();
        // try-with-resources closes the response and its body after the body is read.
        try (Response rst = OKHTTP.newCall(request).execute()) {
            // 应答是JSON时解析后存入属性，否则存文本
            String rv = rst.body().string();
            Object obj;
            // Any RuntimeException from parsing, such as for a plain-text reply, falls back to
            // storing the string.
            try {
                obj = JSON.parse(rv);
            } catch (RuntimeException e) {
                obj = rv;
            }
            attr(ctx, obj);
        } catch (IOException ex) {
            // A network failure does not stop the flow; the node stores {errcode:500,
            // errinfo:<message>} instead.
            attr(ctx, new JSONObject().fluentPut("errcode", 500).fluentPut("errinfo", ex.getMessage()));
        }
    }
}
