/*
 * Stand-in for the app's backend server: POST {v1}/account/signup/ (JSON). Creates the user and
 * answers 201 with its first tokens; an e-mail already used is refused with 409.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

class SignUpEndpoint extends Endpoint {

    SignUpEndpoint(Store store) {
        super(store);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> body = json(exchange);
        if (!isClient(body)) {
            refuse(exchange, 401, "invalid_client", "Unknown client.");
            return;
        }
        String email = body.get("email");
        if (isEmpty(email) || isEmpty(body.get("password"))) {
            refuse(exchange, 400, "invalid_request", "An e-mail and a password are needed.");
            return;
        }
        Store.User user = store.addUser(email);
        if (user == null) {
            refuse(exchange, 409, "email_taken", "A user with the e-mail " + email.trim() + " already exists.");
            return;
        }
        user.password = body.get("password");
        user.firstName = isEmpty(body.get("first_name")) ? "" : body.get("first_name");
        user.lastName = isEmpty(body.get("last_name")) ? "" : body.get("last_name");
        user.phone = body.get("phone");
        store.setDevice(user, body.get("registration_id"), body.get("device_id"));
        send(exchange, 201, tokenBody(store.issueToken(user, body.get("scope"))));
    }
}
