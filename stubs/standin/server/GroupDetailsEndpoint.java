/*
 * Stand-in for the app's backend server: GET {v1}/contactgroup/group_details/?group_id=1,2,3, each
 * known group with its owner, members and the contacts and lists shared in it: {"groups": [...]}.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class GroupDetailsEndpoint extends GroupEndpoint {

    GroupDetailsEndpoint(Store store) {
        super(store);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
        for (String id : query(exchange).get("group_id").split(",")) {
            Store.ContactGroup group = isEmpty(id) ? null : store.group(Long.parseLong(id.trim()));
            if (group != null) {
                groups.add(details(group));
            }
        }
        send(exchange, 200, Collections.singletonMap("groups", groups));
    }
}
