/*
 * Logs each method-channel call that a handler receives: its method name and arguments.
 */
package com.lordario.life.life_beer.util

import android.util.Log
import io.flutter.plugin.common.MethodCall

object LogUtil {
    fun logMethodCall(call: MethodCall, tag: String) {
        Log.d(tag, "onMethodCall: method=${call.method}, arguments=${call.arguments}")
    }
}
