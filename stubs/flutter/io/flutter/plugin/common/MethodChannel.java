package io.flutter.plugin.common;

import android.util.Log;

/**
 * Stand-in for Flutter's MethodChannel, which is not served here. invokeMethod reaches the handler
 * set for the same channel name on the same messenger; with none, the call is logged as sent to
 * Dart.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        MethodCallHandler handler = messenger.handlers.get(name);
        if (handler == null) {
            Log.i("MethodChannel", name + " to Dart: " + method + " " + arguments);
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), null);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
    }
}
