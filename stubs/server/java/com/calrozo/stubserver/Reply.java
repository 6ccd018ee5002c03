// One HTTP answer of the stub server: status, content type and body.
package com.calrozo.stubserver;

import java.nio.charset.StandardCharsets;

/**
 * json bodies are UTF-8 text from Json.write; error keeps status 200, while notFound sends 404.
 */
final class Reply {

    final int code;
    final String contentType;
    final byte[] body;

    Reply(int code, String contentType, byte[] body) {
        this.code = code;
        this.contentType = contentType;
        this.body = body;
    }

    static Reply json(Object value) {
        return json(200, value);
    }

    static Reply json(int code, Object value) {
        return new Reply(code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static Reply text(int code, String contentType, String text) {
        return new Reply(code, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The app's error form, always with HTTP 200 so the app reads the body. */
    static Reply error(String code, String message, String details) {
        return json(Json.map("error", Json.map("code", code, "message", message, "details", details)));
    }

    static Reply notFound(String what) {
        return json(404, Json.map("error", Json.map("code", "404", "message", "not found", "details", what)));
    }
}
