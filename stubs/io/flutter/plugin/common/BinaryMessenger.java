package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's messenger between the app's channels and the Dart side.
 * Messages stay method calls here; the engine's binary codec is not modelled.
 */
public interface BinaryMessenger {

    /**
     * The handler of calls that the Dart side makes on a channel; null removes it.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * A call that the app makes on a channel to the Dart side.
     */
    void send(String channel, MethodCall call);
}
