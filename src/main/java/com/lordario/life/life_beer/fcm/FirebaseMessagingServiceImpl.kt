/*
 * Receives Firebase Cloud Messaging pushes and acts on community call pushes. Each message's data
 * map is flattened into a JSON string and parsed into RenovaFcmCommunityCallPayload. For
 * COMMUNITY_CALL, the push is recorded in analytics, a new log session stores the payload without
 * its LoginPassword, and the whole JSON goes to PortSIPService.addCommunityCallViaFcm. Any other
 * action, or any exception along the way, is dropped after a debug log.
 */
package com.lordario.life.life_beer.fcm

import android.util.Log
import com.lordario.life.life_beer.fcm.model.RenovaFcmAction
import com.lordario.life.life_beer.fcm.model.RenovaFcmCommunityCallPayload
import com.lordario.life.life_beer.fcm.model.withoutLoginPassword
import com.lordario.life.life_beer.ga.FirebaseEventAnalytics
import com.lordario.life.life_beer.telecom.PortSIPService
import com.lordario.life.life_beer.util.LogFileUtil
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

class FirebaseMessagingServiceImpl : FirebaseMessagingService() {
    companion object {
        private const val TAG = "FirebaseMessagingServiceImpl"
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "onMessageReceived: data=${message.data - "LoginPassword"}")
        // parsePayload always returns a string, so handleRenovaMessage runs for every message,
        // including ones that lack all of these keys.
        val payload = parsePayload(message)
        payload?.let { handleRenovaMessage(it) }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    private fun handleRenovaMessage(payloadJson: String) {
        try {
            val payloadType =
                object : TypeToken<RenovaFcmCommunityCallPayload>() {}.type
            val gson = GsonBuilder()
                .setDateFormat("yyyy/MM/dd HH:mm:ss")
                .create()
            val payload = gson.fromJson<RenovaFcmCommunityCallPayload>(payloadJson, payloadType)
            Log.d(TAG, "handleRenovaMessage:${payload.action}")
            // Only COMMUNITY_CALL is acted on; any other action falls to the empty branch and the
            // message is ignored.
            when (payload.action) {
                RenovaFcmAction.COMMUNITY_CALL -> {
                    // 埋點
                    val params = mutableMapOf(
                        "calleeId" to payload.calleeId,
                        "calleeSubId" to payload.calleeSubId,
                    )
                    // Logged before any call handling, so the event is recorded even if a later
                    // step throws.
                    FirebaseEventAnalytics.logEvent(
                        "doorphone_receive_fcm_community",
                        params
                    )
                    // 啟動新的日誌會話
                    LogFileUtil.startNewLogSession("來電呼叫", "${payload.calleeId}_${payload.calleeSubId}")
                    LogFileUtil.appendTextToSessionLogFile(applicationContext, "\n")
                    LogFileUtil.appendTextToSessionLogFile(applicationContext, "收到VOIP推播")
                    LogFileUtil.appendTextToSessionLogFile(applicationContext, payloadJson.withoutLoginPassword())
                    // 來電呼叫
                    PortSIPService.addCommunityCallViaFcm(this, payloadJson)
                }

                else -> {}
            }
        } catch (e: Exception) {
            // Any exception from parsing, analytics, file logging or the service call ends here
            // and is only logged at debug level.
            Log.d(TAG, "not giga fcm payload")
        }

    }

    private fun parsePayload(remoteMessage: RemoteMessage): String? {
        // Reads sixteen fixed keys from the data map; each one is null when the push lacks that
        // key.
        val callerSubID = remoteMessage.data["CallerSubID"]
        val callerModelID = remoteMessage.data["CallerModelID"]
        val action = remoteMessage.data["action"]
        val serial = remoteMessage.data["serial"]
        val callerName = remoteMessage.data["CallerName"]
        val calleeID = remoteMessage.data["CalleeID"]
        val callerID = remoteMessage.data["CallerID"]
        val callerIP = remoteMessage.data["CallerIP"]
        val jpg = remoteMessage.data["JPG"]
        val time = remoteMessage.data["Time"]
        val communityID = remoteMessage.data["CommunityID"]
        val loginPassword = remoteMessage.data["LoginPassword"]
        val callerModelSubId = remoteMessage.data["CallerModelSubID"]
        val calleeSubID = remoteMessage.data["CalleeSubID"]
        val loginUID = remoteMessage.data["LoginUID"]
        val gmtiOs = remoteMessage.data["GMTiOS"]

        // Values are placed between quotes as they are. A missing key becomes the four letters
        // null, so a push with no CallerIP yields "CallerIP":"null".
        return "{" +
                "\"CallerSubID\":\"" + callerSubID + "\"," +
                "\"CallerModelID\":\"" + callerModelID + "\"," +
                "\"action\":\"" + action + "\"," +
                "\"serial\":\"" + serial + "\"," +
                "\"CallerName\":\"" + callerName + "\"," +
                "\"CalleeID\":\"" + calleeID + "\"," +
                "\"CallerID\":\"" + callerID + "\"," +
                "\"CallerIP\":\"" + callerIP + "\"," +
                "\"JPG\":\"" + jpg + "\"," +
                "\"Time\":\"" + time + "\"," +
                "\"CommunityID\":\"" + communityID + "\"," +
                "\"LoginPassword\":\"" + loginPassword + "\"," +
                "\"CallerModelSubID\":\"" + callerModelSubId + "\"," +
                "\"CalleeSubID\":\"" + calleeSubID + "\"," +
                "\"LoginUID\":\"" + loginUID + "\"," +
                "\"GMTiOS\":\"" + gmtiOs + "\"" +
                "}"
    }
}
