/*
 * Represents one incoming doorphone call inside the Android telecom framework and turns the user's
 * actions into PortSIPService calls and screen launches. Answering marks the connection active and
 * later opens PortSIPCallActivity with the payload that ConnectionServiceImpl parsed, which may be
 * null. Rejecting, disconnecting or aborting each logs an analytics event, records a disconnect
 * cause, and then destroys the connection.
 */
package com.lordario.life.life_beer.telecom

import android.content.Context
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.util.Log
import com.lordario.life.life_beer.fcm.model.RenovaFcmCommunityCallPayload
import com.lordario.life.life_beer.ga.FirebaseEventAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConnectionImpl(
    private val context: Context,
    private val communityCallPayload: RenovaFcmCommunityCallPayload?
) : Connection() {
    companion object {
        private const val TAG = "ConnectionImpl"
    }

    override fun onShowIncomingCallUi() {
        Log.d(TAG, "onShowIncomingCallUi")
        super.onShowIncomingCallUi()
    }

    override fun onAnswer(videoState: Int) {
        Log.d(TAG, "onAnswer: videoState=$videoState")
        super.onAnswer(videoState)
        // The connection is marked active straight away, before the call screen opens, so the
        // telecom state is already ACTIVE while the delayed launch below is pending.
        setActive()

        // The analytics event and activity launch run in a new coroutine on the default
        // dispatcher, so the answer callback returns without waiting for them.
        CoroutineScope(Dispatchers.Default).launch {
            // Short delay before opening the call screen.
            delay(100)
            FirebaseEventAnalytics.logEvent("doorphone_calling_pick_up")
            PortSIPCallActivity.open(context, communityCallPayload)
        }
    }

    override fun onReject() {
        Log.d(TAG, "onReject")
        super.onReject()
        // Asks the SIP layer to refuse the call before the telecom side is closed.
        // `setDisconnected` must come before `destroy` so the final state and cause are set first.
        PortSIPService.rejectCurrentCall(context)
        FirebaseEventAnalytics.logEvent("doorphone_calling_hang_up")
        setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
        destroy()
    }

    override fun onDisconnect() {
        Log.d(TAG, "onDisconnect")
        super.onDisconnect()
        FirebaseEventAnalytics.logEvent("doorphone_calling_end", mutableMapOf(Pair("epic_message", "onDisconnect")))
        // Unlike onReject, this hangs up an existing SIP call and records cause LOCAL.
        PortSIPService.hangUpCurrentCall(context)
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
    }

    override fun onAbort() {
        Log.d(TAG, "onAbort")
        super.onAbort()
        FirebaseEventAnalytics.logEvent("doorphone_calling_end", mutableMapOf(Pair("epic_message", "onAbort")))
        // No PortSIPService call is made here; only the telecom connection is closed, with cause
        // UNKNOWN.
        setDisconnected(DisconnectCause(DisconnectCause.UNKNOWN))
        destroy()
    }
}
