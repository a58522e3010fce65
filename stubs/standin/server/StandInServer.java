/*
 * Stand-in for the app's backend server, which can't be had: a small HTTP server on 127.0.0.1
 * (the JDK's server and gson, all state in memory) that does the work of each endpoint the app
 * calls. The app finds it through the "yello.server" system property that AuthenticationSettings
 * reads. Each endpoint is one small Endpoint, routed here by method and path.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    private final Store store = new Store();
    private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
    private final HttpServer httpServer;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StandInServer(int port) throws IOException {
        route("POST", "/api/v1/oauth2/access_token/", new TokenEndpoint(store));
        route("POST", "/api/v1/account/signup/", new SignUpEndpoint(store));
        route("POST", "/api/v1/account/forget_password/", new ForgetPasswordEndpoint(store));
        route("GET", "/api/v1/profile/repull/", new RepullEndpoint(store));
        route("GET", "/api/v1/contactgroup/user_groups/", new UserGroupsEndpoint(store));
        route("GET", "/api/v1/contactgroup/group_details/", new GroupDetailsEndpoint(store));
        route("POST", "/api/v1/contactgroup/create/", new CreateGroupEndpoint(store));
        route("POST", "/api/v1/contactgroup/add_members/", new GroupMembersEndpoint(store, true));
        route("POST", "/api/v1/contactgroup/remove_members/", new GroupMembersEndpoint(store, false));
        route("POST", "/api/v1/contactgroup/share_contacts/", new GroupShareEndpoint(store, false));
        route("POST", "/api/v1/contactgroup/share_lists/", new GroupShareEndpoint(store, true));
        route("POST", "/api/v1/sync_changeset/push/", new ChangeSetPushEndpoint(store));
        route("POST", "/api/v1/sync_changeset/list/push/", new ChangeSetPushEndpoint(store));
        route("GET", "/api/v1/customlist/pull/", new CustomListPullEndpoint(store));
        route("POST", "/api/v1/share/push/", new SharePushEndpoint(store));
        route("GET", "/api/v1/share/pull/", new SharePullEndpoint(store));
        route("GET", "/api/v1/relationship/pull/", new RelationshipEndpoint(store, false));
        route("POST", "/api/v1/relationship/ping/", new RelationshipEndpoint(store, true));
        route("GET", "/api/v1/profile/pull/", new ProfilePullEndpoint(store));
        route("POST", "/profile/photo/push/", new PhotoEndpoint(store, PhotoEndpoint.Kind.PROFILE_PUSH));
        route("GET", "/profile/photo/pull/", new PhotoEndpoint(store, PhotoEndpoint.Kind.PROFILE_PULL));
        route("POST", "/multimedia/upload/contact/photo/", new PhotoEndpoint(store, PhotoEndpoint.Kind.CONTACT_UPLOAD));
        route("GET", "/multimedia/download/contact/photo/", new PhotoEndpoint(store, PhotoEndpoint.Kind.CONTACT_DOWNLOAD));

        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        httpServer.setExecutor(executor);
    }

    /**
     * Starts a server with its own empty state on 127.0.0.1; port 0 takes a free port.
     */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.httpServer.start();
        return server;
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    /**
     * The value for the "yello.server" property, e.g. http://127.0.0.1:8080
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    private void route(String method, String path, Endpoint endpoint) {
        endpoints.put(method + " " + path, endpoint);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Endpoint endpoint = endpoints.get(exchange.getRequestMethod() + " " + (path.endsWith("/") ? path : path + "/"));
            if (endpoint == null) {
                Endpoint.refuse(exchange, 404, "not_found", "No endpoint " + exchange.getRequestMethod() + " " + path);
            } else {
                endpoint.handle(exchange);
            }
        } catch (RuntimeException e) {
            // Bodies that can't be read (bad JSON, bad encoding) are the client's fault.
            Endpoint.refuse(exchange, 400, "bad_request", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    /**
     * Starts the server on the given port (default 8080, the app's default server) and prints its URL.
     */
    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.getUrl());
    }
}
