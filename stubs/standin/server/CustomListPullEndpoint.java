/*
 * Stand-in for the app's backend server: GET {v1}/customlist/pull/?source_id=.. The list, with
 * its contacts, for its owner or a user it was shared with; else 404.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

class CustomListPullEndpoint extends SyncEndpoint {

    CustomListPullEndpoint(Store store) {
        super(store);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        Store.User user = signedIn(exchange);
        if (user == null) {
            return;
        }
        String sourceId = query(exchange).get("source_id");
        Store.Row list = null;
        try {
            list = store.rowBySourceId(Long.parseLong(sourceId));
        } catch (NumberFormatException e) {
            // no such list
        }
        if (list == null || !list.model.equals("custom_list")
                || (list.owner != user && !store.isSharedWith("custom_list", sourceId, user))) {
            refuse(exchange, 404, "not_found", "No list " + sourceId + " for this user.");
            return;
        }
        JsonArray changeSets = new JsonArray();
        changeSets.add(list(list));
        JsonObject body = new JsonObject();
        body.add("change_sets", changeSets);
        send(exchange, 200, body);
    }
}
