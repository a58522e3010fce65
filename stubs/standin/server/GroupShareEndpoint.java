/*
 * Stand-in for the app's backend server: POST {v1}/contactgroup/share_contacts/ {"sender_user_id",
 * "group_id", "contact_id": [contact server ids]} and POST {v1}/contactgroup/share_lists/
 * {"sender_user_id", "group_id", "list_id": [list server ids]}. Records them in the group's log
 * (group_details' shared_contacts and shared_lists) and answers with the group's details.
 */
package standin.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

class GroupShareEndpoint extends GroupEndpoint {

    private final boolean lists;

    GroupShareEndpoint(Store store, boolean lists) {
        super(store);
        this.lists = lists;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        JsonObject body = post(exchange);
        Store.ContactGroup group = body == null ? null : group(exchange, body);
        if (group == null) {
            return;
        }
        store.share(group, lists ? group.sharedLists : group.sharedContacts, body.get("sender_user_id").getAsLong(),
                ids(body, lists ? "list_id" : "contact_id"));
        send(exchange, 200, details(group));
    }
}
