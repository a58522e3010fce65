/*
 * Stand-in for the app's backend server: GET {v1}/profile/pull/?user_id=.. or ?email=.. A user's
 * profile: user_id, first_name, last_name, full_name, emails, phones, and the urls of its photo
 * (mugshot, image; "" before one is pushed). An unknown user is 404.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

class ProfilePullEndpoint extends SyncEndpoint {

    ProfilePullEndpoint(Store store) {
        super(store);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        if (signedIn(exchange) == null) {
            return;
        }
        Map<String, String> query = query(exchange);
        Store.User user = store.userByEmail(query.get("email"));
        try {
            user = query.containsKey("user_id") ? store.userById(Long.parseLong(query.get("user_id"))) : user;
        } catch (NumberFormatException e) {
            user = null;
        }
        if (user == null) {
            refuse(exchange, 404, "unknown_user", "No such user.");
            return;
        }
        String photo = user.photo == null ? "" : PhotoEndpoint.profilePhotoUrl(exchange, user);
        JsonObject body = new JsonObject();
        body.addProperty("user_id", user.id);
        body.addProperty("first_name", user.firstName);
        body.addProperty("last_name", user.lastName);
        body.addProperty("full_name", user.fullName());
        JsonArray emails = new JsonArray();
        emails.add(user.email);
        body.add("emails", emails);
        JsonArray phones = new JsonArray();
        if (!isEmpty(user.phone)) {
            phones.add(user.phone);
        }
        body.add("phones", phones);
        body.addProperty("mugshot", photo);
        body.addProperty("image", photo);
        send(exchange, 200, body);
    }
}
