/*
 * Stand-in for the app's backend server: the base of its sync endpoints, with the way it hands
 * on what users pushed. A contact goes out as one object with a model item per table
 * ({"create": [source ids], "attributes": {"<source id>": {...}}} for contact_contact and for
 * each of its rows) and its owner as sender_id, sender_type and sender_name; a list as
 * root_resource, mapping_set and resource_set (its contacts).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

abstract class SyncEndpoint extends Endpoint {

    /** The tables of a contact's rows, each tied to it by resourceid. */
    static final String[] CONTACT_ROWS = {"contact_tel", "contact_email", "contact_org", "contact_address",
            "contact_photo", "contact_title", "contact_geo"};

    SyncEndpoint(Store store) {
        super(store);
    }

    /** http://host:port of this server, as the request reached it. */
    static String root(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    static String name(Store.User user) {
        return user.fullName().length() > 0 ? user.fullName() : user.email;
    }

    static JsonObject modelItem(List<Store.Row> rows) {
        JsonArray create = new JsonArray();
        JsonObject attributes = new JsonObject();
        for (Store.Row row : rows) {
            create.add(row.sourceId);
            attributes.add(String.valueOf(row.sourceId), row.attributes);
        }
        JsonObject item = new JsonObject();
        item.add("create", create);
        item.add("attributes", attributes);
        return item;
    }

    JsonObject sender(JsonObject object, Store.User owner) {
        object.addProperty("sender_id", owner.id);
        object.addProperty("sender_type", "user_user");
        object.addProperty("sender_name", name(owner));
        return object;
    }

    /** A contact with its rows. */
    JsonObject contact(Store.Row contact) {
        JsonObject element = sender(new JsonObject(), contact.owner);
        element.add("contact_contact", modelItem(Collections.singletonList(contact)));
        for (String model : CONTACT_ROWS) {
            element.add(model, modelItem(store.rows(contact.owner, model, "resourceid", String.valueOf(contact.localId), false)));
        }
        return element;
    }

    /**
     * A list as its owner last pushed it: its root, each contact it holds or held (mapping_set)
     * and the contacts it holds (resource_set). last_updated is the last revision of the list or
     * of its mappings.
     */
    JsonObject list(Store.Row list) {
        long lastChange = list.revision;
        JsonArray mappings = new JsonArray();
        JsonArray members = new JsonArray();
        for (Store.Row mapping : store.rows(list.owner, "custom_list_resources", "list_id", String.valueOf(list.localId), true)) {
            Store.Row contact = store.row(list.owner, "contact_contact", mapping.text("resourceid"));
            if (contact == null) {
                continue;
            }
            boolean gone = mapping.deleted || contact.deleted;
            JsonObject entry = new JsonObject();
            entry.addProperty("contact", contact.sourceId);
            entry.addProperty("deleted", gone);
            mappings.add(entry);
            if (!gone) {
                members.add(contact(contact));
            }
            lastChange = Math.max(lastChange, mapping.revision);
        }
        JsonObject root = new JsonObject();
        root.addProperty("source_id", list.sourceId);
        root.addProperty("name", list.text("name"));
        root.addProperty("date_created", list.text("date_created"));
        root.addProperty("version", list.version);
        root.addProperty("revision_number", list.revision);
        root.addProperty("deleted", list.deleted);
        root.addProperty("added_by", list.owner.id);
        root.addProperty("last_updated", String.valueOf(lastChange));
        JsonObject changeSet = new JsonObject();
        changeSet.add("root_resource", root);
        changeSet.add("mapping_set", mappings);
        changeSet.add("resource_set", members);
        return changeSet;
    }
}
