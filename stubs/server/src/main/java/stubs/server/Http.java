// Part of the stand-in backend (see StandInServer): the request and answer helpers its routes share.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** A request as the routes see it, and the answers they give. */
final class Http {
    /**
     * Turns each request that MockWebServer records into a Request, whose body is read once when
     * it is built and whose path keeps no empty segments, so "/a//b/" gives ["a","b"]. Copies made
     * by drop share that body and see a sub-list of the segments, so a route can match what is
     * left with is, where "*" fits any one segment. Answers are MockResponse objects. JsonElement
     * bodies are written with their nulls kept, while other objects go through plain Gson, which
     * leaves null fields out. Errors carry a "Message" and, optionally, a "ModelState" for one
     * field.
     */
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final Gson GSON_NO_NULLS = new Gson();

    private Http() {
    }

    /** One request: method, path segments (empty ones dropped), query and body. */
    static final class Request {
        final RecordedRequest raw;
        final String method;
        final List<String> segments;
        final HttpUrl url;
        private final byte[] body;

        Request(RecordedRequest raw) {
            this.raw = raw;
            this.method = raw.getMethod();
            this.url = raw.getRequestUrl();
            List<String> list = new ArrayList<>();
            for (String segment : url.pathSegments()) {
                if (!segment.isEmpty()) list.add(segment);
            }
            this.segments = Collections.unmodifiableList(list);
            this.body = raw.getBody().readByteArray();
        }

        String segment(int index) {
            return index < segments.size() ? segments.get(index) : null;
        }

        int size() {
            return segments.size();
        }

        /** Whether the path is exactly these segments; "*" matches any one segment. */
        boolean is(String method, String... pattern) {
            if (!this.method.equals(method) || pattern.length != segments.size()) return false;
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(segments.get(i))) return false;
            }
            return true;
        }

        /** A copy without the first n path segments (a service's prefix). */
        Request drop(int n) {
            return new Request(this, segments.subList(Math.min(n, segments.size()), segments.size()));
        }

        private Request(Request from, List<String> segments) {
            this.raw = from.raw;
            this.method = from.method;
            this.url = from.url;
            this.body = from.body;
            this.segments = segments;
        }

        String query(String name) {
            return url.queryParameter(name);
        }

        List<String> queries(String name) {
            return url.queryParameterValues(name);
        }

        Double queryDouble(String name) {
            String value = query(name);
            if (value == null) return null;
            try {
                double d = Double.parseDouble(value);
                return Double.isNaN(d) ? null : d;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        Integer queryInt(String name) {
            String value = query(name);
            if (value == null) return null;
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        String header(String name) {
            return raw.getHeader(name);
        }

        byte[] bytes() {
            return body;
        }

        String text() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }

        /** The body as a JSON object; null when it is not one. */
        JsonObject json() {
            try {
                JsonElement element = JsonParser.parseString(text());
                return element.isJsonObject() ? element.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** The access token of "Authorization: Bearer ..."; null without one. */
        String bearer() {
            String value = header("Authorization");
            if (value == null || !value.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
            return value.substring(7).trim();
        }

        @Override
        public String toString() {
            return method + " " + url.encodedPath() + (url.encodedQuery() == null ? "" : "?" + url.encodedQuery());
        }
    }

    static MockResponse json(int code, Object body) {
        String text = body instanceof JsonElement ? GSON.toJson((JsonElement) body) : GSON_NO_NULLS.toJson(body);
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(text);
    }

    static MockResponse ok(Object body) {
        return json(200, body);
    }

    /** {"Data": [...]}. */
    static MockResponse data(List<? extends JsonElement> items) {
        JsonObject body = new JsonObject();
        com.google.gson.JsonArray array = new com.google.gson.JsonArray();
        for (JsonElement item : items) array.add(item);
        body.add("Data", array);
        return ok(body);
    }

    static MockResponse text(int code, String contentType, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", contentType).setBody(body);
    }

    static MockResponse empty(int code) {
        return new MockResponse().setResponseCode(code);
    }

    /** An error: {"Message": "...", "ModelState": {field: [message]}} (field may be null). */
    static MockResponse error(int code, String message, String field) {
        JsonObject body = new JsonObject();
        body.addProperty("Message", message);
        if (field != null) {
            JsonObject state = new JsonObject();
            state.add(field, GSON.toJsonTree(Arrays.asList(message)));
            body.add("ModelState", state);
        }
        return json(code, body);
    }

    static MockResponse error(int code, String message) {
        return error(code, message, null);
    }

    static MockResponse notFound() {
        return error(404, "Not found.");
    }

    static MockResponse unauthorized() {
        return error(401, "Authorization has been denied for this request.");
    }
}
