/*
 * Issued tokens stay in memory for the stub's life and never expire; every path but /token answers
 * alike.
 */
package tech.ixnolio.stubs;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import tech.ixnolio.qson.JSONObject;

/**
 * 代替认证服务器（authz.properties的auth.uri，如http://127.0.0.1:9201/auth）：/auth/token发一个新token{"token":…}；
 * /auth/下其他路径在token参数是发过的token时以其余查询参数应答{"err":0,"data":{…}}，否则应答{"err":402,…}。
 */
class AuthStub implements HttpHandler {

    private final Set<String> tokens = new HashSet<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (StubServer.path(ex).equals("/token")) {
            String tk = UUID.randomUUID().toString().replace("-", "");
            tokens.add(tk);
            StubServer.send(ex, 200, new JSONObject().fluentPut("token", tk));
            return;
        }
        JSONObject q = StubServer.query(ex);
        if (tokens.contains(q.remove("token"))) {
            StubServer.send(ex, 200, new JSONObject().fluentPut("err", 0).fluentPut("data", q));
        } else {
            StubServer.send(ex, 200, new JSONObject().fluentPut("err", 402).fluentPut("info", "token无效或未给出"));
        }
    }
}
