/*
 * Takes the callee sub ID from a flow and uses the locally stored value when none arrives. It
 * starts TUTK only when an ID is available, then always tries to build the connection, logging
 * failures to file.
 */
package com.lordario.life.life_beer.telecom

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class CalleeSubIdCollector(
    private val service: PortSIPService,
    private val scope: CoroutineScope
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // 沒有收到calleeSubId時，改用本地紀錄的值
        val calleeSubId = value ?: service.getCalleeSubIdLocal()
        // A null communityCallPayload throws here, before anything is logged or started.
        val communityCallPayload = service.communityCallPayload!!

        service.reportLogToFile("MemberInfo紀錄的社區: ${communityCallPayload.calleeId}/$calleeSubId")
        if (calleeSubId != null) {
            service.initTUTK(calleeSubId)
        } else {
            service.reportLogToFile("initTUTK fail: calleeSubId is null")
        }
        try {

            // This runs even when initTUTK was skipped; any Exception is logged rather than
            // rethrown.
            service.buildConnection()
        } catch (e: Exception) {
            service.reportLogToFile("initializePortSIPSdk fail: $e")
        }
    }

}
