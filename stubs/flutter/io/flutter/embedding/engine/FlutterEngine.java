package io.flutter.embedding.engine;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Stand-in for Flutter's engine, which is not served here: one messenger for the channels, and a
 * navigation channel that logs each route pushed to Dart.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final NavigationChannel navigationChannel = new NavigationChannel();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    public static class DartExecutor {
        private final BinaryMessenger binaryMessenger = new BinaryMessenger();

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }

    public static class NavigationChannel {
        public void pushRoute(String route) {
            Log.i("NavigationChannel", "pushRoute " + route);
        }
    }
}
