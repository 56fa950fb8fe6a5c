/*
 * Registers and looks up the app's telecom phone account and reports incoming doorphone calls to
 * the system. The handle always points at ConnectionServiceImpl with a fixed ID, so registration,
 * lookup and incoming calls all address the same account. A call's payload is turned into JSON and
 * placed in the extras that ConnectionServiceImpl reads when the system asks it for a connection.
 */
package com.lordario.life.life_beer.telecom

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import com.lordario.life.life_beer.fcm.model.RenovaFcmCommunityCallPayload
import com.lordario.life.life_beer.fcm.model.withoutLoginPassword
import com.lordario.life.life_beer.util.ContextUtil
import com.google.gson.GsonBuilder

class MyTelecomManager(private val context: Context) {
    companion object {
        private const val TAG = "MyTelecomManager"
    }

    /**
     * The service is fetched from the context on every access rather than stored.
     */
    private val telecomManager: TelecomManager
        get() = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

    /**
     * A new handle is built on each access. Because the component and ID string never change,
     * every call produces an equal handle for the same account.
     */
    private val phoneAccountHandle: PhoneAccountHandle
        get() = PhoneAccountHandle(
            ComponentName(context, ConnectionServiceImpl::class.java),
            "com.lordario.life.beer.android"
        )

    fun getPhoneAccount(): PhoneAccount? {
        return telecomManager.getPhoneAccount(phoneAccountHandle)
    }

    /**
     * Registration alone does not enable the account. The SecurityException handled in
     * `addNewInComingCallFromPortSIPWithFcmPayload` is logged as the account not being enabled,
     * and goEnableAccountPreference opens the settings screen where it can be turned on.
     */
    fun registerPhoneAccount() {
        val phoneAccount = PhoneAccount.Builder(phoneAccountHandle, this.applicationName)
            .setCapabilities(PhoneAccount.CAPABILITY_CONNECTION_MANAGER or PhoneAccount.CAPABILITY_CALL_PROVIDER)
            .setShortDescription("對講呼叫")
            .build()

        telecomManager.registerPhoneAccount(phoneAccount)
    }

    /**
     * Targets a system settings activity by its explicit component name; startActivity throws
     * ActivityNotFoundException if no such component exists.
     */
    fun goEnableAccountPreference(activity: Activity) {
        val intent = Intent().apply {
            component = ComponentName(
                "com.android.server.telecom",
                "com.android.server.telecom.settings.EnableAccountPreferenceActivity"
            )
        }
        activity.startActivity(intent)
    }

    fun addNewInComingCallFromPortSIPWithFcmPayload(
        communityCallPayload: RenovaFcmCommunityCallPayload
    ) {
        Log.d(TAG, "addNewInComingCallFromFcm: communityCallPayload=${communityCallPayload.withoutLoginPassword()}")

        // The payload is sent as JSON in the extras, using the date format that
        // ConnectionServiceImpl expects when it reads it back.
        val bundle = Bundle()
        bundle.putString(
            ConnectionServiceImpl.EXTRA_RENOVA_COMMUNITY_CALL_PAYLOAD_JSON,
            GsonBuilder()
                .setDateFormat("yyyy/MM/dd HH:mm:ss")
                .create()
                .toJson(communityCallPayload)
        )

        // When the system throws SecurityException, the call is dropped with only a log line, and
        // nothing is reported to the caller.
        try {
            telecomManager.addNewIncomingCall(phoneAccountHandle, bundle)
        } catch (e: SecurityException) {
            Log.e(TAG, "PhoneAccount not enabled, ignore this call.")
        }
    }

    private val applicationName: String
        private get() = ContextUtil.getApplicationName(context)
}
