/*
 * Serves a Flutter method channel with one action: opening the common web view screen at the
 * "url" argument. It replies null once the screen is started; a missing "url" is answered with a
 * "bad input" error.
 */
package com.lordario.life.life_beer.webview

import android.app.Activity
import com.lordario.life.life_beer.util.LogUtil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class WebViewMethodCallHandler(private val activity: Activity) : MethodChannel.MethodCallHandler {
    companion object {
        private const val TAG = "WebViewMethodCallHandler"
        private const val OPEN_WEB_VIEW_METHOD_NAME = "OPEN_WEB_VIEW_METHOD_NAME"
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        LogUtil.logMethodCall(call, TAG)
        when (call.method) {
            OPEN_WEB_VIEW_METHOD_NAME -> {
                val url = call.argument<String>("url")
                if (url == null) {
                    result.error("bad input", null, null)
                    return
                }
                CommonWebViewActivity.open(activity, url)
                result.success(null)
            }
        }
    }
}
