/*
 * Stand-in for the app's backend server: POST {v1}/oauth2/access_token/ (form). The password grant
 * (sign-in by e-mail as username) and the refresh-token grant; both answer 200 with
 * access_token, refresh_token, token_type, scope and expires_in.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

class TokenEndpoint extends Endpoint {

    TokenEndpoint(Store store) {
        super(store);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        if (!isClient(form)) {
            refuse(exchange, 401, "invalid_client", "Unknown client.");
            return;
        }
        String grantType = form.get("grant_type");
        if ("password".equals(grantType)) {
            Store.User user = store.userByEmail(form.get("username"));
            String password = form.get("password");
            if (user == null || user.password == null || !user.password.equals(password)) {
                refuse(exchange, 400, "invalid_grant", "Wrong e-mail or password.");
                return;
            }
            store.setDevice(user, form.get("registration_id"), form.get("device_id"));
            send(exchange, 200, tokenBody(store.issueToken(user, form.get("scope"))));
        } else if ("refresh_token".equals(grantType)) {
            Store.Token token = store.refresh(form.get("refresh_token"));
            if (token == null) {
                refuse(exchange, 400, "invalid_grant", "Unknown refresh token.");
                return;
            }
            send(exchange, 200, tokenBody(token));
        } else {
            refuse(exchange, 400, "unsupported_grant_type", "Unsupported grant type: " + grantType);
        }
    }
}
