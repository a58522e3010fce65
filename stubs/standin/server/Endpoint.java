/*
 * Stand-in for the app's backend server: the base of its endpoints, with the reading of requests
 * (query, form and JSON bodies), the writing of JSON answers, and the checks of the app's client
 * credentials and access tokens.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.pelroza.settings.authentication.AuthenticationSettings;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

abstract class Endpoint {

    static final Gson GSON = new Gson();

    /** The one client the server knows: the app. */
    static final String CLIENT_ID = AuthenticationSettings.ServerApiDirectory.CLIENT_ID;
    static final String CLIENT_SECRET = AuthenticationSettings.ServerApiDirectory.CLIENT_SECRET;

    final Store store;

    Endpoint(Store store) {
        this.store = store;
    }

    abstract void handle(HttpExchange exchange) throws IOException;

    static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    static boolean isClient(Map<String, String> params) {
        return CLIENT_ID.equals(params.get("client_id")) && CLIENT_SECRET.equals(params.get("client_secret"));
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        return decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
    }

    /** A form-encoded body; a name sent without a value reads as "". */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        return decode(body(exchange), "ISO-8859-1");
    }

    /** A JSON object body of plain values. */
    static Map<String, String> json(HttpExchange exchange) throws IOException {
        Map<String, String> params = GSON.fromJson(body(exchange), new TypeToken<Map<String, String>>() {
        }.getType());
        return params == null ? new HashMap<String, String>() : params;
    }

    /**
     * The body in the charset its Content-Type names, else ISO-8859-1, HttpClient's default.
     */
    static String body(HttpExchange exchange) throws IOException {
        String charset = "ISO-8859-1";
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.toLowerCase(Locale.ROOT).indexOf("charset=");
        if (at >= 0) {
            charset = contentType.substring(at + 8).split(";")[0].trim().replace("\"", "");
        }
        return new String(bytes(exchange), charset);
    }

    static byte[] bytes(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** A JSON object body, which the app sends in UTF-8. */
    static JsonObject jsonBody(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(bytes(exchange), "UTF-8")).getAsJsonObject();
    }

    private static Map<String, String> decode(String encoded, String charset) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int at = pair.indexOf('=');
                if (pair.length() > 0) {
                    params.put(URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), charset),
                            at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), charset));
                }
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** The error body the app reads: {"code": ..., "message": ...}. */
    static void refuse(HttpExchange exchange, int status, String code, String message) throws IOException {
        Map<String, String> body = new LinkedHashMap<String, String>();
        body.put("code", code);
        body.put("message", message);
        send(exchange, status, body);
    }

    static Map<String, Object> tokenBody(Store.Token token) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("access_token", token.accessToken);
        body.put("refresh_token", token.refreshToken);
        body.put("token_type", "Bearer");
        body.put("scope", token.scope);
        body.put("expires_in", Store.ACCESS_TOKEN_SECONDS);
        return body;
    }

    /**
     * The user whose valid access token the request carries the way the app's sync calls send
     * it: the header "AUTHORIZATION: OAUTH <token>" or the query's oauth_consumer_key (or
     * access_token, auth_token); null when it carries none.
     */
    Store.User authenticatedUser(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("AUTHORIZATION");
        if (header != null && header.regionMatches(true, 0, "OAUTH ", 0, 6)) {
            Store.User user = store.userOfAccessToken(header.substring(6).trim());
            if (user != null) {
                return user;
            }
        }
        Map<String, String> query = query(exchange);
        for (String key : new String[]{"oauth_consumer_key", "access_token", "auth_token"}) {
            Store.User user = store.userOfAccessToken(query.get(key));
            if (user != null) {
                return user;
            }
        }
        return null;
    }

    /** The user the request's token names; else null, after answering 401. */
    Store.User signedIn(HttpExchange exchange) throws IOException {
        Store.User user = authenticatedUser(exchange);
        if (user == null) {
            refuse(exchange, 401, "invalid_token", "A valid access token is needed.");
        }
        return user;
    }
}
