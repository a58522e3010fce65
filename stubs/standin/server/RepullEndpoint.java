/*
 * Stand-in for the app's backend server: GET {v1}/profile/repull/?format=json&registration_id=..
 * &client_id=..&client_secret=.. Recovers the account last signed in from that device: its
 * profile and a new token pair (authtoken, refreshtoken). An unknown registration id is 404.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

class RepullEndpoint extends Endpoint {

    RepullEndpoint(Store store) {
        super(store);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if (!isClient(query)) {
            refuse(exchange, 401, "invalid_client", "Unknown client.");
            return;
        }
        Store.User user = store.userByRegistrationId(query.get("registration_id"));
        if (user == null) {
            refuse(exchange, 404, "unknown_registration", "No account was signed in from this device.");
            return;
        }
        Store.Token token = store.issueToken(user, user.scope);
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("user_id", user.id);
        body.put("first_name", user.firstName);
        body.put("last_name", user.lastName);
        body.put("full_name", user.fullName());
        body.put("emails", Collections.singletonList(user.email));
        body.put("phones", isEmpty(user.phone) ? Collections.<String>emptyList() : Collections.singletonList(user.phone));
        body.put("authtoken", token.accessToken);
        body.put("refreshtoken", token.refreshToken);
        body.put("token_type", "Bearer");
        body.put("scope", token.scope);
        body.put("expires_in", Store.ACCESS_TOKEN_SECONDS);
        send(exchange, 200, body);
    }
}
