/*
 * Replacement for the two servers the app calls: the VPN server list with its .ovpn files (/apis/) and
 * the account API (/api/custom_service/). A plain JDK HTTP server on this machine that answers from a
 * data folder (servers.json, users.json, ovpns/); a file is taken from the first folder that has it.
 * Alone: java -cp target/classes:<android-all jar> api.ApiServer <port> <data folder>...
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {
    private final HttpServer server;
    private final File[] dataDirs;

    public ApiServer(int port, File... dataDirs) throws IOException {
        this.dataDirs = dataDirs;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/apis/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                try {
                    if (path.equals("/apis/get_servers.php")) {
                        JSONArray servers = readArray("servers.json");
                        if (servers == null || servers.length() == 0)
                            send(exchange, 200, new JSONObject().put("status", 0).put("message", "No servers available"));
                        else
                            send(exchange, 200, new JSONObject().put("status", 1).put("data", servers));
                    } else {
                        File ovpn = path.startsWith("/apis/ovpns/") ? find("ovpns/" + path.substring("/apis/ovpns/".length())) : null;
                        if (ovpn == null)
                            send(exchange, 404, "Not found\n".getBytes("UTF-8"), "text/plain");
                        else
                            send(exchange, 200, Files.readAllBytes(ovpn.toPath()), "application/x-openvpn-profile");
                    }
                } catch (JSONException e) {
                    send(exchange, 500, e.toString().getBytes("UTF-8"), "text/plain");
                }
            }
        });
        server.createContext("/api/custom_service/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    send(exchange, 200, account(params(exchange)));
                } catch (JSONException e) {
                    send(exchange, 500, e.toString().getBytes("UTF-8"), "text/plain");
                }
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject account(Map<String, String> params) throws IOException, JSONException {
        String service = String.valueOf(params.get("service"));
        JSONObject user = service.equals("membership") ? findUser("user_id", params.get("user_id"))
                : findUser("email", params.get("user_email"));
        switch (service) {
            case "login":
                if (user == null || !user.optString("password").equals(params.get("password")))
                    return answer(0, "message", "Invalid e-mail or password");
                JSONArray memberships = user.getJSONArray("memberships");
                JSONObject last = memberships.length() > 0 ? memberships.getJSONObject(memberships.length() - 1) : new JSONObject();
                JSONObject result = new JSONObject().put("plan_status", last.optString("status", "none")).put("enddate", last.optString("enddate"));
                for (String key : Arrays.asList("user_id", "name", "email", "vpn_username"))
                    result.put(key, user.optString(key));
                return answer(1, "result", result);
            case "membership":
            case "get_device_id":
                if (user == null)
                    return answer(0, "message", "No such user");
                if (service.equals("membership"))
                    return answer(1, "result", user.getJSONArray("memberships"));
                return answer(1, "result", new JSONObject().put("device_id", user.optString("device_id"))
                        .put("membership", user.getJSONArray("memberships")));
            default:
                return answer(0, "message", "Unknown service");
        }
    }

    private JSONObject findUser(String key, String value) throws IOException, JSONException {
        JSONArray users = readArray("users.json");
        for (int i = 0; users != null && i < users.length(); i++) {
            if (users.getJSONObject(i).optString(key).equals(value))
                return users.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject answer(int respond, String key, Object value) throws JSONException {
        return new JSONObject().put("respond", respond).put(key, value);
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            body.write(buffer, 0, n);
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private File find(String name) {
        for (File dir : dataDirs) {
            File file = new File(dir, name);
            if (file.isFile())
                return file;
        }
        return null;
    }

    private JSONArray readArray(String name) throws IOException, JSONException {
        File file = find(name);
        return file == null ? null : new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    private static void send(HttpExchange exchange, int code, JSONObject answer) throws IOException {
        send(exchange, code, answer.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        File[] dirs = new File[args.length - 1];
        for (int i = 1; i < args.length; i++)
            dirs[i - 1] = new File(args[i]);
        ApiServer server = new ApiServer(Integer.parseInt(args[0]), dirs);
        System.out.println("-Dvpn.api.url=http://127.0.0.1:" + server.getPort() + "/apis/ -Daccount.api.url=http://127.0.0.1:"
                + server.getPort() + "/api/custom_service/?");
    }
}
