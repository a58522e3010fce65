/*
 * Stand-in for the app's backend server: POST {v1}/share/push/ with {"recipients": [user ids],
 * "resources": [{"resource_type": "contact_contact" | "custom_list" | "tagging_tagging",
 * "resource_id": a contact's or list's source id, or a tag's name}]}. Keeps a share of each
 * resource for each recipient; an unknown recipient, or a resource that isn't the sender's, is 404.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class SharePushEndpoint extends SyncEndpoint {

    SharePushEndpoint(Store store) {
        super(store);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        Store.User user = signedIn(exchange);
        if (user == null) {
            return;
        }
        JsonObject body = jsonBody(exchange);
        List<Store.User> recipients = new ArrayList<Store.User>();
        for (JsonElement id : body.getAsJsonArray("recipients")) {
            Store.User recipient = store.userById(id.getAsLong());
            if (recipient == null) {
                refuse(exchange, 404, "unknown_user", "No user " + id + ".");
                return;
            }
            recipients.add(recipient);
        }
        for (JsonElement resource : body.getAsJsonArray("resources")) {
            String type = resource.getAsJsonObject().get("resource_type").getAsString();
            String id = resource.getAsJsonObject().get("resource_id").getAsString();
            if (!isOwn(user, type, id)) {
                refuse(exchange, 404, "unknown_resource", "No " + type + " " + id + " of this user.");
                return;
            }
        }
        for (JsonElement resource : body.getAsJsonArray("resources")) {
            for (Store.User recipient : recipients) {
                store.share(user, recipient, resource.getAsJsonObject().get("resource_type").getAsString(),
                        resource.getAsJsonObject().get("resource_id").getAsString());
            }
        }
        send(exchange, 201, new JsonObject());
    }

    private boolean isOwn(Store.User user, String type, String id) {
        if (type.equals("tagging_tagging")) {
            return !store.rows(user, type, "name", id, false).isEmpty();
        }
        try {
            Store.Row row = store.rowBySourceId(Long.parseLong(id));
            return row != null && row.owner == user && row.model.equals(type) && !row.deleted;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
