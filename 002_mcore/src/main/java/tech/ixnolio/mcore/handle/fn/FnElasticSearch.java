/*
 * Runs an ElasticSearch request as a flow node and stores the JSON reply as this node's attribute.
 * Setters fill the URI, body and key at configuration time, and setUri puts the es.host constant
 * in front of the URI. checkAttr rejects a missing host. At exec time the URI and body templates
 * go through the parent parse and then through the para placeholders. Placeholder values are
 * percent-encoded in the URI and JSON-escaped in the body. With no body the request is a GET;
 * otherwise it is a POST.
 */
package tech.ixnolio.mcore.handle.fn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import tech.ixnolio.IContext;
import tech.ixnolio.http.QBody;
import tech.ixnolio.http.QHttp;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

/**
 * <pre>
 * ElasticSearch数据操作
 */
@Eatc(name = "ES", title = "ElasticSearch数据操作")
public class FnElasticSearch extends PFn {

    final String ES_HOST = Conf.getConstStr("es.host");
    /**
     * One HTTP client is shared by every instance of this node.
     */
    static final QHttp QHTTP = new QHttp();

    @Eat(name = "uri", title = "相对路径", type = "str64", sort = 3, require = true, tip = "ElasticSearch操作的URI地址")
    private String url;

    @Eat(name = "vkey", title = "虚拟键", type = "str32", sort = 3, tip = "")
    private String vkey;

    @Eat(name = "body", title = "请求体", type = "text", sort = 3, tip = "ElasticSearch查询的条件")
    private String body;

    @Override
    public void exec(IContext ctx) {
        super.exec(ctx);

        // uri=true percent-encodes the placeholder values, so a value such as a b lands in the
        // path as a%20b.
        String _url = parse(ctx, url, "", true);
        JSONObject rs;
        if (TL.isEmpty(body)) {
            rs = QHTTP.getJSON(_url);
        } else {
            String _body = parse(ctx, body);
            LOG.debug("{} cv to {}", body, _body);
            try {
                // Parsing and then re-serializing checks that the expanded body is a valid JSON
                // object. Any failure is rethrown with the expanded text, so the message shows
                // what the placeholders produced.
                JSONObject jsonBody = JSON.parseObject(_body);
                rs = QHTTP.postJSON(_url, QBody.str(QBody.TEXT_JSON, jsonBody.toJSONString()));
            } catch (Exception e) {
                throw new RuntimeException("JSON解析失败=>" + _body, e);
            }
        }
        // With no vkey the whole reply is stored; otherwise only what getEx returns for vkey is
        // stored.
        if (TL.isEmpty(vkey)) {
            ctx.attr(getAttrId(), rs);
        } else {
            ctx.attr(getAttrId(), rs.getEx(vkey));
        }
    }

    @Override
    public void setPara(String para) {
        if (TL.isEmpty(para)) {
            return;
        }
        // Hands the raw para string to procArray with ':' as the delimiter. An empty input leaves
        // para unchanged.
        this.para = procArray(para, ":");
    }

    @Override
    protected String parse(IContext ctx, String tpl) {
        return parse(ctx, tpl, "");
    }

    protected String parse(IContext ctx, String tpl, String npl) {
        return parse(ctx, tpl, npl, false);
    }

    /**
     * An empty template gives an empty string. Each para entry is a placeholder; its first
     * character is dropped to get the context parameter name. Every occurrence of the whole entry
     * in the template is then replaced by that parameter's value.
     */
    private String parse(IContext ctx, String tpl, String npl, boolean uri) {
        if (TL.isEmpty(tpl)) {
            return "";
        }
        // must run parent parse first
        tpl = super.parse(ctx, tpl);
        // check para exist
        if (para == null || para.length == 0) {
            return tpl;
        }
        // run parse all params
        for (int i = para.length - 1; i > -1; i--) {
            String tmp = ctx.para(para[i].substring(1));
            tpl = tpl.replace(para[i], uri ? encodeUri(tmp) : parseVal(tmp));
        }

        return tpl;
    }

    private String parseVal(Object obj) {
        String vl = "";
        if (obj == null) {
            return vl;
        }
        if (obj instanceof String) {
            vl = (String) obj;
        } else {
            vl = String.valueOf(obj);
        }
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. For example, the text a"b becomes a\"b, which fits inside a JSON
        // string literal.
        vl = vl.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("\t", "\\t");
        return vl;
    }

    private String encodeUri(String val) {
        if (val == null) {
            return "";
        }
        try {
            // URLEncoder writes spaces as '+', so they are turned into %20. A literal '+' in the
            // value was already encoded as %2B and is not affected.
            return URLEncoder.encode(val, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The field initializer sets ES_HOST before any setter runs, so the stored url is the host
     * followed by the relative path.
     */
    public void setUri(String uri) {
        this.url = ES_HOST + uri;
    }

    public void setVkey(String vkey) {
        this.vkey = vkey;
    }

    /**
     * Tabs and newlines become spaces before any placeholder is substituted.
     */
    public void setBody(String body) {
        this.body = body.replaceAll("\t|\n", " ");
    }

    @Override
    protected void checkAttr() {
        if (TL.isEmpty(ES_HOST)) {
            throw new RuntimeException("es.host未配置或开启，请开启此常量。");
        }
    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.ES;
    }
}
