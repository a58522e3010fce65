/*
 * Stand-in for the app's backend server: POST {v1}/account/forget_password/?format=json (form
 * field email). It sends no mail: it answers 200 {"message"} for a known e-mail and 404
 * {"code", "message"} for an unknown one; the screen shows the message either way.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;

class ForgetPasswordEndpoint extends Endpoint {

    ForgetPasswordEndpoint(Store store) {
        super(store);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String email = form(exchange).get("email");
        Store.User user = store.userByEmail(email);
        if (user == null) {
            refuse(exchange, 404, "unknown_email", "No account uses the e-mail " + (email == null ? "" : email.trim()) + ".");
            return;
        }
        send(exchange, 200, Collections.singletonMap("message",
                "The steps to reset your password were sent to " + user.email + "."));
    }
}
