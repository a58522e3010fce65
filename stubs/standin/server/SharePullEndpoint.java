/*
 * Stand-in for the app's backend server: GET {v1}/share/pull/ The shares with the user that it
 * hasn't pulled yet, one change set each, as they stand now: a contact ("item_type":
 * "contact_contact", the contact itself), a list (its root_resource and contacts) or a tag
 * (root_resource is its name, resource_set the sender's contacts that carry it).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

class SharePullEndpoint extends SyncEndpoint {

    SharePullEndpoint(Store store) {
        super(store);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        Store.User user = signedIn(exchange);
        if (user == null) {
            return;
        }
        JsonArray changeSets = new JsonArray();
        for (Store.Share share : store.pullShares(user)) {
            JsonObject changeSet;
            if (share.type.equals("tagging_tagging")) {
                JsonArray contacts = new JsonArray();
                for (Store.Row tag : store.rows(share.sender, "tagging_tagging", "name", share.resourceId, false)) {
                    for (Store.Row tagged : store.rows(share.sender, "tagging_resources", "tagging_id", String.valueOf(tag.localId), false)) {
                        Store.Row contact = store.row(share.sender, "contact_contact", tagged.text("resourceid"));
                        if (contact != null && !contact.deleted) {
                            contacts.add(contact(contact));
                        }
                    }
                }
                changeSet = sender(new JsonObject(), share.sender);
                changeSet.addProperty("root_resource", share.resourceId);
                changeSet.add("resource_set", contacts);
            } else {
                Store.Row row = store.rowBySourceId(Long.parseLong(share.resourceId));
                if (row.deleted) {
                    continue;
                }
                changeSet = share.type.equals("custom_list") ? sender(list(row), share.sender) : contact(row);
            }
            changeSet.addProperty("item_type", share.type);
            changeSets.add(changeSet);
        }
        JsonObject body = new JsonObject();
        body.add("change_sets", changeSets);
        send(exchange, 200, body);
    }
}
