package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Dart side of the Flutter engine (not in this project): runs and tests call the
 * app's channels here as the Flutter screens would, and read what the app sent them.
 */
public class DartSideMessenger implements BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new LinkedHashMap<>();
    private final List<Map.Entry<String, MethodCall>> sent = new ArrayList<>();

    @Override
    public synchronized void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void send(String channel, MethodCall call) {
        sent.add(Map.entry(channel, call));
    }

    /**
     * The channels that have a handler, in the order they were registered.
     */
    public synchronized Set<String> channels() {
        return new LinkedHashSet<>(handlers.keySet());
    }

    /**
     * Calls a method on a channel; the reply fills in when the handler answers.
     */
    public Reply invoke(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        Reply reply = new Reply();
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /**
     * The calls the app sent on a channel, in order.
     */
    public synchronized List<MethodCall> sentOn(String channel) {
        List<MethodCall> calls = new ArrayList<>();
        for (Map.Entry<String, MethodCall> entry : sent) {
            if (entry.getKey().equals(channel)) {
                calls.add(entry.getValue());
            }
        }
        return calls;
    }

    /**
     * What a handler answered: nothing yet, a success value, an error or not implemented.
     */
    public static class Reply implements MethodChannel.Result {
        public enum Kind { NONE, SUCCESS, ERROR, NOT_IMPLEMENTED }

        private Kind kind = Kind.NONE;
        private Object value;
        private String errorCode;
        private int answers;

        @Override
        public synchronized void success(Object result) {
            answer(Kind.SUCCESS);
            value = result;
        }

        @Override
        public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
            answer(Kind.ERROR);
            this.errorCode = errorCode;
        }

        @Override
        public synchronized void notImplemented() {
            answer(Kind.NOT_IMPLEMENTED);
        }

        private void answer(Kind kind) {
            this.kind = kind;
            answers++;
        }

        public synchronized Kind kind() {
            return kind;
        }

        public synchronized Object value() {
            return value;
        }

        public synchronized String errorCode() {
            return errorCode;
        }

        /**
         * How often the handler answered; a channel answers each call at most once.
         */
        public synchronized int answers() {
            return answers;
        }

        @Override
        public synchronized String toString() {
            return kind == Kind.ERROR ? "error " + errorCode : kind + (kind == Kind.SUCCESS ? " " + value : "");
        }
    }
}
