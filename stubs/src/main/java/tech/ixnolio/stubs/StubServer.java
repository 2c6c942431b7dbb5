package tech.ixnolio.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;

/**
 * 外部服务的替身，监听127.0.0.1上参数给出的端口：/es代替ElasticSearch，/mq代替消息中间件，/auth代替认证服务器。
 * 请求由一个线程依次处理，各替身的数据只在内存中。
 */
public class StubServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        srv.createContext("/es", guard(new EsStub()));
        srv.createContext("/mq", guard(new MqStub()));
        srv.createContext("/auth", guard(new AuthStub()));
        srv.start();
        System.out.println("stubs on http://127.0.0.1:" + port + " /es /mq /auth");
    }

    /**
     * 处理出错（如请求体不是JSON）时应答400。
     */
    private static HttpHandler guard(HttpHandler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (RuntimeException e) {
                send(ex, 400, new JSONObject().fluentPut("error", e.toString()).fluentPut("status", 400));
            }
        };
    }

    /**
     * 去掉替身前缀后的路径，如/es/a/_search得到/a/_search。
     */
    static String path(HttpExchange ex) {
        return ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static JSONObject query(HttpExchange ex) {
        JSONObject q = new JSONObject();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(dec(p[0]), p.length > 1 ? dec(p[1]) : "");
            }
        }
        return q;
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] b = JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
