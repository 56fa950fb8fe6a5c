/*
 * Fetches the current callee sub ID with a blocking GET built from the call payload and member ID.
 * It writes both the request and the response to the session log. It then reads data.subId from
 * the JSON reply and emits it, recording success or failure in analytics.
 */
package com.lordario.life.life_beer.telecom

import android.util.Log
import com.lordario.life.life_beer.ga.FirebaseEventAnalytics
import com.lordario.life.life_beer.util.LogFileUtil
import java.net.URL
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * 透過api取得calleeSubId並emit
 */
internal suspend fun PortSIPService.emitCalleeSubIdFromApi(collector: FlowCollector<String>) {
    FirebaseEventAnalytics.logEvent(eventName = "doorphone_call_sub_id_api_start")

    Log.e(PortSIPService.TAG, "getCalleeSubId api start")
    val callerId = communityCallPayload?.callerId
    val callerSubId = communityCallPayload?.callerSubId
    val callerModelId = communityCallPayload?.callerModelId
    // Joins four payload fields with underscores; a null payload or field becomes the text "null",
    // e.g. A, 1, null, 2 gives "A_1_null_2".
    val key =
        "$callerId" + "_" + "$callerSubId" + "_" + "$callerModelId" + "_" + "${communityCallPayload?.callerModelSubId}"
    val memberId = beerPrefManager.memberId
    val calleeCommunityId = "${communityCallPayload?.communityId}"
    // Holds the full request URL; the callee ID goes in as GIGACommunityUnitId and the key as
    // GIGADeviceId. The host can be set with the system property community.api.host.
    val requestUrl =
        "${System.getProperty("community.api.host", "https://community-api.example")}/resident/api/v1/Giga/GetCurrentSubId?MemberId=$memberId&GIGACommunityId=$calleeCommunityId&GIGACommunityUnitId=${communityCallPayload?.calleeId}&GIGADeviceId=$key"
    LogFileUtil.appendTextToSessionLogFile(
        applicationContext,
        "取得subId request: $requestUrl"
    )
    // readBytes throws on network or stream errors, and nothing here catches them, so they reach
    // whoever collects this.
    val result = URL(requestUrl).readBytes().toString(Charsets.UTF_8)
    Log.d(PortSIPService.TAG, result)
    LogFileUtil.appendTextToSessionLogFile(applicationContext, "取得subId response: $result")
    //解析json
    val jsonObject = JSONObject(result)
    val dataObj = jsonObject.getJSONObject("data")
    // getJSONObject and getString throw JSONException when a key is missing; getString never
    // returns null, so only emptiness is left to test.
    val subId: String = dataObj.getString("subId")
    if (!subId.isNullOrEmpty()) {
        FirebaseEventAnalytics.logEvent(
            eventName = "doorphone_call_sub_id_api_success",
            params = mutableMapOf<String, Any>(
                "calleeSubId" to subId
            )
        )
    } else {
        FirebaseEventAnalytics.logEvent(eventName = "doorphone_call_sub_id_api_fail")
    }

    // An empty subId is still emitted; only the analytics event differs.
    collector.emit(subId)
}
