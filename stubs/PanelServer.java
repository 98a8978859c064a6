/*
 * Stand-in for the web panel's API: not the real panel. It serves, on 127.0.0.1, the requests the
 * program's HTTPSClient sends, with its state in memory, and lets a person or a test play the
 * tachograph's side: queue a task of APDU packets for a card and read the card's answers.
 *
 * java -cp target/tca.jar stubs/PanelServer.java PORT USER PASSWORD [LATEST_VERSION]
 *
 * Tachograph's side (not part of the panel's API the program uses):
 *   POST /stub/tasks {"card_number": "N", "device": "D", "packets": ["01...", "00..."]} -> {"id": TASK}
 *   GET  /stub/tasks/TASK -> the task, with "answers" (the card's answers by seqnum)
 * A task is cancelled with the program's own POST /api/tachograph/v1/requests/TASK {"status": "cancelled"}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers every HTTP request through one synchronized handler that dispatches on method and path
 * to in-memory maps of clients and tasks. It replies 200 with JSON, or 404 when a route returns
 * null or throws a RuntimeException. Clients and tasks draw ids from one shared counter, so an id
 * never repeats across the two maps. A task moves forward only when its status is set from
 * outside: queue reports the first queued task for a card, and the apdu routes act only on the
 * last-added task of a device whose status is authorization. Those routes hand out packets in
 * order with seqnums from 1 and turn the task to ready once it holds as many distinct answers as
 * packets. After three wrong logins in a row every login gets the limit message, since nothing
 * resets the count then.
 */
public class PanelServer {

    private static final String API = "/api/tachograph/v1/";
    private static final String LIMIT_MESSAGE = "Your limit of tries is achieved, try again later";
    private static final int LOGIN_ATTEMPTS = 3;

    private final String user;
    private final String password;
    private final String latestVersion;
    private int refusalsInARow = 0;
    private int lastId = 0;
    private final Map<Integer, JSONObject> clients = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> tasks = new LinkedHashMap<>();

    PanelServer(String user, String password, String latestVersion) {
        this.user = user;
        this.password = password;
        this.latestVersion = latestVersion;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        try {
            answer = route(method, path, exchange.getRequestURI().getQuery(), body);
        } catch (RuntimeException e) {
            answer = null;
        }
        byte[] bytes = (answer == null ? "{\"message\":\"not found\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object route(String method, String path, String query, String body) {
        String[] parts = path.startsWith(API) ? path.substring(API.length()).split("/") : new String[0];
        String resource = parts.length > 0 ? parts[0] : "";

        if (path.equals("/account/zaloguj/") && method.equals("POST")) {
            return logIn(form(body));
        } else if (path.equals("/account/wyloguj/")) {
            return new JSONObject().put("message", "ok");
        } else if (path.equals("/stub/tasks") && method.equals("POST")) {
            return queueTask(new JSONObject(body));
        } else if (path.startsWith("/stub/tasks/")) {
            return tasks.get(Integer.parseInt(path.substring("/stub/tasks/".length())));
        } else if (resource.equals("tachoappinfo")) {
            return new JSONObject().put("latest_app_version", latestVersion);
        } else if (resource.equals("client-status")) {
            return clientStatus(method, parts.length > 1 ? Integer.parseInt(parts[1]) : 0, body);
        } else if (resource.equals("queue")) {
            return queue(form(query).get("card_number"));
        } else if (resource.equals("requests") && parts.length == 2) {
            return request(method, Integer.parseInt(parts[1]), body);
        } else if (resource.equals("apdu") && parts.length == 3 && parts[2].equals("status")) {
            return apduStatus(tasks.get(Integer.parseInt(parts[1])));
        } else if (resource.equals("apdu") && method.equals("POST")) {
            return apdu(parts[1], parts.length > 2 ? parts[2] : "", body);
        }
        return null;
    }

    private JSONObject logIn(Map<String, String> form) {
        if (refusalsInARow >= LOGIN_ATTEMPTS) {
            return new JSONObject().put("message", LIMIT_MESSAGE);
        }
        if (user.equals(form.get("username")) && password.equals(form.get("password"))) {
            refusalsInARow = 0;
            return new JSONObject().put("message", "ok");
        }
        refusalsInARow++;
        return new JSONObject().put("message", "Incorrect username or password");
    }

    private JSONObject clientStatus(String method, int id, String body) {
        if (method.equals("GET")) {
            return new JSONObject().put("totalCount", clients.size()).put("items", new JSONArray(clients.values()));
        }
        if (method.equals("DELETE")) {
            return clients.remove(id) == null ? null : new JSONObject().put("status", "OK");
        }
        if (id != 0 && !clients.containsKey(id)) {
            return null;
        }
        JSONObject client = new JSONObject(body).put("id", id != 0 ? id : ++lastId);
        clients.put(client.getInt("id"), client);
        return client;
    }

    private JSONObject queueTask(JSONObject task) {
        task.put("id", ++lastId).put("status", "queued").put("dequeued", 0).put("answers", new JSONObject());
        tasks.put(task.getInt("id"), task);
        return new JSONObject().put("id", task.getInt("id"));
    }

    private JSONObject queue(String cardNumber) {
        JSONArray items = new JSONArray();
        for (JSONObject task : tasks.values()) {
            if (task.getString("card_number").equals(cardNumber) && task.getString("status").equals("queued")) {
                items.put(new JSONObject().put("id", task.getInt("id"))
                        .put("request", new JSONObject().put("device", task.getString("device"))));
                break;
            }
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject request(String method, int id, String body) {
        JSONObject task = tasks.get(id);
        if (task != null && method.equals("POST")) {
            JSONObject fields = new JSONObject(body);
            for (String field : new String[]{"status", "status_message"}) {
                if (fields.has(field)) {
                    task.put(field, fields.get(field));
                }
            }
        }
        return task == null ? null : new JSONObject().put("id", id).put("status", task.getString("status"))
                .put("status_message", task.optString("status_message")).put("device", task.getString("device"))
                .put("card_number", task.getString("card_number"));
    }

    private JSONObject apduStatus(JSONObject task) {
        int count = task.getJSONArray("packets").length() - task.getInt("dequeued");
        return new JSONObject().put("apdu_count", count)
                .put("request", new JSONObject().put("status", task.getString("status")));
    }

    private JSONObject apdu(String device, String action, String body) {
        JSONObject task = null;
        for (JSONObject candidate : tasks.values()) {
            if (candidate.getString("device").equals(device) && candidate.getString("status").equals("authorization")) {
                task = candidate;
            }
        }
        if (task == null) {
            return null;
        }
        JSONArray packets = task.getJSONArray("packets");
        if (action.equals("dequeue")) {
            int next = task.getInt("dequeued");
            if (next >= packets.length()) {
                return null;
            }
            task.put("dequeued", next + 1);
            return new JSONObject().put("packet", new JSONObject().put("body", packets.getString(next)).put("seqnum", next + 1));
        }
        if (action.isEmpty()) {
            JSONObject answer = new JSONObject(body);
            JSONObject answers = task.getJSONObject("answers");
            answers.put(String.valueOf(answer.getInt("seqnum")), answer.getString("packet"));
            if (answers.length() == packets.length()) {
                task.put("status", "ready");
            }
        }
        return new JSONObject().put("status", "OK");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : (encoded == null ? "" : encoded).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    public static void main(String[] args) throws IOException {
        PanelServer panel = new PanelServer(args[1], args[2], args.length > 3 ? args[3] : "1.6.3");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", panel::handle);
        server.start();
        System.out.println("panel stand-in listening on 127.0.0.1:" + args[0]);
    }
}
