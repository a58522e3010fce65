/*
 * Stand-in for the app's backend server: POST {v1}/contactgroup/create/ {"user_id", "group_name"}.
 * Makes the group, owned by that known user, and answers 201 {"id", "created_at", "updated_at"}.
 */
package standin.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

class CreateGroupEndpoint extends GroupEndpoint {

    CreateGroupEndpoint(Store store) {
        super(store);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        JsonObject body = post(exchange);
        if (body == null) {
            return;
        }
        String name = body.has("group_name") ? body.get("group_name").getAsString() : null;
        if (isEmpty(name)) {
            refuse(exchange, 400, "invalid_request", "A group needs a name.");
            return;
        }
        long ownerId = body.get("user_id").getAsLong();
        if (store.userById(ownerId) == null) {
            refuse(exchange, 400, "unknown_user", "No user " + ownerId + ".");
            return;
        }
        Store.ContactGroup group = store.addGroup(ownerId, name.trim());
        Map<String, Object> created = new LinkedHashMap<String, Object>();
        created.put("id", group.id);
        created.put("created_at", group.createdAt);
        created.put("updated_at", group.updatedAt);
        send(exchange, 201, created);
    }
}
