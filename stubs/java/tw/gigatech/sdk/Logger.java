/*
 * Stand-in for the tw.gigatech SDK's logger (not served here): writes to
 * android.util.Log.
 */
package tw.gigatech.sdk;

import android.util.Log;

public class Logger {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
