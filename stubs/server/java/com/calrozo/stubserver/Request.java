// One parsed HTTP request of the stub server: path, query, form or multipart fields and uploaded files.
package com.calrozo.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Query fields are parsed first and body fields after them into the same params map, so a body
 * field overrides a query field of the same name. A multipart body puts file parts in files and
 * plain parts in params.
 */
final class Request {

    /** An uploaded file part. */
    static final class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    final String method;
    final String path;
    final String rawQuery;
    final String baseUrl;
    final Map<String, String> params = new HashMap<>();
    final Map<String, Part> files = new HashMap<>();

    Request(HttpExchange exchange, String defaultBaseUrl) throws IOException {
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getRawPath();
        rawQuery = exchange.getRequestURI().getRawQuery();
        String host = exchange.getRequestHeaders().getFirst("Host");
        // Taking the base from the Host header makes links in replies point at the address the
        // client used, always with http.
        baseUrl = host == null || host.isEmpty() ? defaultBaseUrl : "http://" + host;
        parseForm(rawQuery);
        // the JDK server hands over chunked bodies de-chunked
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, contentType);
        } else if (body.length > 0) {
            // the app sends form bodies without a Content-Type and often with a leading "&"
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    String param(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    boolean has(String name) {
        return params.containsKey(name);
    }

    private void parseForm(String text) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            // a repeated key keeps its last value
            params.put(key, value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    private void parseMultipart(byte[] body, String contentType) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) {
                boundary = piece.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int partStart = pos + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                return; // closing delimiter
            }
            partStart = skipLineEnd(body, partStart);
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                return;
            }
            int partEnd = next;
            // the CRLF before a delimiter belongs to the delimiter
            if (partEnd >= 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n') {
                partEnd -= 2;
            }
            boolean closing = next + delimiter.length + 1 < body.length
                    && body[next + delimiter.length] == '-' && body[next + delimiter.length + 1] == '-';
            // the app writes one more CRLF before the closing delimiter
            if (closing && partEnd - partStart >= 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n') {
                partEnd -= 2;
            }
            addPart(Arrays.copyOfRange(body, partStart, Math.max(partStart, partEnd)));
            pos = next;
        }
    }

    private void addPart(byte[] part) {
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int split = indexOf(part, headerEnd, 0);
        if (split < 0) {
            return;
        }
        String headers = new String(part, 0, split, StandardCharsets.UTF_8);
        byte[] data = Arrays.copyOfRange(part, split + headerEnd.length, part.length);
        String name = null;
        String fileName = null;
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String piece : line.split(";")) {
                piece = piece.trim();
                if (piece.startsWith("name=")) {
                    name = unquote(piece.substring(5));
                } else if (piece.startsWith("filename=")) {
                    fileName = unquote(piece.substring(9));
                }
            }
        }
        if (name == null) {
            return;
        }
        if (fileName != null) {
            files.put(name, new Part(fileName, data));
        } else {
            params.put(name, new String(data, StandardCharsets.UTF_8));
        }
    }

    private static String unquote(String s) {
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    private static int skipLineEnd(byte[] data, int pos) {
        if (pos < data.length && data[pos] == '\r') {
            pos++;
        }
        if (pos < data.length && data[pos] == '\n') {
            pos++;
        }
        return pos;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
