/*
 * Stand-in for the app's backend server: the photos. POST {root}/profile/photo/push/ (multipart,
 * part "file") keeps the user's photo and answers its source_id (the user id), mugshot_url and
 * image_url, where GET {root}/profile/photo/pull/?user_id=.. serves it. POST
 * {root}/multimedia/upload/contact/photo/ (multipart: source_id of a contact_photo row the user
 * pushed, resource_id, local_id, deleted, file) keeps that row's picture and answers its "file"
 * url, GET {root}/multimedia/download/contact/photo/?source_id=.. serves it.
 */
package standin.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class PhotoEndpoint extends SyncEndpoint {

    enum Kind {PROFILE_PUSH, PROFILE_PULL, CONTACT_UPLOAD, CONTACT_DOWNLOAD}

    private final Kind kind;

    PhotoEndpoint(Store store, Kind kind) {
        super(store);
        this.kind = kind;
    }

    static String profilePhotoUrl(HttpExchange exchange, Store.User user) {
        return root(exchange) + "/profile/photo/pull/?user_id=" + user.id;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        Store.User user = signedIn(exchange);
        if (user == null) {
            return;
        }
        Map<String, String> query = query(exchange);
        if (kind == Kind.PROFILE_PULL || kind == Kind.CONTACT_DOWNLOAD) {
            byte[] picture = null;
            try {
                Store.User owner = kind == Kind.PROFILE_PULL ? store.userById(Long.parseLong(query.get("user_id"))) : null;
                Store.Row row = kind == Kind.CONTACT_DOWNLOAD ? store.rowBySourceId(Long.parseLong(query.get("source_id"))) : null;
                picture = owner != null ? owner.photo : row != null ? row.file : null;
            } catch (NumberFormatException e) {
                // no such photo
            }
            if (picture == null) {
                refuse(exchange, 404, "not_found", "No such photo.");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, picture.length);
            exchange.getResponseBody().write(picture);
            return;
        }
        Map<String, String> parts = multipart(exchange);
        if (parts.get("file") == null) {
            refuse(exchange, 400, "invalid_request", "A file is needed.");
            return;
        }
        JsonObject body = new JsonObject();
        if (kind == Kind.PROFILE_PUSH) {
            user.photo = parts.get("file").getBytes("ISO-8859-1");
            body.addProperty("source_id", user.id);
            body.addProperty("mugshot_url", profilePhotoUrl(exchange, user));
            body.addProperty("image_url", profilePhotoUrl(exchange, user));
            send(exchange, 200, body);
            return;
        }
        Store.Row row = null;
        try {
            row = store.rowBySourceId(Long.parseLong(String.valueOf(parts.get("source_id"))));
        } catch (NumberFormatException e) {
            // no such photo
        }
        if (row == null || row.owner != user || !row.model.equals("contact_photo")) {
            refuse(exchange, 404, "not_found", "No photo " + parts.get("source_id") + " of this user.");
            return;
        }
        synchronized (store) {
            row.file = parts.get("file").getBytes("ISO-8859-1");
            row.url = root(exchange) + "/multimedia/download/contact/photo/?source_id=" + row.sourceId;
            row.attributes.addProperty("server_url", row.url);
        }
        body.addProperty("source_id", row.sourceId);
        body.addProperty("resource_id", parts.get("resource_id"));
        body.addProperty("local_id", parts.get("local_id"));
        body.addProperty("deleted", false);
        body.addProperty("type", "image");
        body.addProperty("file", row.url);
        send(exchange, 200, body);
    }

    /** The parts of a multipart/form-data body by name, their bytes as ISO-8859-1 text. */
    private static Map<String, String> multipart(HttpExchange exchange) throws IOException {
        Map<String, String> parts = new HashMap<String, String>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        String body = new String(bytes(exchange), "ISO-8859-1");
        if (at < 0) {
            return parts;
        }
        for (String part : body.split("--" + type.substring(at + 9).replace("\"", "").trim())) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headersEnd > 0 && name > 0 && name < headersEnd && part.endsWith("\r\n")) {
                parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(headersEnd + 4, part.length() - 2));
            }
        }
        return parts;
    }
}
