/*
 * Stand-in for the dashboard service, which can't be had here: it answers, on localhost, the
 * requests that algoQAUtil makes of the token's baseUrl, and issues that token.
 *
 * java -cp target/algoQAUtil.jar stubs/DashboardStub.java PORT USER_ID PROJECT_ID USER_NAME
 *
 * Auto-healing is a capability of the user's account: the stand-in answers 0 for every user unless
 * a test's own call of turnOnAutoHealing turned it on.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class DashboardStub {

    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<JSONObject> batches = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<Integer> autoHealingUsers = ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    private final String baseUrl;

    public static void main(String[] args) throws IOException {
        DashboardStub stub = new DashboardStub(Integer.parseInt(args[0]));
        System.out.println("Dashboard stand-in listening on " + stub.baseUrl);
        System.out.println("Token for <Token> of ApplicationSettings.xml:");
        System.out.println(stub.token(Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3]));
    }

    public DashboardStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        baseUrl = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** A token for this user, signed as the tool verifies it, whose baseUrl is this stand-in. */
    public String token(int userId, int projectId, String userName) {
        String secretKey = "<JWT_SIGNING_SECRET_PLACEHOLDER_AT_LEAST_32_BYTES>";
        return Jwts.builder()
                .claim("userId", userId)
                .claim("projectId", projectId)
                .claim("userName", userName)
                .claim("baseUrl", baseUrl)
                .signWith(Keys.hmacShaKeyFor(secretKey.getBytes(StandardCharsets.UTF_8)), SignatureAlgorithm.HS256)
                .compact();
    }

    public void turnOnAutoHealing(int userId) {
        autoHealingUsers.add(userId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        System.out.println(request);
        requests.add(request);
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        byte[] body = exchange.getRequestBody().readAllBytes();

        if (path.equals("/user/v2/aiCapabilityAutoHealing")) {
            int on = autoHealingUsers.contains(Integer.valueOf(query.get("userId"))) ? 1 : 0;
            answer(exchange, HttpURLConnection.HTTP_OK, "{\"data\":{\"Autohealing\":" + on + "}}");
        } else if (path.equals("/project/addBatchExeAndResult")) {
            try {
                JSONObject batch = new JSONObject(new String(body, StandardCharsets.UTF_8));
                batch.getJSONArray("batch_executions");
                batches.add(batch);
                answer(exchange, HttpURLConnection.HTTP_OK, "{\"ok\":true}");
            } catch (RuntimeException e) {
                answer(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "{\"ok\":false}");
            }
        } else if (path.equals("/project/uploadBatchReport") || path.equals("/project/customScriptGeneration")) {
            String fileName = query.get("fileName");
            files.put(fileName, body);
            String url = baseUrl + "/files/" + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
            answer(exchange, HttpURLConnection.HTTP_OK, new JSONObject().put("ok", true).put("url", url).toString());
        } else if (path.startsWith("/files/") && files.containsKey(path.substring("/files/".length()))) {
            byte[] file = files.get(path.substring("/files/".length()));
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
        } else {
            answer(exchange, HttpURLConnection.HTTP_NOT_FOUND, "{\"ok\":false}");
        }
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
