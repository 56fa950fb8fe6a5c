/*
 * Gives the collector the callee sub ID. It comes either as a one-value flow from the push payload
 * or from the API flow passed through retryWithTimeout.
 */
package com.lordario.life.life_beer.telecom

import com.lordario.life.life_beer.ga.FirebaseEventAnalytics
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * 收到FCM的calleeSubId不為null時
 * 就直接傳給CalleeSubIdCollector(emit變數)取值
 *
 * 如果calleeSubId是null
 * 那就會嘗試使用api獲取
 */

internal suspend fun PortSIPService.collectCalleeSubId(
    collector: FlowCollector<String?>,
    value: String?
) {
    if (value != null) {
        // The analytics event is inside the flow builder, so it fires only when emitAll collects
        // the flow, just before the single emit.
        collector.emitAll(flow {
            FirebaseEventAnalytics.logEvent("doorphone_call_sub_id_fcm")

            emit(value)
        })
    } else {
        collector.retryWithTimeout(2, timeoutCalleeSubId, getCalleeSubIdApi())
    }
}
