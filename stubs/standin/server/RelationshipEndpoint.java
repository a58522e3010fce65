/*
 * Stand-in for the app's backend server: POST {v1}/relationship/ping/ finds which users the
 * contacts the user pushed are (a contact's e-mail is a user's, or its phone number ends like the
 * user's, seven digits at least); GET {v1}/relationship/pull/ answers what the last ping found:
 * {"mappings": [{"alias_type": "user_user", "alias_source_id": user id, "resources": [contact
 * source ids]}]}.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

class RelationshipEndpoint extends SyncEndpoint {

    private final boolean ping;

    RelationshipEndpoint(Store store, boolean ping) {
        super(store);
        this.ping = ping;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        Store.User user = signedIn(exchange);
        if (user == null) {
            return;
        }
        if (ping) {
            Map<Long, Set<Long>> found = new TreeMap<Long, Set<Long>>();
            for (Store.Row contact : store.rows(user, "contact_contact", null, null, false)) {
                String id = String.valueOf(contact.localId);
                for (Store.User other : store.users()) {
                    boolean same = false;
                    for (Store.Row email : store.rows(user, "contact_email", "resourceid", id, false)) {
                        same |= email.text("data").trim().equalsIgnoreCase(other.email);
                    }
                    for (Store.Row phone : store.rows(user, "contact_tel", "resourceid", id, false)) {
                        same |= samePhone(phone.text("value"), other.phone);
                    }
                    if (same && other != user) {
                        if (!found.containsKey(other.id)) {
                            found.put(other.id, new TreeSet<Long>());
                        }
                        found.get(other.id).add(contact.sourceId);
                    }
                }
            }
            store.setConnections(user, found);
            send(exchange, 200, new JsonObject());
            return;
        }
        JsonArray mappings = new JsonArray();
        for (Map.Entry<Long, Set<Long>> connection : store.connections(user).entrySet()) {
            JsonObject mapping = new JsonObject();
            mapping.addProperty("alias_type", "user_user");
            mapping.addProperty("alias_source_id", connection.getKey());
            JsonArray resources = new JsonArray();
            for (Long contact : connection.getValue()) {
                resources.add(contact);
            }
            mapping.add("resources", resources);
            mappings.add(mapping);
        }
        JsonObject body = new JsonObject();
        body.add("mappings", mappings);
        send(exchange, 200, body);
    }

    private static boolean samePhone(String a, String b) {
        String x = a == null ? "" : a.replaceAll("\\D", "");
        String y = b == null ? "" : b.replaceAll("\\D", "");
        return Math.min(x.length(), y.length()) >= 7 && (x.endsWith(y) || y.endsWith(x));
    }
}
