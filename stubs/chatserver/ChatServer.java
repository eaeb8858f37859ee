package chatserver;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * A small working replacement of the chat server (the real one can't be had here), on loopback
 * only, written from what the app sends and expects. It serves the same API over HTTP and, with
 * its own certificate, over HTTPS; every request and socket upgrade without the Token header it
 * was started with gets 401.
 *
 * - WebSocket /messaging/{team}: sends server.time on open; client.call.offer joins the app's
 *   user to that chat's call and is answered with server.call.answer and server.call.state;
 *   client.call.sound comes back as server.call.sound; client.call.leave and
 *   client.call.buzzcancel take the user out, and an emptied call is finished. Every message it
 *   sends carries a confirm_id; the client.confirm answers are kept.
 * - PUT /api/v3/teams/{team}/{contacts|groups|tasks}/{chat}/call {"audiorecord": b},
 *   POST /api/v3/teams/{team}/ws/{event} (a client event over HTTP),
 *   POST /api/v3/teams/{team}/messages/{chat} {"text": …}, and GET of the images it holds.
 *
 * A run or test acts as the other side of a call through join, leave, finish, reject and send,
 * and reads what the app sent through received.
 */
public final class ChatServer implements Closeable {

    /** The jid under which the app's user stands in a call's onliners. */
    public static final String USER_JID = "me";

    /** One thing the app sent: over "ws" or "http", its event (or "METHOD path") and its body. */
    public static final class Received {
        public final String via;
        public final String event;
        public final Map<String, Object> params;

        Received(String via, String event, Map<String, Object> params) {
            this.via = via;
            this.event = event;
            this.params = params;
        }

        @Override
        public String toString() {
            return via + " " + event + " " + params;
        }
    }

    private static final class CallState {
        final String uid = UUID.randomUUID().toString();
        final Map<String, Boolean> members = new LinkedHashMap<>();
        String start;
        String finish;
        boolean audioRecord;
    }

    private final String token;
    private final MockWebServer http = new MockWebServer();
    private final MockWebServer https = new MockWebServer();
    private final HeldCertificate certificate;
    private final JsonAdapter<Map<String, Object>> json = new Moshi.Builder().build()
            .adapter(Types.newParameterizedType(Map.class, String.class, Object.class));
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Set<String> confirmed = ConcurrentHashMap.newKeySet();
    private final Map<String, List<WebSocket>> sockets = new ConcurrentHashMap<>();
    private final Map<String, CallState> calls = new HashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public ChatServer(String token) throws IOException {
        this.token = token;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return ChatServer.this.dispatch(request);
            }
        };
        http.setDispatcher(dispatcher);
        https.setDispatcher(dispatcher);
        https.useHttps(serverCertificates.sslSocketFactory(), false);
        http.start(loopback, 0);
        https.start(loopback, 0);
    }

    /** The host for ws:// and http://, as the call's host extra and Flutter's host setting take it. */
    public String httpHost() {
        return "http://127.0.0.1:" + http.getPort();
    }

    /** The host that https:// URLs are built on. */
    public String httpsHost() {
        return "127.0.0.1:" + https.getPort();
    }

    /**
     * Writes a trust store holding this server's certificate; a run trusts it through the
     * javax.net.ssl.trustStore settings.
     */
    public File writeTrustStore(File file, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, password);
        store.setCertificateEntry("chat-server", certificate.certificate());
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, password);
        }
        return file;
    }

    public void putImage(String path, byte[] bytes) {
        images.put(path, bytes);
    }

    public List<Received> received() {
        return new ArrayList<>(received);
    }

    public Set<String> confirmed() {
        return Collections.unmodifiableSet(confirmed);
    }

    /** Closes every open socket from the server's side. */
    public void closeSockets() {
        for (List<WebSocket> list : sockets.values()) {
            for (WebSocket socket : list) {
                socket.close(1001, "going away");
            }
        }
    }

    // The other side of a call.

    /** Another user joins the chat's call; with two members it starts. */
    public synchronized void join(String team, String chat, String jid) {
        CallState call = call(team, chat);
        call.members.put(jid, false);
        sendState(team, chat, call);
    }

    /** Another user leaves the chat's call; an emptied call is finished. */
    public synchronized void leave(String team, String chat, String jid) {
        CallState call = call(team, chat);
        call.members.remove(jid);
        if (call.members.isEmpty()) {
            finish(team, chat);
        } else {
            sendState(team, chat, call);
        }
    }

    public synchronized void finish(String team, String chat) {
        CallState call = call(team, chat);
        call.members.clear();
        call.finish = now();
        sendState(team, chat, call);
        calls.remove(team + "/" + chat);
    }

    /** The other side rejects the call. */
    public synchronized void reject(String team, String chat, String reason) {
        CallState call = call(team, chat);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("jid", chat);
        params.put("uid", call.uid);
        params.put("reason", reason);
        send(team, "server.call.reject", params);
    }

    /** Sends any server event to the team's sockets, with a confirm_id. */
    public void send(String team, String event, Map<String, Object> params) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("event", event);
        message.put("params", params);
        message.put("confirm_id", UUID.randomUUID().toString());
        String text = json.toJson(message);
        for (WebSocket socket : sockets.getOrDefault(team, Collections.emptyList())) {
            socket.send(text);
        }
    }

    @Override
    public void close() throws IOException {
        // Sockets are closed first, and given a moment to finish their close handshakes.
        closeSockets();
        long end = System.currentTimeMillis() + 2000;
        while (sockets.values().stream().anyMatch(list -> !list.isEmpty()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        http.shutdown();
        https.shutdown();
    }

    // Serving.

    private MockResponse dispatch(RecordedRequest request) {
        if (!token.equals(request.getHeader("Token"))) {
            return new MockResponse().setResponseCode(401);
        }
        String path = request.getRequestUrl().encodedPath();
        String[] parts = path.split("/");
        if (path.startsWith("/messaging/") && parts.length == 3) {
            return new MockResponse().withWebSocketUpgrade(new Socket(parts[2]));
        }
        if ("GET".equals(request.getMethod()) && images.containsKey(path)) {
            return new MockResponse().setBody(new Buffer().write(images.get(path)))
                    .setHeader("Content-Type", "image/png");
        }
        // /api/v3/teams/{team}/...
        if (parts.length < 6 || !path.startsWith("/api/v3/teams/")) {
            return new MockResponse().setResponseCode(404);
        }
        String team = parts[4];
        Map<String, Object> body;
        try {
            body = json.fromJson(request.getBody().readUtf8());
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400);
        }
        if (body == null) {
            return new MockResponse().setResponseCode(400);
        }
        String method = request.getMethod();
        if ("POST".equals(method) && parts.length == 7 && "ws".equals(parts[5])) {
            received.add(new Received("http", parts[6], body));
            clientEvent(team, parts[6], body);
            return ok();
        }
        if ("POST".equals(method) && parts.length == 7 && "messages".equals(parts[5]) && body.get("text") instanceof String) {
            received.add(new Received("http", method + " " + path, body));
            return ok();
        }
        if ("PUT".equals(method) && parts.length == 8 && "call".equals(parts[7])
                && parts[5].matches("contacts|groups|tasks") && body.get("audiorecord") instanceof Boolean) {
            received.add(new Received("http", method + " " + path, body));
            synchronized (this) {
                CallState call = call(team, parts[6]);
                call.audioRecord = (Boolean) body.get("audiorecord");
                sendState(team, parts[6], call);
            }
            return ok();
        }
        return new MockResponse().setResponseCode(404);
    }

    private static MockResponse ok() {
        return new MockResponse().setBody("{\"result\":true}").setHeader("Content-Type", "application/json");
    }

    private final class Socket extends WebSocketListener {
        private final String team;

        Socket(String team) {
            this.team = team;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.computeIfAbsent(team, t -> new CopyOnWriteArrayList<>()).add(webSocket);
            send(team, "server.time", Collections.singletonMap("time", now()));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                Map<String, Object> message = json.fromJson(text);
                String event = String.valueOf(message.get("event"));
                @SuppressWarnings("unchecked")
                Map<String, Object> params = (Map<String, Object>) message.get("params");
                received.add(new Received("ws", event, params));
                clientEvent(team, event, params);
            } catch (IOException | RuntimeException e) {
                webSocket.close(1003, "unreadable message");
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            sockets.getOrDefault(team, Collections.emptyList()).remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.getOrDefault(team, Collections.emptyList()).remove(webSocket);
        }
    }

    private synchronized void clientEvent(String team, String event, Map<String, Object> params) {
        String chat = String.valueOf(params.get("jid"));
        switch (event) {
            case "client.confirm":
                confirmed.add(String.valueOf(params.get("confirm_id")));
                break;
            case "client.call.offer": {
                CallState call = call(team, chat);
                call.members.put(USER_JID, Boolean.TRUE.equals(params.get("muted")));
                Map<String, Object> candidate = new LinkedHashMap<>();
                candidate.put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + http.getPort() + " typ host");
                candidate.put("sdpMLineIndex", 0);
                candidate.put("sdpMid", "audio");
                Map<String, Object> jsep = new LinkedHashMap<>();
                jsep.put("type", "answer");
                jsep.put("sdp", answerTo(String.valueOf(params.get("sdp"))));
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("jid", chat);
                answer.put("uid", call.uid);
                answer.put("onliners", onliners(call));
                answer.put("candidates", Collections.singletonList(candidate));
                answer.put("jsep", jsep);
                send(team, "server.call.answer", answer);
                sendState(team, chat, call);
                break;
            }
            case "client.call.sound": {
                CallState call = call(team, chat);
                boolean muted = Boolean.TRUE.equals(params.get("muted"));
                call.members.put(USER_JID, muted);
                Map<String, Object> sound = new LinkedHashMap<>();
                sound.put("jid", chat);
                sound.put("muted", muted);
                send(team, "server.call.sound", sound);
                break;
            }
            case "client.call.leave":
            case "client.call.buzzcancel":
            case "client.call.reject": {
                CallState call = calls.get(team + "/" + chat);
                if (call == null) {
                    break;
                }
                // The app's user is out; only the other members would hear of it, unless the
                // call is over.
                call.members.remove(USER_JID);
                if (call.members.isEmpty() || "client.call.reject".equals(event)) {
                    finish(team, chat);
                }
                break;
            }
            default:
                // client.call.trickle and the rest are kept in received only.
                break;
        }
    }

    private CallState call(String team, String chat) {
        return calls.computeIfAbsent(team + "/" + chat, key -> new CallState());
    }

    private void sendState(String team, String chat, CallState call) {
        if (call.start == null && call.finish == null && call.members.size() > 1) {
            call.start = now();
        }
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("jid", chat);
        state.put("uid", call.uid);
        state.put("audiorecord", call.audioRecord);
        state.put("buzz", call.members.size() < 2 && call.finish == null);
        state.put("finish", call.finish);
        state.put("start", call.start);
        state.put("onliners", onliners(call));
        send(team, "server.call.state", state);
    }

    private static List<Map<String, Object>> onliners(CallState call) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Boolean> member : call.members.entrySet()) {
            Map<String, Object> onliner = new LinkedHashMap<>();
            onliner.put("jid", member.getKey());
            onliner.put("icon", null);
            onliner.put("display_name", member.getKey());
            onliner.put("muted", member.getValue());
            list.add(onliner);
        }
        return list;
    }

    /** The server's answer to an offer: the same media, its own ICE credentials, the active role. */
    private static String answerTo(String offer) {
        StringBuilder answer = new StringBuilder();
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("o=")) {
                line = "o=- 1 2 IN IP4 127.0.0.1";
            } else if (line.startsWith("a=ice-ufrag:")) {
                line = "a=ice-ufrag:server";
            } else if (line.startsWith("a=ice-pwd:")) {
                line = "a=ice-pwd:serverpassword0000000000";
            } else if (line.equals("a=setup:actpass")) {
                line = "a=setup:active";
            } else if (line.startsWith("a=ssrc:") || line.startsWith("a=candidate:")) {
                continue;
            }
            answer.append(line).append("\r\n");
        }
        return answer.toString();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
