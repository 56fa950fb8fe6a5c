/*
 * Acts as the telecom ConnectionService behind the app's phone account, building a connection for
 * every incoming doorphone call that MyTelecomManager reports. It rebuilds the call payload from
 * the JSON string in the request extras and gives it to a new ConnectionImpl, which it sets up as
 * self-managed, named and ringing. A second entry point, started through an intent action, closes
 * every live connection this service holds.
 */
package com.lordario.life.life_beer.telecom

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import com.lordario.life.life_beer.fcm.model.RenovaFcmCommunityCallPayload
import com.lordario.life.life_beer.fcm.model.withoutLoginPassword
import com.lordario.life.life_beer.ga.FirebaseEventAnalytics
import com.google.gson.GsonBuilder

class ConnectionServiceImpl : ConnectionService() {
    companion object {
        private const val TAG = "ConnectionServiceImpl"

        /**
         * This key must match the one MyTelecomManager uses when it puts the payload JSON into the
         * incoming call extras.
         */
        const val EXTRA_RENOVA_COMMUNITY_CALL_PAYLOAD_JSON = "EXTRA_RENOVA_COMMUNITY_CALL_PAYLOAD_JSON"

        const val ACTION_DISCONNECT_ALL_CONNECTIONS = "ACTION_DISCONNECT_ALL_CONNECTIONS"

        /**
         * Lets any component end all calls by starting this service with the disconnect action.
         * The request is then handled in onStartCommand.
         */
        fun disconnectAllConnections(requester: Context) {
            val intent = Intent(requester, ConnectionServiceImpl::class.java)
            intent.action = ACTION_DISCONNECT_ALL_CONNECTIONS
            requester.startService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        Log.d(TAG, "onStartCommand: $action")

        if (action == ACTION_DISCONNECT_ALL_CONNECTIONS) {
            disconnectAllConnections()
        }
        // Any other action, or a null intent, changes nothing here, and the start mode is left to
        // the base class.
        return super.onStartCommand(intent, flags, startId)
    }

    private fun disconnectAllConnections() {
        Log.d(
            TAG,
            "disconnectAllConnections: allConnections=${allConnections.joinToString { "${it.callerDisplayName}(${it.stateName})" }}"
        )

        // Connections already in DISCONNECTED state are skipped, so each live one is given cause
        // LOCAL once.
        allConnections
            .filterNot { it.state == Connection.STATE_DISCONNECTED }
            .forEach { it.setDisconnected(DisconnectCause(DisconnectCause.LOCAL)) }
    }

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        FirebaseEventAnalytics.logEvent("doorphone_calling_start")
        Log.d(TAG, "onCreateIncomingConnection: accountHandle=${request?.accountHandle}")

        // If the extras or the key are missing, Gson receives null and returns null, so the
        // connection is built with a null payload. The date format must match the one
        // MyTelecomManager uses, or Date fields will not parse.
        val communityCallPayloadJson = request?.extras?.getString(EXTRA_RENOVA_COMMUNITY_CALL_PAYLOAD_JSON)
        val communityCallPayload = GsonBuilder()
            .setDateFormat("yyyy/MM/dd HH:mm:ss")
            .create()
            .fromJson(communityCallPayloadJson, RenovaFcmCommunityCallPayload::class.java);
        Log.d(TAG, "onCreateIncomingConnection: communityCallPayloadJson=${communityCallPayloadJson?.withoutLoginPassword()}")

        return ConnectionImpl(this, communityCallPayload).apply {
            // PROPERTY_SELF_MANAGED exists only from API 26 (O), so the property is set only on
            // those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                connectionProperties = Connection.PROPERTY_SELF_MANAGED
            }
            // The display name is the caller name followed directly by the community ID. For
            // example, "Lobby" and "A12" become "LobbyA12".
            setCallerDisplayName(communityCallPayload?.callerName + communityCallPayload?.communityId, TelecomManager.PRESENTATION_ALLOWED)
            // The community ID string is parsed as the caller address URI.
            setAddress(Uri.parse(communityCallPayload?.communityId), TelecomManager.PRESENTATION_ALLOWED)
            setRinging()
            setInitialized()
        }
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        Log.d(TAG, "onCreateIncomingConnectionFailed")
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request)
    }
}
