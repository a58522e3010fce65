/*
 * Stand-in for the app's backend server: GET {v1}/contactgroup/user_groups/?user_id=U, the ids of
 * the groups that user U is a member of: {"group_ids": [...]}.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;

class UserGroupsEndpoint extends GroupEndpoint {

    UserGroupsEndpoint(Store store) {
        super(store);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        long userId = Long.parseLong(query(exchange).get("user_id"));
        send(exchange, 200, Collections.singletonMap("group_ids", store.groupIdsOf(userId)));
    }
}
