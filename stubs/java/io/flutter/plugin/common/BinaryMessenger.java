/*
 * Stand-in for the io.flutter embedding's BinaryMessenger (the embedding is not served here). It
 * keeps each channel's handler; the Dart side (tests, the start console) delivers a call with
 * send and reads the reply through the Result it passes. A handler that throws is answered with
 * an error, as the embedding does.
 */
package io.flutter.plugin.common;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private static final String TAG = "BinaryMessenger";
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Delivers a Dart-side call on the calling thread; a channel without a handler answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, reply);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to handle method call " + call.method + " on " + channel, e);
            reply.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }
}
