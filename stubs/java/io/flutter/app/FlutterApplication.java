/*
 * Stand-in for the io.flutter embedding's FlutterApplication (the embedding is not served here): a
 * plain android.app.Application.
 */
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
