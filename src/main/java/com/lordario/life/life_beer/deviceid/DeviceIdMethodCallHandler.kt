/*
 * Answers one Flutter call by returning the device's Settings.Secure.ANDROID_ID string. If reading
 * it fails, the stack trace is printed and the failure goes back to Dart as an error, with the
 * exception as its details.
 */
package com.lordario.life.life_beer.deviceid

import android.content.Context
import android.provider.Settings
import com.lordario.life.life_beer.util.LogUtil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class DeviceIdMethodCallHandler(
    private val context: Context
) : MethodChannel.MethodCallHandler, CoroutineScope by MainScope() {
    companion object {
        private const val TAG = "DeviceIdMethodCallHandler"

        private const val GET_DEVICE_ID_METHOD = "GET_DEVICE_ID_METHOD"
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Logs every incoming call before dispatch, whether or not its method name matches.
        LogUtil.logMethodCall(call, TAG)
        when (call.method) {
            GET_DEVICE_ID_METHOD -> {
                try {
                    // Read through the context's ContentResolver and sent to Dart as a plain
                    // string.
                    result.success(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error("", null, e)
                }
            }
        }
    }
}
