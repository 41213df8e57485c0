// Stand-in for the Fenvalor CDP back end, which can't be had here: a small working replacement that
// runs on this machine (loopback, a free port) and serves only what the SDK calls: identify, events,
// custom events, the app inbox (HTTP and its socket.io namespace), reader segments, media templates,
// gamification and any other GET (tracking URLs, images). It keeps what it is sent and answers from
// that and from stubs/cdp/data.json. Tests and the example start it in-process and point the SDK at
// it with the setting fenvalor.host.
package com.fenvalor.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.pathmap.ServletPathSpec;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.json.JSONException;
import org.json.JSONObject;

public class CdpStandIn {
    // The public half of the key the SDK signs CODE_MODE view-info requests with (PemUtil)
    private static final String SDK_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwGegRr627Nm9NQdqsI6P" +
            "VMwqdLRkQ6q7DSo7cMvT6weHXTEu/lw6HljIs9cFwGDRIQVw9r5vic2bc3BG5GiI" +
            "2MpPg5LBhUmd3mrUpLzNa9rtR+5uxwsK3EvreRLb94c25xUScyjZrxqt5GxkCLG9" +
            "uoK751HbMUrcyc04BPHD9yUwgGbxYa/HV7WJEdJmGVeBfTw2Ek7Ly16/Xb13/gLT" +
            "EwN5d89IolQkzK/q0+zsTdD/45DiXT36E0sycfSTqb3xQknGa2g+pbBwyL3LaA51" +
            "iPLwg4FSh0YtGn1VJpq8cTb0XHk0cZ7+xzbLS6oabP+b5GWgRlnZesNurIvxCfIh" +
            "gQIDAQAB";
    private static final String DATA_FILE = "stubs/cdp/data.json";
    private static final String IMAGE_FILE = "stubs/cdp/image.png";
    private static final int UNREAD = 1;
    private static final int READ = 2;
    private static final int DELETE = 3;

    public final String gamificationToken = UUID.randomUUID().toString();
    private final Gson gson = new Gson();
    private final List<Hit> hits = new CopyOnWriteArrayList<>();
    private final Map<String, String> uids = new HashMap<>();
    private final Map<String, String> segments = new HashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final JsonArray catalogs;
    private final JsonArray games;
    private final JsonArray stories;
    private final Server server = new Server();
    private final EngineIoServer engineIoServer = new EngineIoServer();
    private final SocketIoNamespace inboxNamespace = new SocketIoServer(engineIoServer).namespace("/app-inbox");
    private String baseUrl;

    /** One request the stand-in received */
    public static class Hit {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final LocalDate date = LocalDate.now(ZoneId.systemDefault());

        Hit(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    public CdpStandIn() throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement message : data.getAsJsonArray("messages")) {
            messages.add(message.getAsJsonObject());
        }
        catalogs = data.getAsJsonArray("catalogs");
        games = data.getAsJsonArray("games");
        stories = data.getAsJsonArray("stories");
        inboxNamespace.on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            JSONObject auth = (JSONObject) socket.getConnectData();
            if (auth != null) {
                socket.joinRoom(auth.optString("lookupId"));
            }
        });
    }

    /** Starts on a free loopback port; returns the base URL to give the SDK as fenvalor.host */
    public String start() throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                engineIoServer.handleRequest(new HttpServletRequestWrapper(request) {
                    @Override
                    public boolean isAsyncSupported() {
                        return false;
                    }
                }, response);
            }
        }), "/socket.io/*");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                handle(request, response);
            }
        }), "/*");
        NativeWebSocketServletContainerInitializer.configure(context, (servletContext, configuration) ->
                configuration.addMapping(new ServletPathSpec("/socket.io/*"),
                        (upgradeRequest, upgradeResponse) -> new JettyWebSocketHandler(engineIoServer)));
        WebSocketUpgradeFilter.configure(context);
        server.setHandler(context);
        server.start();
        baseUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/";
        return baseUrl;
    }

    public void stop() throws Exception {
        engineIoServer.shutdown();
        server.stop();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The requests received on a path, oldest first */
    public List<Hit> hits(String path) {
        List<Hit> found = new ArrayList<>();
        for (Hit hit : hits) {
            if (hit.path.equals(path)) {
                found.add(hit);
            }
        }
        return found;
    }

    public void setSegment(String customerId, String segmentName) {
        synchronized (segments) {
            segments.put(customerId, segmentName);
        }
    }

    /** Adds an inbox message and sends it to the sockets of its lookup */
    public void addMessage(JsonObject message) throws JSONException {
        synchronized (messages) {
            messages.add(message);
        }
        JsonArray data = new JsonArray();
        data.add(message);
        JsonObject payload = new JsonObject();
        payload.add("data", data);
        inboxNamespace.broadcast(message.get("lookup_id").getAsString(), "messages", new JSONObject(payload.toString()));
    }

    private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI();
        String body = readBody(request);
        hits.add(new Hit(request.getMethod(), path, request.getQueryString(), body));
        if (request.getMethod().equals("GET")) {
            handleGet(path, request, response);
            return;
        }
        JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (path.equals("/app/identify")) {
            String key = json.get("portal_id").getAsString() + "/" + json.get("device_id");
            String uid;
            synchronized (uids) {
                uid = uids.computeIfAbsent(key, k -> UUID.randomUUID().toString());
            }
            JsonObject data = new JsonObject();
            data.addProperty("uid", uid);
            answer(response, data);
        } else if (path.equals("/event") || path.matches("/users/[^/]+/event") || path.equals("/interaction/v2")) {
            JsonObject data = new JsonObject();
            data.addProperty("received", hits(path).size());
            answer(response, data);
        } else if (path.startsWith("/access/api/app-inbox/")) {
            handleInbox(path.substring("/access/api/app-inbox/".length()), json, response);
        } else if (path.equals("/interaction/app")) {
            // the story that the tracked event triggers, if any
            JsonObject story = findStory("event", json.get("en"));
            JsonObject media = new JsonObject();
            media.addProperty("status", story != null);
            if (story != null) {
                media.addProperty("storyId", story.get("storyId").getAsInt());
                media.add("variantId", story.getAsJsonObject("content").get("variantId"));
                JsonObject webContents = new JsonObject();
                webContents.add("contents", story.get("content"));
                media.add("webContents", webContents);
            }
            answerRaw(response, 200, media);
        } else if (path.equals("/interaction/media-template/info")) {
            JsonObject story = findStory("storyId", json.get("selected_story_id"));
            if (story == null) {
                answerRaw(response, 404, new JsonObject());
                return;
            }
            JsonObject data = new JsonObject();
            data.add("codeModeSettings", story.get("codeModeSettings"));
            data.add("options", story.get("options"));
            answer(response, data);
        } else if (path.equals("/interaction/media-template/view-info")) {
            handleViewInfo(request, body, json, response);
        } else {
            answerRaw(response, 404, new JsonObject());
        }
    }

    private void handleGet(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (path.startsWith("/thestar/customer/")) {
            String customerId = path.substring("/thestar/customer/".length());
            JsonObject data = new JsonObject();
            data.addProperty("customerId", customerId);
            synchronized (segments) {
                data.addProperty("segmentName", segments.get(customerId));
            }
            data.addProperty("totalReadToday", countEventsToday(customerId));
            answer(response, data);
        } else if (path.startsWith("/api/gamification/")) {
            if (!("Bearer " + gamificationToken).equals(request.getHeader("Authorization"))) {
                answerRaw(response, 401, new JsonObject());
                return;
            }
            String rest = path.substring("/api/gamification/games".length());
            if (rest.isEmpty()) {
                JsonObject answer = new JsonObject();
                answer.add("data", games);
                answerRaw(response, 200, answer);
                return;
            }
            boolean byCode = rest.startsWith("/code/");
            String key = rest.substring(byCode ? "/code/".length() : 1);
            for (JsonElement game : games) {
                if (game.getAsJsonObject().get(byCode ? "code" : "id").getAsString().equals(key)) {
                    answer(response, game.getAsJsonObject());
                    return;
                }
            }
            answerRaw(response, 404, new JsonObject());
        } else if (path.startsWith("/images/")) {
            response.setContentType("image/png");
            response.getOutputStream().write(Files.readAllBytes(Paths.get(IMAGE_FILE)));
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("hits", hits(path).size());
            answer(response, data);
        }
    }

    private void handleInbox(String action, JsonObject body, HttpServletResponse response) throws IOException {
        JsonObject data = new JsonObject();
        synchronized (messages) {
            if (action.equals("message/performance")) {
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject message : messages) {
                    if (isVisible(message, body) && inCatalogs(message, body.getAsJsonArray("catalogs"))) {
                        found.add(message);
                    }
                }
                found.sort((a, b) -> b.get("date_created").getAsString().compareTo(a.get("date_created").getAsString()));
                int limit = body.get("limit").getAsInt();
                int from = (body.get("page").getAsInt() - 1) * limit;
                JsonArray entries = new JsonArray();
                for (int i = Math.max(from, 0); i < Math.min(from + limit, found.size()); i++) {
                    entries.add(found.get(i));
                }
                data.add("entries", entries);
                data.addProperty("total", found.size());
            } else if (action.equals("message/count-unread")) {
                int total = 0;
                for (JsonObject message : messages) {
                    if (isVisible(message, body) && message.get("status").getAsInt() == UNREAD) {
                        total++;
                    }
                }
                data.addProperty("total", total);
            } else if (action.equals("message")) {
                int updated = 0;
                for (JsonElement id : body.getAsJsonArray("ids")) {
                    for (JsonObject message : messages) {
                        if (isVisible(message, body) && message.get("item_id").getAsString().equals(id.getAsString())) {
                            message.addProperty("status", body.get("status").getAsInt());
                            updated++;
                        }
                    }
                }
                data.addProperty("status", updated > 0);
            } else if (action.equals("message/mark-all-as-read")) {
                String customerId = body.get("customer_id").getAsString();
                int updated = 0;
                for (JsonObject message : messages) {
                    if (message.get("lookup_id").getAsString().equals(customerId) && message.get("status").getAsInt() == UNREAD) {
                        message.addProperty("status", READ);
                        updated++;
                    }
                }
                data.addProperty("status", updated > 0);
            } else if (action.equals("catalog/performance")) {
                data.add("entries", catalogs);
            } else if (action.startsWith("message/")) {
                String id = action.substring("message/".length());
                for (JsonObject message : messages) {
                    if (isVisible(message, body) && message.get("item_id").getAsString().equals(id)) {
                        answer(response, message);
                        return;
                    }
                }
                answerRaw(response, 404, new JsonObject());
                return;
            }
        }
        answer(response, data);
    }

    private void handleViewInfo(HttpServletRequest request, String body, JsonObject json, HttpServletResponse response) throws IOException {
        String ts = request.getParameter("ts");
        String ri = request.getParameter("ri");
        String sn = request.getParameter("sn");
        JsonObject story = findStory("storyId", json.get("selected_story_id"));
        if (sn == null || ts == null || ri == null || story == null || !verify(body + ts + ri, sn)) {
            answerRaw(response, 403, new JsonObject());
            return;
        }
        JsonObject content = new JsonObject();
        content.add("html", story.get("html"));
        JsonObject trackingUrls = new JsonObject();
        String storyId = story.get("storyId").getAsString();
        trackingUrls.addProperty("impression", baseUrl + "tracking/impression?story_id=" + storyId);
        trackingUrls.addProperty("viewable", baseUrl + "tracking/viewable?story_id=" + storyId);
        JsonObject data = new JsonObject();
        data.add("content", content);
        data.add("trackingUrls", trackingUrls);
        answer(response, data);
    }

    private boolean verify(String signed, String signatureBase64) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(SDK_PUBLIC_KEY)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(signed.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isVisible(JsonObject message, JsonObject body) {
        return message.get("lookup_id").getAsString().equals(body.get("lookupId").getAsString())
                && message.get("lookup_type").getAsString().equals(body.get("lookupType").getAsString())
                && message.get("status").getAsInt() != DELETE;
    }

    private boolean inCatalogs(JsonObject message, JsonArray catalogIds) {
        if (catalogIds == null || catalogIds.size() == 0) {
            return true;
        }
        for (JsonElement id : message.getAsJsonArray("catalog_ids")) {
            if (catalogIds.contains(id)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject findStory(String key, JsonElement value) {
        for (JsonElement story : stories) {
            if (value != null && story.getAsJsonObject().get(key).getAsString().equals(value.getAsString())) {
                return story.getAsJsonObject();
            }
        }
        return null;
    }

    private int countEventsToday(String customerId) {
        int count = 0;
        for (Hit hit : hits("/event")) {
            JsonObject customers = hit.json().getAsJsonObject("dims").getAsJsonObject("customers");
            if (hit.date.equals(LocalDate.now(ZoneId.systemDefault())) && customers != null && customers.has("customer_id")
                    && customerId.equals(customers.get("customer_id").getAsString())) {
                count++;
            }
        }
        return count;
    }

    private String readBody(HttpServletRequest request) throws IOException {
        StringBuilder body = new StringBuilder();
        try (InputStreamReader reader = new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0; ) {
                body.append(buffer, 0, n);
            }
        }
        return body.toString();
    }

    private void answer(HttpServletResponse response, JsonElement data) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        answerRaw(response, 200, answer);
    }

    private void answerRaw(HttpServletResponse response, int status, JsonObject json) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(gson.toJson(json));
    }
}
