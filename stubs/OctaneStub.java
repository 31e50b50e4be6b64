// Stand-in for the Octane server: a small HTTP server on localhost that answers the REST calls
// CreateOctaneUsersWSHF makes, from a JSON data file kept in memory. It is not the real server.
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class OctaneStub implements HttpHandler {

    final JSONObject data;
    final HttpServer server;
    final Set<String> tokens = new HashSet<>();

    OctaneStub(int port, Path dataFile) throws IOException {
        data = new JSONObject(Files.readString(dataFile));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Arguments: the port (0 picks a free one) and the data file. */
    public static void main(String[] args) throws IOException {
        OctaneStub stub = new OctaneStub(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Octane stand-in on http://localhost:" + stub.server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] path = ex.getRequestURI().getPath().split("/");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.length == 3 && path[1].equals("authentication") && path[2].equals("sign_in")) {
            signIn(ex, new JSONObject(body));
        } else if (!tokens.contains(cookie(ex, "LWSSO_COOKIE_KEY"))) {
            send(ex, 401, error("Not signed in"));
        } else if (path.length < 5 || !path[1].equals("api") || !path[2].equals("shared_spaces")) {
            send(ex, 404, error("Unknown resource"));
        } else if (!path[3].equals(data.getString("sharedSpace"))) {
            send(ex, 404, error("Unknown shared space " + path[3]));
        } else {
            String query = param(ex, "query");
            String fields = param(ex, "fields");
            String resource = method + " " + String.join("/", Arrays.copyOfRange(path, 4, path.length));
            if (resource.matches("GET workspaces/[^/]+/workspace_users")) {
                listWorkspaceUsers(ex, path[5], fields);
            } else if (resource.equals("GET users")) {
                // Every matching user is returned at once, as offset and limit are not read here,
                // while the real server answers list requests in pages.
                send(ex, 200, page(matching(data.getJSONArray("users"), query), fields, 0, Integer.MAX_VALUE));
            } else if (resource.equals("POST users")) {
                createUsers(ex, new JSONObject(body).getJSONArray("data"));
            } else if (resource.equals("PUT users")) {
                updateUsers(ex, matching(data.getJSONArray("users"), query), new JSONObject(body).getJSONArray("data"));
            } else if (resource.equals("GET workspace_roles")) {
                send(ex, 200, page(matching(data.getJSONArray("workspaceRoles"), query), fields, 0, Integer.MAX_VALUE));
            } else {
                send(ex, 404, error("Unknown resource"));
            }
        }
    }

    private void signIn(HttpExchange ex, JSONObject credentials) throws IOException {
        if (!data.getString("clientId").equals(credentials.optString("client_id"))
                || !data.getString("clientSecret").equals(credentials.optString("client_secret"))) {
            send(ex, 401, error("Wrong client ID or secret"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        ex.getResponseHeaders().add("Set-Cookie", "LWSSO_COOKIE_KEY=" + token + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "OCTANE_USER=" + data.getString("clientId") + "; Path=/");
        ex.sendResponseHeaders(200, -1);
        ex.close();
    }

    /** One page of the users holding a workspace role of the workspace; users are kept in id order. */
    private void listWorkspaceUsers(HttpExchange ex, String workspace, String fields) throws IOException {
        Set<Object> roles = new HashSet<>();
        for (Object role : matching(data.getJSONArray("workspaceRoles"), "workspace EQ {id EQ " + workspace + "}")) {
            roles.add(((JSONObject) role).get("id"));
        }
        JSONArray members = new JSONArray();
        for (Object user : data.getJSONArray("users")) {
            if (((JSONObject) user).getJSONArray("workspace_roles").toList().stream().anyMatch(roles::contains)) {
                members.put(user);
            }
        }
        String offset = param(ex, "offset");
        String limit = param(ex, "limit");
        send(ex, 200, page(members, fields, offset == null ? 0 : Integer.parseInt(offset),
                limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit)));
    }

    private void createUsers(HttpExchange ex, JSONArray newUsers) throws IOException {
        JSONArray users = data.getJSONArray("users");
        JSONArray created = new JSONArray();
        for (Object fields : newUsers) {
            for (String unique : new String[] {"name", "email"}) {
                if (!matching(users, unique + " EQ ^" + ((JSONObject) fields).optString(unique) + "^").isEmpty()) {
                    send(ex, 409, error("A user with this " + unique + " exists"));
                    return;
                }
            }
            long id = 1;
            for (Object user : users) {
                id = Math.max(id, ((JSONObject) user).getLong("id") + 1);
            }
            JSONObject user = new JSONObject(fields.toString()).put("id", String.valueOf(id))
                    .put("workspace_roles", new JSONArray());
            users.put(user);
            created.put(new JSONObject().put("type", "user").put("id", user.get("id")));
        }
        send(ex, 201, new JSONObject().put("total_count", created.length()).put("data", created));
    }

    /** Sets the workspace roles of every matching user to the list in the request. */
    private void updateUsers(HttpExchange ex, JSONArray users, JSONArray changes) throws IOException {
        JSONArray roleIds = new JSONArray();
        for (Object ref : changes.getJSONObject(0).getJSONObject("workspace_roles").getJSONArray("data")) {
            String id = ((JSONObject) ref).getString("id");
            if (matching(data.getJSONArray("workspaceRoles"), "id EQ " + id).isEmpty()) {
                send(ex, 400, error("No workspace role " + id));
                return;
            }
            roleIds.put(id);
        }
        for (Object user : users) {
            ((JSONObject) user).put("workspace_roles", roleIds);
        }
        send(ex, 200, page(users, "workspace_roles", 0, Integer.MAX_VALUE));
    }

    /** The entities that meet every condition of a query such as "a EQ ^x^; b EQ {id EQ 1}". */
    private static JSONArray matching(JSONArray entities, String query) {
        JSONArray result = new JSONArray();
        String conditions = query == null ? null : query.replaceAll("^\"|\"$", "");
        for (Object entity : entities) {
            if (conditions == null || matches((JSONObject) entity, conditions)) {
                result.put(entity);
            }
        }
        return result;
    }

    /**
     * Only EQ conditions joined by ";" are understood, where the real server's query language also
     * has operators such as LT, GT, IN and OR. A condition without " EQ " compares a field named
     * by the whole condition with the empty string, so it holds for every entity lacking such a
     * field.
     */
    private static boolean matches(JSONObject entity, String query) {
        for (String condition : query.split(";")) {
            String[] parts = condition.split(" EQ ", 2);
            String field = parts[0].trim();
            String value = parts.length > 1 ? parts[1].trim() : "";
            boolean holds;
            if (value.startsWith("{") && value.endsWith("}")) {
                JSONObject reference = entity.optJSONObject(field);
                holds = reference != null && matches(reference, value.substring(1, value.length() - 1));
            } else if (value.length() > 1 && value.startsWith("^") && value.endsWith("^")) {
                holds = entity.optString(field).equalsIgnoreCase(value.substring(1, value.length() - 1));
            } else {
                holds = entity.optString(field).equals(value);
            }
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    /** total_count and the page from offset, each entity with its id and the fields asked. */
    private static JSONObject page(JSONArray entities, String fields, int offset, int limit) {
        JSONArray result = new JSONArray();
        for (int i = offset; i < entities.length() && i - offset < limit; i++) {
            JSONObject entity = entities.getJSONObject(i);
            JSONObject shown = new JSONObject().put("id", entity.get("id"));
            for (String field : fields == null ? new String[0] : fields.split(",")) {
                if (field.equals("workspace_roles")) {
                    JSONArray refs = new JSONArray();
                    for (Object id : entity.getJSONArray(field)) {
                        refs.put(new JSONObject().put("type", "workspace_role").put("id", id));
                    }
                    shown.put(field, new JSONObject().put("total_count", refs.length()).put("data", refs));
                } else if (entity.has(field)) {
                    shown.put(field, entity.get(field));
                }
            }
            result.put(shown);
        }
        return new JSONObject().put("total_count", entities.length()).put("data", result);
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(name)) {
                    return nameValue[1];
                }
            }
        }
        return null;
    }

    private static String param(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2 && nameValue[0].equals(name)) {
                return URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("error_code", "stub_error").put("description", message);
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
