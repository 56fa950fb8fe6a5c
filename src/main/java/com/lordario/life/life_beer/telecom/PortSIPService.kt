/*
 * Runs one incoming door-phone call in the background. A community-call push starts it with the
 * call payload; it then finds the callee sub id (push, community API or the local record), starts
 * the tunnel to the door phone through TutkService, sets up the SIP engine to take the door
 * phone's INVITE and waits for it. The INVITE is rung through telecom; the call screen binds here
 * to answer, mute and hang up, and telecom's reject and disconnect reach the call through the
 * companion's helpers.
 */
package com.lordario.life.life_beer.telecom

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.gson.GsonBuilder
import com.lordario.common.context.extension.startForegroundService
import com.lordario.common.context.extension.startService
import com.lordario.common.service.ServiceInstanceBinder
import com.lordario.life.life_beer.Application
import com.lordario.life.life_beer.R
import com.lordario.life.life_beer.fcm.model.RenovaFcmCommunityCallPayload
import com.lordario.life.life_beer.ga.EventLog
import com.lordario.life.life_beer.ga.FirebaseEventAnalytics
import com.lordario.life.life_beer.pref.BeerPrefManager
import com.lordario.life.life_beer.renova.TutkService
import com.lordario.life.life_beer.telecom.model.PortSIPComingCall
import com.lordario.life.life_beer.util.ContextUtil
import com.lordario.life.life_beer.util.LogFileUtil
import com.lordario.life.life_beer.util.NetworkUtils
import com.portsip.OnPortSIPEvent
import com.portsip.PortSIPVideoRenderer
import com.portsip.PortSipEnumDefine
import com.portsip.PortSipSdk
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class PortSIPService : Service(),
    OnPortSIPEvent by OnPortSIPEventBuilder.default,
    CoroutineScope by MainScope() {

    companion object {
        const val TAG = "PortSIPService"
        private const val ACTION_ADD_COMMUNITY_CALL_VIA_FCM = "ACTION_ADD_COMMUNITY_CALL_VIA_FCM"
        private const val ACTION_REJECT_CURRENT_CALL = "ACTION_REJECT_CURRENT_CALL"
        private const val ACTION_HANG_UP_CURRENT_CALL = "ACTION_HANG_UP_CURRENT_CALL"
        private const val EXTRA_COMMUNITY_CALL_PAYLOAD_JSON = "EXTRA_COMMUNITY_CALL_PAYLOAD_JSON"
        private const val NOTIFICATION_CHANNEL_ID = "PORTSIP_NOTIFICATION_CHANNEL_ID"
        private const val NOTIFICATION_ID = 2

        /**
         * The local SIP port; TutkService's tunnel client forwards the door phone's SIP here.
         */
        private const val SIP_PORT = 5062

        /**
         * SIP status sent when the resident rejects the call.
         */
        private const val SIP_BUSY_HERE = 486

        fun addCommunityCallViaFcm(context: Context, payloadJson: String) {
            context.startForegroundService<PortSIPService>(
                ACTION_ADD_COMMUNITY_CALL_VIA_FCM,
                mapOf(EXTRA_COMMUNITY_CALL_PAYLOAD_JSON to payloadJson)
            )
        }

        fun rejectCurrentCall(context: Context) {
            context.startService<PortSIPService>(ACTION_REJECT_CURRENT_CALL)
        }

        fun hangUpCurrentCall(context: Context) {
            context.startService<PortSIPService>(ACTION_HANG_UP_CURRENT_CALL)
        }
    }

    inner class PortSIPServiceBinder : ServiceInstanceBinder() {
        override val serviceInstance: PortSIPService
            get() = this@PortSIPService
    }

    /**
     * The process's one SIP engine.
     */
    val sdk: PortSipSdk by lazy { (application as Application).mEngine }

    val beerPrefManager by lazy { BeerPrefManager(this) }

    var communityCallPayload: RenovaFcmCommunityCallPayload? = null

    /**
     * The INVITE being rung or talked on; null before it arrives and after the call ends.
     */
    var comingCall: PortSIPComingCall? = null

    /**
     * Set by the call screen; called when the call is hung up from outside its buttons.
     */
    var onHangUpFromOS: (() -> Unit)? = null

    /**
     * The engine reports here; this service is its default listener.
     */
    private val onPortSIPEventDispatcher = OnPortSIPEventDispatcher(this)

    private val inviteComing = CompletableDeferred<Boolean>()
    private val inviteClosed = CompletableDeferred<Boolean>()

    override fun onBind(intent: Intent?): IBinder = PortSIPServiceBinder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand: action=${intent?.action}")
        when (intent?.action) {
            ACTION_ADD_COMMUNITY_CALL_VIA_FCM -> {
                startForegroundWithNotification()
                addCommunityCall(intent.getStringExtra(EXTRA_COMMUNITY_CALL_PAYLOAD_JSON))
            }

            ACTION_REJECT_CURRENT_CALL -> {
                comingCall?.let { sdk.rejectCall(it.sessionId, SIP_BUSY_HERE) }
                endCall()
            }

            ACTION_HANG_UP_CURRENT_CALL -> {
                hangUp()
                onHangUpFromOS?.invoke()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        cancel()
        super.onDestroy()
    }

    private fun startForegroundWithNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(NOTIFICATION_CHANNEL_ID, "對講呼叫", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(ContextUtil.getApplicationName(this))
            .setContentText("對講呼叫")
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * A push's missing keys arrive as the text "null", which counts as no sub id.
     */
    private fun addCommunityCall(payloadJson: String?) {
        val payload = GsonBuilder()
            .setDateFormat("yyyy/MM/dd HH:mm:ss")
            .create()
            .fromJson<RenovaFcmCommunityCallPayload>(payloadJson, RenovaFcmCommunityCallPayloadTypeToken().type)
        if (payload == null) {
            stopSelf()
            return
        }
        communityCallPayload = payload
        val calleeSubId = payload.calleeSubId.takeUnless { it.isBlank() || it == "null" }
        launch {
            flow<String?> { collectCalleeSubId(this, calleeSubId) }
                .catch { onCalleeSubIdFcmError(it) }
                .collect(CalleeSubIdCollector(this@PortSIPService, this))
        }
    }

    fun getCalleeSubIdApi(): Flow<String> =
        flow { emitCalleeSubIdFromApi(this) }.flowOn(Dispatchers.IO)

    fun getCalleeSubIdLocal(): String? {
        FirebaseEventAnalytics.logEvent(EventLog.Fcm.DOORPHONE_CALL_SUB_ID_LOCAL)
        return beerPrefManager.calleeSubId
    }

    /**
     * Logs in to the door phone's tunnel as this unit: the user is "calleeId_calleeSubId".
     */
    fun initTUTK(calleeSubId: String) {
        val payload = communityCallPayload ?: return
        reportLogToFile("initTUTK: ${payload.calleeId}_$calleeSubId")
        TutkService.loginAction(this, payload.loginUid, payload.calleeId, calleeSubId, payload.loginPassword)
    }

    /**
     * Sets the SIP engine up to take the door phone's INVITE on the local SIP port, then waits for
     * it. A failed set-up throws.
     */
    fun buildConnection() {
        FirebaseEventAnalytics.logEvent(EventLog.Fcm.DOORPHONE_PORTSIP_START)
        sdk.setOnPortSIPEvent(onPortSIPEventDispatcher)
        sdk.CreateCallManager(applicationContext)
        val localIp = NetworkUtils.getLocalIpv4(this) ?: "0.0.0.0"
        val result = sdk.initialize(
            PortSipEnumDefine.ENUM_TRANSPORT_UDP, localIp, SIP_PORT,
            PortSipEnumDefine.ENUM_LOG_LEVEL_NONE, filesDir.absolutePath, 1, "PortSIP VoIP SDK for Android",
            0, 0, "", "", false, ""
        )
        reportLogToFile("initialize PortSIP sdk: $localIp:$SIP_PORT result=$result")
        if (result != 0) {
            FirebaseEventAnalytics.logEvent(EventLog.Fcm.DOORPHONE_PORTSIP_FAIL, mapOf(EventLog.Fcm.KEY_MESSAGE to "code:$result"))
            throw Exception("PortSIP sdk initialize fail. code:$result")
        }
        FirebaseEventAnalytics.logEvent(EventLog.Fcm.DOORPHONE_PORTSIP_SUCCESS)
        FirebaseEventAnalytics.logEvent(EventLog.Fcm.DOORPHONE_WAIT_INVITE_COMING)
        launch { checkInviteTimeout() }
    }

    /**
     * Tells whether the INVITE came. It gives up a second before checkInviteTimeout's own guard of
     * timeoutInviteComing, so that a missing INVITE is reported as false.
     */
    suspend fun isTimeOutInviteComing(): Boolean =
        withTimeoutOrNull(timeoutInviteComing - 1000L) { inviteComing.await() } ?: false

    /**
     * Tells whether the call was closed within timeoutInviteClose of its INVITE.
     */
    suspend fun isTimeOutInviteClose(): Boolean =
        withTimeoutOrNull(timeoutInviteClose) { inviteClosed.await() } ?: false

    fun addOnPortSIPEvent(onPortSIPEvent: OnPortSIPEvent) {
        onPortSIPEventDispatcher.addOnPortSIPEvent(onPortSIPEvent)
    }

    fun removeOnPortSIPEvent(onPortSIPEvent: OnPortSIPEvent) {
        onPortSIPEventDispatcher.removeOnPortSIPEvent(onPortSIPEvent)
    }

    fun setRemoteVideoView(renderer: PortSIPVideoRenderer) {
        comingCall?.let { sdk.setRemoteVideoWindow(it.sessionId, renderer) }
    }

    fun answerCall() {
        val call = comingCall ?: return
        val result = sdk.answerCall(call.sessionId, call.existsVideo)
        reportLogToFile("answerCall: session=${call.sessionId} result=$result")
    }

    fun hangUp() {
        comingCall?.let {
            val result = sdk.hangUp(it.sessionId)
            reportLogToFile("hangUp: session=${it.sessionId} result=$result")
        }
        endCall()
    }

    fun reportLogToFile(message: String) {
        Log.d(TAG, message)
        LogFileUtil.appendTextToSessionLogFile(applicationContext, message)
    }

    /**
     * Closes the telecom connection and the tunnel, frees the SIP engine and lets the service go.
     */
    private fun endCall() {
        comingCall = null
        inviteClosed.complete(true)
        ConnectionServiceImpl.disconnectAllConnections(this)
        TutkService.logoutAction(this)
        launch { deleteCallManager() }
        stopSelf()
    }

    override fun onInviteIncoming(
        sessionId: Long,
        callerDisplayName: String?,
        caller: String?,
        calleeDisplayName: String?,
        callee: String?,
        audioCodecNames: String?,
        videoCodecNames: String?,
        existsAudio: Boolean,
        existsVideo: Boolean,
        sipMessage: String?
    ) {
        comingCall = PortSIPComingCall(
            sessionId, callerDisplayName, caller, calleeDisplayName, callee,
            audioCodecNames, videoCodecNames, existsAudio, existsVideo, sipMessage
        )
        inviteComing.complete(true)
        reportLogToFile("收到Sip invite: session=$sessionId")
        communityCallPayload?.let { MyTelecomManager(this).addNewInComingCallFromPortSIPWithFcmPayload(it) }
        launch {
            if (!awaitTimeOutInviteClose()) hangUp()
        }
    }

    override fun onInviteClosed(sessionId: Long, sipMessage: String?) {
        if (comingCall?.sessionId == sessionId) {
            reportLogToFile("Sip invite closed: session=$sessionId")
            endCall()
        }
    }
}
