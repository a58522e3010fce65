/*
 * Stand-in for the app's backend server: POST {v1}/contactgroup/add_members/ {"user_id": [ids],
 * "sender_user_id", "group_id"}, answered {"members": [{"user_id"}]} with the known users now in
 * the group, and POST {v1}/contactgroup/remove_members/ {"member_id": [ids], "sender_user_id",
 * "group_id"}, answered {"removed_member_list": [{"member_id"}]} with the members taken out.
 */
package standin.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class GroupMembersEndpoint extends GroupEndpoint {

    private final boolean add;

    GroupMembersEndpoint(Store store, boolean add) {
        super(store);
        this.add = add;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        JsonObject body = post(exchange);
        Store.ContactGroup group = body == null ? null : group(exchange, body);
        if (group == null) {
            return;
        }
        String key = add ? "user_id" : "member_id";
        List<Map<String, Long>> members = new ArrayList<Map<String, Long>>();
        for (long id : store.changeMembers(group, ids(body, key), add)) {
            members.add(Collections.singletonMap(key, id));
        }
        send(exchange, 200, Collections.singletonMap(add ? "members" : "removed_member_list", members));
    }
}
