/*
 * Opens a WebSocket to a team messaging endpoint, turns incoming JSON text frames into typed
 * server packets for an EventListener, and serializes client packets back into JSON frames.
 * connect builds a ws or wss URL from the host, attaches a token taken from Preferences, and
 * registers this adapter, so the library later calls onConnected, onDisconnected, onConnectError
 * and onTextMessage. onTextMessage reads an envelope with "event", "params" and an optional
 * "confirm_id", answers any confirm_id through send, then decodes params with an adapter chosen by
 * event name. Moshi adapters for packet classes are built on first use and cached per event name
 * in two maps. The webSocket field is set by the first connect and never cleared, so an instance
 * can connect only once.
 */
package ru.telralor.td.call.service.network;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.telralor.td.call.model.client.BaseClientPacket;
import ru.telralor.td.call.model.client.ConfirmPacket;
import ru.telralor.td.call.model.server.AnswerPacket;
import ru.telralor.td.call.model.server.BuzzCancelServerPacket;
import ru.telralor.td.call.model.server.MuteAllPacket;
import ru.telralor.td.call.model.server.PanicPacket;
import ru.telralor.td.call.model.server.RejectServerPacket;
import ru.telralor.td.call.model.server.RestartPacket;
import ru.telralor.td.call.model.server.SoundServerPacket;
import ru.telralor.td.call.model.server.StatePacket;
import ru.telralor.td.call.model.server.TimePacket;
import ru.telralor.td.call.model.server.WarningPacket;
import ru.telralor.td.preferences.Preferences;
import ru.telralor.td.util.CommonUtils;

public class WebSocketClient extends WebSocketAdapter {
    private final String className = WebSocketClient.class.getSimpleName();

    private final String hostAddress;
    private final String team;
    private final EventListener listener;

    private final Moshi moshi;
    /**
     * Caches keyed by event name, filled lazily by send and onTextMessage, so each packet class
     * gets its adapter built once.
     */
    private final Map<String, JsonAdapter> clientPacketsAdapters;
    private final Map<String, JsonAdapter> serverPacketsAdapters;

    /**
     * Both hold the same Map<String, Object> adapter: the client one writes the outgoing envelope,
     * the server one parses incoming frames and the server.warning params.
     */
    private final JsonAdapter<Map<String, Object>> clientPacketAdapter;
    private final JsonAdapter<Map<String, Object>> serverPacketAdapter;

    /**
     * Set on every connect call and passed unchanged to onSocketConnected, so the listener can
     * tell a first connection from a reconnection.
     */
    private boolean reconnect;

    /**
     * Created by the first connect and left set after disconnect; its non-null state gates send,
     * confirm replies and any further connect.
     */
    private WebSocket webSocket;


    public interface EventListener {

        void onSocketConnected(boolean reconnect);

        void onSocketDisconnected();

        void onSocketConnectError();

        void onSocketReceivedTimePacket(@NonNull TimePacket timePacket);

        void onSocketReceivedPanicPacket(@NonNull PanicPacket panicPacket);

        void onSocketReceivedBuzzCancelPacket(@NonNull BuzzCancelServerPacket buzzCancelServerPacket);

        void onSocketReceivedWarningPacket(@NonNull WarningPacket warningPacket);

        void onSocketReceivedSoundServerPacket(@NonNull SoundServerPacket soundServerPacket);

        void onSocketReceivedStatePacket(@NonNull StatePacket statePacket);

        void onSocketReceivedAnswerPacket(@NonNull AnswerPacket answerPacket);

        void onSocketReceivedRestartPacket(@NonNull RestartPacket restartPacket);

        void onSocketReceivedRejectServerPacket(@NonNull RejectServerPacket rejectServerPacket);

        void onSocketReceivedMuteAllPacket(@NonNull MuteAllPacket muteAllPacket);

    }

    public WebSocketClient(String hostAddress, String team, EventListener listener) {
        this.hostAddress = hostAddress;
        this.team = team;
        this.listener = listener;

        this.moshi = new Moshi.Builder().build();

        this.clientPacketsAdapters = new HashMap<>();
        this.serverPacketsAdapters = new HashMap<>();

        // With this type Moshi decodes JSON objects into maps whose values are maps, lists,
        // strings, doubles, booleans or null, so "params" stays a generic value until an
        // event-specific adapter converts it.
        final ParameterizedType mapStringObjectType = Types.newParameterizedType(
                Map.class,
                String.class,
                Object.class
        );
        this.clientPacketAdapter = moshi.adapter(mapStringObjectType);
        this.serverPacketAdapter = moshi.adapter(mapStringObjectType);
    }

    /**
     * Uses the stored auth token only when the domain equals the configured host, ignoring case,
     * and that token is non-null; otherwise it returns the per-domain token, which may itself be
     * null and then makes connect throw.
     */
    static String retrieveToken(@NonNull Context context,
                                @NonNull String domain) {
        final Preferences preferences = Preferences.getInstance(context);
        final String uri = CommonUtils.normalizeHost(preferences.getHost());
        if (uri.equalsIgnoreCase(domain)) {
            String authToken = preferences.getAuthToken();
            if (authToken != null) return authToken;
        }
        return preferences.getToken(domain);
    }

    /**
     * Создание WebSocket-соединения
     *
     * @param context    контекст Android-приложения
     * @param reconnect  переподключение или новое подключение
     * @throws Exception при наличии ошибок
     */
    @SuppressWarnings("NullableProblems")
    public void connect(final Context context,
                        final boolean reconnect) throws Exception {
        // Assigned before the guard, so even a rejected second call overwrites the flag that a
        // later onConnected would report.
        this.reconnect = reconnect;

        if (webSocket != null)
            throw new Exception("Socket is already created");

        final String normalizedHost = CommonUtils.normalizeHost(hostAddress);
        final boolean isHttp = hostAddress.startsWith("http://");
        final String httpProtocol = isHttp ? "ws" : "wss";
        // The team string is appended without encoding, so for team "t" the path ends in
        // "/messaging/t?chan=1&sendme=server.time".
        final String url = httpProtocol + "://" + normalizedHost + "/messaging/" + team +
                "?chan=1&sendme=server.time";

        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "connect") +
                "Called, url: " + url);


        // Looked up against the normalized host, the same form used in the URL.
        final String token = retrieveToken(context, normalizedHost);
        if (token == null)
            throw new Exception("Token is null");

        // WebSocket-фабрика
        final WebSocketFactory webSocketFactory = new WebSocketFactory();
        // Timeout in milliseconds; a failed or timed-out handshake is reported through
        // onConnectError.
        webSocketFactory.setConnectionTimeout(5000);

        // WebSocket
        webSocket = webSocketFactory.createSocket(url);
        // The token travels only in the "Token" header of the handshake request.
        webSocket.addHeader("Token", token);
        webSocket.addListener(this);
        // Returns at once; the outcome arrives later through onConnected or onConnectError.
        webSocket.connectAsynchronously();
    }

    /**
     * Закрытие WebSocket-соединения
     */
    public void disconnect() {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "disconnect") +
                "Called");

        // Only closes the socket; the field stays set, so connect cannot be used again on this
        // instance.
        if (webSocket != null)
            webSocket.disconnect();
    }

    @Override
    public void onConnectError(@NonNull WebSocket websocket, WebSocketException exception) {
        // Every callback in this class is a no-op when no listener was given.
        if (listener != null)
            listener.onSocketConnectError();
    }

    @Override
    public void onConnected(final @NonNull WebSocket websocket,
                            final @NonNull Map<String, List<String>> headers) {
        if (listener != null)
            listener.onSocketConnected(reconnect);
    }

    @Override
    public void onDisconnected(final @NonNull WebSocket websocket,
                               final WebSocketFrame serverCloseFrame,
                               final WebSocketFrame clientCloseFrame,
                               final boolean closedByServer) {
        if (listener != null)
            listener.onSocketDisconnected();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onTextMessage(@NonNull WebSocket websocket, String text) {
        // Without a listener frames are dropped before parsing, so confirm_id acknowledgements are
        // not sent either.
        if (listener == null)
            return;

        Map<String, Object> event;

        try {
            // Malformed JSON throws and lands in the catch below, which only logs; a JSON null
            // literal yields null and the frame is ignored.
            event = serverPacketAdapter.fromJson(text);
            if (event == null)
                return;

            final Object eventValue = event.get("event");
            final Object paramsValue = event.get("params");
            final Object confirmPacketIDValue = event.get("confirm_id");

            // confirm_id передаётся вне параметров.
            if (confirmPacketIDValue != null && webSocket != null) {
                final ConfirmPacket confirmPacket = new ConfirmPacket(confirmPacketIDValue.toString());
                send(confirmPacket);
            }

            if ((paramsValue == null) || (eventValue == null))
                return;

            final String eventName = eventValue.toString();
            // Unknown event names fall through to default and are ignored without logging.
            switch (eventName) {
                case "server.call.reject": {
                    // Each case repeats this pattern: fetch the cached adapter for the event name,
                    // build and store it on first use, convert the already-parsed params map with
                    // fromJsonValue, and stop silently if that yields null.
                    JsonAdapter adapter =
                            serverPacketsAdapters.get(eventName);
                    if (adapter == null) {
                        adapter = moshi.adapter(RejectServerPacket.class);
                        serverPacketsAdapters.put(eventName, adapter);
                    }
                    final RejectServerPacket rejectServerPacket =
                            (RejectServerPacket) adapter.fromJsonValue(paramsValue);
                    if (rejectServerPacket == null)
                        return;
                    listener.onSocketReceivedRejectServerPacket(rejectServerPacket);
                    break;
                }

                case "server.call.buzzcancel": {
                    JsonAdapter adapter =
                            serverPacketsAdapters.get(eventName);
                    if (adapter == null) {
                        adapter = moshi.adapter(BuzzCancelServerPacket.class);
                        serverPacketsAdapters.put(eventName, adapter);
                    }
                    final BuzzCancelServerPacket buzzCancelServerPacket =
                            (BuzzCancelServerPacket) adapter.fromJsonValue(paramsValue);
                    if (buzzCancelServerPacket == null)
                        return;
                    listener.onSocketReceivedBuzzCancelPacket(buzzCancelServerPacket);
                    break;
                }

                case "server.time": {
                    JsonAdapter adapter =
                            serverPacketsAdapters.get(eventName);
                    if (adapter == null) {
                        adapter = moshi.adapter(TimePacket.class);
                        serverPacketsAdapters.put(eventName, adapter);
                    }
                    final TimePacket timePacket = (TimePacket) adapter.fromJsonValue(paramsValue);
                    if (timePacket == null)
                        return;
                    listener.onSocketReceivedTimePacket(timePacket);
                    break;
                }

                case "server.panic": {
                    JsonAdapter adapter =
                            serverPacketsAdapters.get(eventName);
                    if (adapter == null) {
                        adapter = moshi.adapter(PanicPacket.class);
                        serverPacketsAdapters.put(eventName, adapter);
                    }
                    final PanicPacket panicPacket = (PanicPacket) adapter.fromJsonValue(paramsValue);
                    if (panicPacket == null)
                        return;
                    listener.onSocketReceivedPanicPacket(panicPacket);
                    break;
                }

                case "server.warning": {
                    // Warnings are decoded by hand: "message" is required and converted with
                    // toString, while "orig" is passed through as its raw decoded value, possibly
                    // null.
                    final Map<String, Object> params = serverPacketAdapter.fromJsonValue(paramsValue);
                    if (params == null)
                        return;

                    final Object messageValue = params.get("message");
                    if (messageValue == null)
                        return;
                    final Object origValue = params.get("orig");

                    final WarningPacket warningPacket =
                            new WarningPacket(messageValue.toString(), origValue);
                    listener.onSocketReceivedWarningPacket(warningPacket);
                    break;
                }

                case "server.call.sound": {
                    JsonAdapter adapter =
                            serverPacketsAdapters.get(eventName);
                    if (adapter == null) {
                        adapter = moshi.adapter(SoundServerPacket.class);
                        serverPacketsAdapters.put(eventName, adapter);
                    }
                    final SoundServerPacket soundServerPacket =
                            (SoundServerPacket) adapter.fromJsonValue(paramsValue);
                    if (soundServerPacket == null)
                        return;
                    listener.onSocketReceivedSoundServerPacket(soundServerPacket);
                    break;
                }

                case "server.call.state": {
                    JsonAdapter adapter =
                            serverPacketsAdapters.get(eventName);
                    if (adapter == null) {
                        adapter = moshi.adapter(StatePacket.class);
                        serverPacketsAdapters.put(eventName, adapter);
                    }
                    final StatePacket statePacket = (StatePacket) adapter.fromJsonValue(paramsValue);
                    if (statePacket == null)
                        return;
                    listener.onSocketReceivedStatePacket(statePacket);
                    break;
                }

                case "server.call.answer": {
                    JsonAdapter adapter =
                            serverPacketsAdapters.get(eventName);
                    if (adapter == null) {
                        adapter = moshi.adapter(AnswerPacket.class);
                        serverPacketsAdapters.put(eventName, adapter);
                    }
                    final AnswerPacket answerPacket = (AnswerPacket) adapter.fromJsonValue(paramsValue);
                    if (answerPacket == null)
                        return;
                    listener.onSocketReceivedAnswerPacket(answerPacket);
                    break;
                }

                case "server.call.restart": {
                    JsonAdapter adapter =
                            serverPacketsAdapters.get(eventName);
                    if (adapter == null) {
                        adapter = moshi.adapter(RestartPacket.class);
                        serverPacketsAdapters.put(eventName, adapter);
                    }
                    final RestartPacket restartPacket =
                            (RestartPacket) adapter.fromJsonValue(paramsValue);
                    if (restartPacket == null)
                        return;
                    listener.onSocketReceivedRestartPacket(restartPacket);
                    break;
                }

                case "server.call.muteall": {
                    JsonAdapter adapter =
                            serverPacketsAdapters.get(eventName);
                    if (adapter == null) {
                        adapter = moshi.adapter(MuteAllPacket.class);
                        serverPacketsAdapters.put(eventName, adapter);
                    }
                    final MuteAllPacket muteAllPacket =
                            (MuteAllPacket) adapter.fromJsonValue(paramsValue);
                    if (muteAllPacket == null)
                        return;
                    listener.onSocketReceivedMuteAllPacket(muteAllPacket);
                    break;
                }

                default:
                    break;
            }

        } catch (Exception error) {
            Log.e("VoIPFlutterPlugin", "[" + className + ".onTextMessage] "
                    + error);
        }
    }

    /**
     * Отправка событий клиента в формате JSON
     *
     * @param packet событие клиента
     * @param <T>    тип события клиента
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseClientPacket> void send(final @NonNull T packet) {
        // Calling send before connect does nothing and reports nothing.
        if (webSocket == null)
            return;

        final String tag = String.format("[%s.%s] ", className, "send");

        try {
            // The cache is keyed by event name rather than class, so packet classes sharing an
            // event name share whichever adapter was built first.
            final String eventName = packet.getEventName();
            JsonAdapter jsonAdapter =
                    clientPacketsAdapters.get(eventName);
            if (jsonAdapter == null) {
                final Class<T> clazz = (Class<T>) packet.getClass();
                jsonAdapter = moshi.adapter(clazz);
                clientPacketsAdapters.put(eventName, jsonAdapter);
            }
            // The packet becomes a generic map that is nested under "params", giving frames shaped
            // {"event": name, "params": {...}}.
            final Object paramsValue = jsonAdapter.toJsonValue(packet);

            final Map<String, Object> event = new HashMap<>();
            event.put("event", eventName);
            event.put("params", paramsValue);

            final String message = clientPacketAdapter.toJson(event);
            // Messages with event name client.confirm are sent without a log line; all others are
            // logged in full.
            if (!"client.confirm".equals(eventName))
                Log.i("VoIPFlutterPlugin", tag + message);
            webSocket.sendText(message);

        } catch (Exception error) {
            Log.e("VoIPFlutterPlugin", "Error: " + error);
        }
    }
}
