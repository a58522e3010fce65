/*
 * Stand-in for the app's backend server: POST {v1}/sync_changeset/push/ (contacts, their rows and
 * tags) and {v1}/sync_changeset/list/push/ (lists and their contacts). Keeps each pushed row for
 * the user and answers each with the source id, version and revision it was given, under the same
 * model names and local ids, with the server's max_revision.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

class ChangeSetPushEndpoint extends SyncEndpoint {

    private static final String[] OPERATIONS = {"create", "update", "delete"};

    ChangeSetPushEndpoint(Store store) {
        super(store);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        Store.User user = signedIn(exchange);
        if (user == null) {
            return;
        }
        JsonArray changeSets = new JsonArray();
        for (JsonElement changeSet : jsonBody(exchange).getAsJsonArray("change_sets")) {
            JsonObject models = new JsonObject();
            for (Map.Entry<String, JsonElement> model : changeSet.getAsJsonObject().getAsJsonObject("models").entrySet()) {
                JsonObject item = model.getValue().getAsJsonObject();
                JsonObject attributes = new JsonObject();
                JsonObject answer = new JsonObject();
                for (String operation : OPERATIONS) {
                    JsonArray ids = item.has(operation) ? item.getAsJsonArray(operation) : new JsonArray();
                    for (JsonElement id : ids) {
                        Store.Row row = store.push(user, model.getKey(), id.getAsLong(),
                                item.getAsJsonObject("attributes").getAsJsonObject(id.getAsString()), operation.equals("delete"));
                        JsonObject written = new JsonObject();
                        written.addProperty("local_id", row.localId);
                        written.addProperty("source_id", row.sourceId);
                        written.addProperty("version", row.version);
                        written.addProperty("revision_number", row.revision);
                        attributes.add(id.getAsString(), written);
                    }
                    answer.add(operation, ids);
                }
                answer.add("attributes", attributes);
                models.add(model.getKey(), answer);
            }
            JsonObject written = new JsonObject();
            written.add("models", models);
            changeSets.add(written);
        }
        JsonObject body = new JsonObject();
        body.addProperty("max_revision", store.lastRevision());
        body.add("change_sets", changeSets);
        send(exchange, 200, body);
    }
}
