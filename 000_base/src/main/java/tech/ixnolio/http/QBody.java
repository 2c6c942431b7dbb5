/*
 * Wraps an okhttp RequestBody built from text and a media type string; the body field is
 * package-visible so QHttp.postJSON can send it.
 */
package tech.ixnolio.http;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * POST请求体。
 */
public class QBody {

    /**
     * JSON文本的媒体类型，即application/json（UTF-8）。
     */
    public static final String TEXT_JSON = "application/json; charset=utf-8";

    final RequestBody body;

    private QBody(RequestBody body) {
        this.body = body;
    }

    public static QBody str(String mediaType, String body) {
        return new QBody(RequestBody.create(body, MediaType.get(mediaType)));
    }
}
