/*
 * Publishes a message to the configured broker by POSTing selected context values as a JSON object
 * to the broker address joined with the node's relative uri, then stores the reply in the context
 * under this node's attribute. Each name in para is looked up in the request parameters first,
 * then in attributes with the prefixes "@", "$" and "#". A successful reply is parsed as JSON and,
 * when split is on, its "data" member becomes a RecordSet. A failed call or an IOException stores
 * an error object with errcode and errinfo instead.
 */
package tech.ixnolio.mcore.handle.fn;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tech.ixnolio.IContext;
import tech.ixnolio.bcore.mo.Record;
import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.Mod;
import tech.ixnolio.mcore.handle.ext.Eat;
import tech.ixnolio.mcore.handle.ext.Eatc;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;
import tech.ixnolio.util.TL;

/**
 * <h3>ActiveMQ发送处理器</h3>
 * <p>
 * 将上下文参数以JSON形式提交到配置的broker地址加相对路径uri。
 */
@Eatc(name = "AMQ", title = "ActiveMQ处理器", tip = "发布AMQ消息")
public class FnAmq extends PFn {

    @Eat(name = "uri", title = "相对路径", type = "str32", require = true, tip = "AMQ发送主题，与cmmd配合使用，cmmd值发送消息内容", sort = 3, option = false)
    private String uri;

    @Eat(name = "split", title = "是否做数据转换", type = "check", dval = "false", vals = "false:否,true:是", tip = "返回值是否做数据转换，默认值为「否」", sort = 3, option = false)
    private Boolean split = false;

    /**
     * A single leading "/" is dropped because exec appends uri directly to the broker string, so
     * "/orders/new" is stored as "orders/new"; only one slash is removed, so "//x" becomes "/x".
     */
    public void setUri(String uri) {
        if (uri.startsWith("/")) {
            this.uri = uri.substring(1);
        } else {
            this.uri = uri;
        }
    }

    public void setSplit(Boolean split) {
        this.split = split;
    }

    @Override
    protected void checkAttr() {
        // Runs during node setup, so a node without a uri fails then with its type and node id in
        // the message rather than later in exec.
        if (TL.isEmpty(uri)) {
            throw new RuntimeException(getInstType().name() + "节点，uri属性不能为空,节点号：" + this._id);
        }
    }

    @Override
    public Mod.Type getInstType() {
        return Mod.Type.AMQ;
    }

    // HTTP客户端
    static final OkHttpClient CLI = new OkHttpClient();

    @Override
    public void exec(IContext ctx) {
        super.exec(ctx);
        final String broker = Conf.getBroker();
        // With no broker configured, exec returns without sending or setting any attribute.
        if (TL.isEmpty(broker)) {
            LOG.warn("SDB未初始化，请检查相关配置信息!");
            return;
        }
        // 上下文参数拼装
        JSONObject _req_para = new JSONObject();
        Object tmp;
        if (this.para != null) {
            // The first non-null value in the order para, "@", "$", "#" wins. A key found nowhere
            // is still put with a null value, so the receiver sees every configured name.
            for (String _key : this.para) {
                tmp = ctx.para(_key);
                if (tmp == null) {
                    tmp = ctx.attr("@" + _key);
                }
                if (tmp == null) {
                    tmp = ctx.attr("$" + _key);
                }
                if (tmp == null) {
                    tmp = ctx.attr("#" + _key);
                }
                _req_para.fluentPut(_key, tmp);
            }
        }
        // 数据提交与返回
        try (final Response rst = CLI.newCall(new Request.Builder().url(broker + uri)
                    .post(RequestBody.create(MediaType.parse("application/json"), _req_para.toJSONString()))
                    .build()
            ).execute()) {
            // Only a 2xx status with a body is parsed; any other status is stored as errcode with
            // that HTTP status code.
            if (rst.isSuccessful() && rst.body() != null) {
                // 判断是否需要进行数据分析，如果是对象，同时preivate Boolean split为true则按照系统对象进行转换
                String rv = rst.body().string();
                Object obj = JSON.parse(rv);
                if (obj instanceof JSONObject) {
                    JSONObject _tmp = (JSONObject) obj;
                    // Without split, the parsed object is stored unchanged; arrays and scalars at
                    // the top level are also stored unchanged whatever split is.
                    if (this.split) {
                        obj = _tmp.get("data");
                        // A reply with no "data" member is itself treated as one row.
                        if (obj == null) {
                            // 如果数据为空，则当作一行数据插入记录集
                            attr(ctx, new RecordSet(1L, 1, 10).fluentAdd(new Record(_tmp)));
                        } else if (obj instanceof JSONObject) {
                            // 如果数据是对象不是数组，则当作一行数据插入记录集
                            attr(ctx, new RecordSet(1L, 1, 10).fluentAdd(new Record((Map) obj)));
                        } else if (obj instanceof JSONArray) {
                            // 如果数据是数组，分析数据添加到记录集
                            JSONArray _tmpa = _tmp.getJSONArray("data");
                            // The RecordSet is sized to the array length. For {"data":[{"a":1},2]}
                            // the set holds a Record built from {"a":1} and the raw value 2,
                            // because only Map elements are wrapped.
                            int size = _tmpa.size();
                            RecordSet rs = new RecordSet(size, 1, size);
                            _tmpa.stream().forEach(t -> {
                                if (t instanceof Map) {
                                    rs.add(new Record((Map) t));
                                } else {
                                    rs.add(t);
                                }
                            });
                            attr(ctx, rs);
                        } else {
                            // 属性直接赋值
                            attr(ctx, obj);
                        }
                    } else {
                        // 属性直接赋值
                        attr(ctx, obj);
                    }
                } else {
                    // 属性直接赋值
                    attr(ctx, obj);
                }
            } else {
                attr(ctx, new JSONObject()
                        .fluentPut("errcode", rst.code())
                        .fluentPut("errinfo", "call service fails!")
                );
            }
        } catch (IOException ex) {
            // A network or read failure is reported as errcode 500 with the exception message.
            attr(ctx, new JSONObject()
                    .fluentPut("errcode", 500)
                    .fluentPut("errinfo", ex.getMessage())
            );
        }
    }
}
