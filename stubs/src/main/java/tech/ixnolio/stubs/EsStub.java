/*
 * Unlike Elasticsearch, a search returns every match without _score and ignores from and size;
 * term compares each whole value as text; queries other than term or match_all throw.
 */
package tech.ixnolio.stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;

/**
 * 代替ElasticSearch（es.host，如http://127.0.0.1:9201/es）：PUT或POST /{index}/_doc/{id}存文档；
 * /{index}/_search（GET，或POST带term、match_all查询或不带请求体）按hits形状应答匹配的文档。
 */
class EsStub implements HttpHandler {

    private final Map<String, Map<String, JSONObject>> indices = new HashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] seg = StubServer.path(ex).split("/");
        if (seg.length == 4 && seg[2].equals("_doc") && !ex.getRequestMethod().equals("GET")) {
            JSONObject doc = JSON.parseObject(StubServer.body(ex));
            boolean created = indices.computeIfAbsent(seg[1], k -> new LinkedHashMap<>()).put(seg[3], doc) == null;
            StubServer.send(ex, created ? 201 : 200, new JSONObject().fluentPut("_index", seg[1])
                    .fluentPut("_id", seg[3]).fluentPut("result", created ? "created" : "updated"));
        } else if (seg.length == 3 && seg[2].equals("_search")) {
            JSONObject body = JSON.parseObject(StubServer.body(ex));
            JSONObject query = body == null ? null : body.getJSONObject("query");
            JSONObject term = query == null ? null : query.getJSONObject("term");
            if (query != null && term == null && !query.containsKey("match_all")) {
                throw new IllegalArgumentException("only term and match_all queries: " + query);
            }
            JSONArray hits = new JSONArray();
            indices.getOrDefault(seg[1], Map.of()).forEach((id, src) -> {
                // term：每个字段（可为点分路径）的值与所给值的文本相同
                if (term == null || term.entrySet().stream().allMatch(
                        t -> String.valueOf(src.getEx(t.getKey())).equals(String.valueOf(t.getValue())))) {
                    hits.add(new JSONObject().fluentPut("_index", seg[1]).fluentPut("_id", id).fluentPut("_source", src));
                }
            });
            StubServer.send(ex, 200, new JSONObject().fluentPut("hits", new JSONObject()
                    .fluentPut("total", new JSONObject().fluentPut("value", hits.size())).fluentPut("hits", hits)));
        } else {
            throw new IllegalArgumentException("unsupported " + ex.getRequestMethod() + " " + StubServer.path(ex));
        }
    }
}
