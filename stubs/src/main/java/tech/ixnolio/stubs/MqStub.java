package tech.ixnolio.stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;

/**
 * 代替消息中间件（swi.host，如http://127.0.0.1:9201/mq/）：POST到/mq/下任一路径的内容作为该路径的一条消息保存，
 * 应答{"err":0,"data":所发内容}；GET同一路径应答该路径收到的全部消息{"err":0,"data":[…]}。
 */
class MqStub implements HttpHandler {

    private final Map<String, JSONArray> queues = new HashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        JSONArray queue = queues.computeIfAbsent(StubServer.path(ex), k -> new JSONArray());
        if (ex.getRequestMethod().equals("POST")) {
            String text = StubServer.body(ex);
            Object msg;
            try {
                msg = JSON.parse(text);
            } catch (RuntimeException e) {
                // 不是JSON的内容按文本保存
                msg = text;
            }
            queue.add(msg);
            StubServer.send(ex, 200, new JSONObject().fluentPut("err", 0).fluentPut("data", msg));
        } else {
            StubServer.send(ex, 200, new JSONObject().fluentPut("err", 0).fluentPut("data", queue));
        }
    }
}
