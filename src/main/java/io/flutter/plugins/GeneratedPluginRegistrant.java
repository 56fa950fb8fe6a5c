/*
 * Adds the intercom plug-in to a Flutter engine. If building or adding the plug-in throws, the
 * error is logged and swallowed, so the engine still starts without that plug-in.
 */
package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file. Registers the app's plug-ins with the engine that FlutterActivity creates.
 */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new epic.life.via_intercom.ViaIntercomPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin via_intercom, epic.life.via_intercom.ViaIntercomPlugin", e);
    }
  }
}
