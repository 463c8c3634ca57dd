package io.flutter.view;

import android.content.Context;

/**
 * Stand-in for Flutter's FlutterMain, which is not served here: there is no engine to load.
 */
public class FlutterMain {
    public static void startInitialization(Context applicationContext) {
    }
}
