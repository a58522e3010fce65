/*
 * Stand-in for the app's backend server: the base of the contact group endpoints
 * ({v1}/contactgroup/...), which the app's RequestResponse calls. Their requests name the users
 * by id, as the app sends them: the GETs carry no token, the POSTs carry one and a JSON body.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

abstract class GroupEndpoint extends Endpoint {

    GroupEndpoint(Store store) {
        super(store);
    }

    /** A POST's JSON body, once its token is checked; null after refusing it. */
    JsonObject post(HttpExchange exchange) throws IOException {
        return signedIn(exchange) == null ? null : jsonBody(exchange);
    }

    /** The group the body's group_id names; null after refusing an unknown one. */
    Store.ContactGroup group(HttpExchange exchange, JsonObject body) throws IOException {
        Store.ContactGroup group = store.group(body.get("group_id").getAsLong());
        if (group == null) {
            refuse(exchange, 404, "unknown_group", "No group " + body.get("group_id") + ".");
        }
        return group;
    }

    static List<Long> ids(JsonObject body, String key) {
        List<Long> ids = new ArrayList<Long>();
        JsonElement value = body.get(key);
        for (JsonElement id : value == null ? new JsonArray() : value.getAsJsonArray()) {
            ids.add(id.getAsLong());
        }
        return ids;
    }

    /** The group as group_details gives it. */
    Map<String, Object> details(Store.ContactGroup group) {
        synchronized (store) {
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("group_id", group.id);
            body.put("owner_id", group.ownerId);
            body.put("group_name", group.name);
            body.put("group_created_at", group.createdAt);
            body.put("group_updated_at", group.updatedAt);
            body.put("updated_at", group.updatedAt);
            List<Map<String, Object>> members = new ArrayList<Map<String, Object>>();
            for (long id : group.memberIds) {
                Store.User user = store.userById(id);
                Map<String, Object> member = new LinkedHashMap<String, Object>();
                member.put("user_id", id);
                member.put("user_name", user.fullName());
                member.put("user_email", user.email);
                members.add(member);
            }
            body.put("members", members);
            body.put("shared_contacts", shares(group.sharedContacts, "contact_id"));
            body.put("shared_lists", shares(group.sharedLists, "customlist_id"));
            return body;
        }
    }

    private static List<Map<String, Object>> shares(List<Store.GroupShare> shared, String idKey) {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (Store.GroupShare share : shared) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put(idKey, share.resourceId);
            item.put("shared_time", share.sharedTime);
            item.put("shared_by", Collections.singletonMap("user_id", share.sharedBy));
            items.add(item);
        }
        return items;
    }
}
