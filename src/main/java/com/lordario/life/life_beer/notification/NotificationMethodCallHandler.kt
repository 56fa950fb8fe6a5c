/*
 * Answers the Flutter method-channel call clearAllNotification by removing every notification the
 * app has posted. It then replies to the Dart side with a null success.
 */
package com.lordario.life.life_beer.notification

import android.app.NotificationManager
import android.content.Context
import com.lordario.life.life_beer.util.LogUtil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class NotificationMethodCallHandler(private val context: Context) :
    MethodChannel.MethodCallHandler {
    companion object {
        private const val TAG = "NotificationMethodCallHandler"
        private const val CLEAR_ALL_NOTIFICATION_METHOD_NAME = "clearAllNotification"
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        LogUtil.logMethodCall(call, TAG)
        when (call.method) {
            CLEAR_ALL_NOTIFICATION_METHOD_NAME -> {
                closeAllNotifications()
                // The reply is sent only after cancelAll returns, so the Dart caller can rely on
                // the notifications being gone.
                result.success(null)
            }
        }
    }

    /**
     * cancelAll removes only notifications posted by this app, not those of other apps.
     */
    private fun closeAllNotifications() {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }
}
