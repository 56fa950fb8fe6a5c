/*
 * Connects a Flutter method channel to the card payment screen. On `requestPrime`, it starts a
 * coroutine in its own main-thread scope and suspends until `TapPayActivity.startForResult`
 * returns. It then sends the result back to Flutter as JSON. Because the handler is also the
 * coroutine scope, each request runs on the main thread, and any exception is caught inside the
 * coroutine rather than escaping it.
 */
package com.lordario.life.life_beer.tappay

import android.app.Activity
import com.lordario.life.life_beer.util.LogUtil
import com.google.gson.Gson
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 處理來自 Flutter 的 Method Channel 調用，專門用於與 TapPay 功能互動。
 *
 * @property activity 當前的 Android Activity，用以啟動 `TapPayActivity`。
 */
class TapPayMethodCallHandler(
    private val activity: Activity,
) : MethodChannel.MethodCallHandler, CoroutineScope by MainScope() {

    companion object {
        private const val TAG = "TapPayMethodCallHandler"

        private const val REQUEST_PRIME_METHOD_NAME = "requestPrime"
    }

    /**
     * 處理從 Flutter 發送過來的 Method Call。
     * - 倣匹配到 `requestPrime`，則異步啟動 `TapPayActivity` 以獲取支付授權的 `prime`。
     * - 使用 Gson 將 `prime` 結果轉換為 JSON 字符串並返回給 Flutter。
     * - 捕獲異常並返回錯誤信息給 Flutter。
     *
     * @param call 來自 Flutter 的方法調用。
     * @param result 用來返回結果給 Flutter 的回調對象。
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        LogUtil.logMethodCall(call, TAG)

        when (call.method) {
            REQUEST_PRIME_METHOD_NAME -> {
                launch {
                    try {
                        // `startForResult` suspends, so Flutter is answered only after the
                        // activity returns its result. Each branch below replies to `result`
                        // exactly once, as a method channel requires.
                        val prime = TapPayActivity.startForResult(activity)
                        result.success(Gson().toJson(prime))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // The error reply uses an empty code and no message, and passes the
                        // exception object itself as its details.
                        result.error("", null, e)
                    }
                }
            }
        }
    }
}
