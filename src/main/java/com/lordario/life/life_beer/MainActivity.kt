/*
 * Hosts the Flutter UI and links native features to Dart. When the engine is configured, it binds
 * one MethodChannel per feature on the engine's binary messenger, each with its own handler. One
 * MyTelecomManager is created first and shared with the telecom handler. Activity results and
 * permission results go to the superclass first and then to the common dispatch helpers.
 */
package com.lordario.life.life_beer

import android.content.Intent
import com.lordario.common.activity.extension.dispatchActivityResult
import com.lordario.common.permission.extension.dispatchRequestPermissionsResult
import com.lordario.life.life_beer.deviceid.DeviceIdMethodCallHandler
import com.lordario.life.life_beer.notification.NotificationMethodCallHandler
import com.lordario.life.life_beer.permission.PermissionMethodCallHandler
import com.lordario.life.life_beer.renova.TutkMethodCallHandler
import com.lordario.life.life_beer.tappay.TapPayMethodCallHandler
import com.lordario.life.life_beer.telecom.MyTelecomManager
import com.lordario.life.life_beer.telecom.TelecomMethodCallHandler
import com.lordario.life.life_beer.util.ConnectivityUtil
import com.lordario.life.life_beer.webview.WebViewMethodCallHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    companion object {
        private const val TAG = "MainActivity"

        /**
         * Each name must match the channel name used on the Dart side exactly, or calls from Dart
         * never reach the handler bound here.
         */
        private const val WEB_VIEW_CHANNEL_NAME = "com.lordario.life.beer/webView"
        private const val NOTIFICATION_CHANNEL_NAME = "com.lordario.life.beer/notification"
        private const val TAP_PAY_CHANNEL_NAME = "com.lordario.life.beer/tapPay"
        private const val TELECOM_CHANNEL = "com.lordario.life.beer/Telecom"
        private const val PERMISSION_CHANNEL = "com.lordario.life.beer/Permission"
        private const val TUTK_CHANNEL = "com.lordario.life.beer/Tutk"
        private const val DEVICE_ID_CHANNEL = "com.lordario.life.beer/DeviceId"

        /**
         * Kept in the companion object, so every instance shares it; this class never assigns it,
         * so it is null unless other code sets it.
         */
        var sFlutterChannel: MethodChannel? = null
    }

    /**
     * Assigned in configureFlutterEngine; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var myTelecomManager: MyTelecomManager

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Must be created before the telecom channel below is bound, because that handler receives
        // this same instance.
        myTelecomManager = MyTelecomManager(this)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, WEB_VIEW_CHANNEL_NAME)
            .setMethodCallHandler(WebViewMethodCallHandler(this))

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, NOTIFICATION_CHANNEL_NAME)
            .setMethodCallHandler(NotificationMethodCallHandler(this))

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, TAP_PAY_CHANNEL_NAME)
            .setMethodCallHandler(TapPayMethodCallHandler(this))

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, TELECOM_CHANNEL)
            .setMethodCallHandler(TelecomMethodCallHandler(this, myTelecomManager))

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PERMISSION_CHANNEL)
            .setMethodCallHandler(PermissionMethodCallHandler(this))

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, TUTK_CHANNEL)
            .setMethodCallHandler(TutkMethodCallHandler(this))

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DEVICE_ID_CHANNEL)
            .setMethodCallHandler(DeviceIdMethodCallHandler(this))

        ConnectivityUtil.registerNetworkCallback(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Called after the superclass, so Flutter's own plugins see the result first; the helper
        // then routes the same request code and data onward.
        dispatchActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Follows the same order as above: the Flutter engine handles the permission result before
        // the common dispatcher receives it.
        dispatchRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
