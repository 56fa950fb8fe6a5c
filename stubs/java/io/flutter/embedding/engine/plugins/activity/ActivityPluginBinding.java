/*
 * Stand-in for the io.flutter embedding's ActivityPluginBinding (the embedding is not served here):
 * hands a plug-in the activity that hosts its engine.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
