/*
 * Plays the other parties of a door-phone call, for the start and the tests: the messaging service
 * delivering a push, the community API, the door phone's SIP side (its INVITE and its hang-up),
 * and the telecom system, which creates the incoming connection through the app's connection
 * service and answers, rejects, disconnects or aborts it there, with its account settings, where
 * the user turns the app's phone account on. The call screen that answering
 * starts is opened as Android would open it.
 */
package com.lordario.life.life_beer.console

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import com.android.internal.telecom.IConnectionService
import com.android.internal.telecom.IConnectionServiceAdapter
import com.android.internal.telecom.RemoteServiceCallback
import com.google.firebase.messaging.RemoteMessage
import com.lordario.life.life_beer.Application
import com.lordario.life.life_beer.fcm.FirebaseMessagingServiceImpl
import com.lordario.life.life_beer.telecom.ConnectionServiceImpl
import com.lordario.life.life_beer.telecom.PortSIPCallActivity
import com.lordario.life.life_beer.telecom.stateName
import communityapi.CommunityApiServer
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object CallHost {
    private const val CALL_ID = "door-phone-call"
    private const val OPEN_SCREEN_WAIT_MILLIS = 2_000L

    private val app get() = RuntimeEnvironment.getApplication()
    private val engine get() = (app as Application).mEngine

    /** The door phone's SIP session with the app, once it has called. */
    var sessionId = 0L
        private set

    private var communityApi: CommunityApiServer? = null

    /**
     * The messaging service delivers a push whose data map is given.
     */
    fun push(data: Map<String, String>) {
        AndroidHost.service(FirebaseMessagingServiceImpl::class.java).onMessageReceived(RemoteMessage(data))
        AndroidHost.pump(app)
    }

    /**
     * Starts the community API on a loopback port, the app pointed at it, and records the unit's
     * current sub id.
     */
    fun communityApi(unitId: String, subId: String) {
        val server = communityApi ?: CommunityApiServer().also { communityApi = it }
        server.setSubId(unitId, subId)
        System.setProperty("community.api.host", server.url)
    }

    fun stopCommunityApi() {
        communityApi?.close()
        communityApi = null
    }

    /** The door phone sends its INVITE to the app's SIP engine. */
    fun invite(): Long = engine.receiveInvite("Door phone", "doorphone", "resident", true).also {
        sessionId = it
        AndroidHost.pump(app)
    }

    /** The door phone hangs up. */
    fun closeByDoorPhone() {
        engine.closeByRemote(sessionId)
        AndroidHost.pump(app)
    }

    private var telecom: Pair<ConnectionServiceImpl, IConnectionService>? = null

    /**
     * The app's connection service as telecom binds it: telecom attaches its adapter first, which
     * reports that there are no remote connection services.
     */
    private fun telecom(): IConnectionService {
        val service = AndroidHost.service(ConnectionServiceImpl::class.java)
        telecom?.takeIf { it.first === service }?.let { return it.second }
        val binder = IConnectionService.Stub.asInterface(service.onBind(Intent(ConnectionService.SERVICE_INTERFACE)))
        val adapterBinder = Binder()
        val adapter = Proxy.newProxyInstance(IConnectionServiceAdapter::class.java.classLoader,
            arrayOf(IConnectionServiceAdapter::class.java)) { proxy, method, arguments ->
            when (method.name) {
                "asBinder" -> adapterBinder
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === arguments[0]
                "toString" -> "telecom adapter"
                "queryRemoteConnectionServices" -> (arguments[0] as RemoteServiceCallback).onResult(emptyList(), emptyList())
                else -> null
            }
        } as IConnectionServiceAdapter
        binder.addConnectionServiceAdapter(adapter, null)
        AndroidHost.pump(app)
        telecom = service to binder
        return binder
    }

    /**
     * Telecom takes the incoming call the app reported and has the app's connection service
     * create its connection; null when the app reported none.
     */
    fun createConnection(): Connection? {
        val telecomManager = app.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        val record = shadowOf(telecomManager).allIncomingCalls.lastOrNull() ?: return null
        telecom().createConnection(record.phoneAccount, CALL_ID,
            ConnectionRequest(record.phoneAccount, null, record.extras), true, false, null)
        AndroidHost.pump(app)
        return connection()
    }

    /**
     * The user turns the app's phone accounts on in the system's account settings, the screen that
     * ENABLE_PHONE_ACCOUNT_METHOD_NAME opens; returns how many the app has registered.
     */
    fun enableAccounts(): Int {
        val telecomManager = app.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        return shadowOf(telecomManager).phoneAccountsForPackage.onEach { telecomManager.enablePhoneAccount(it, true) }.size
    }

    fun connection(): Connection? =
        AndroidHost.running(ConnectionServiceImpl::class.java)?.allConnections?.firstOrNull()

    /**
     * The user answers in the system's call UI; returns the call screen the app then opens over
     * the caller.
     */
    fun answer(caller: Activity): PortSIPCallActivity? {
        telecom().answer(CALL_ID, null)
        var screen: Activity? = null
        pumpUntil(OPEN_SCREEN_WAIT_MILLIS) { AndroidHost.topScreen(caller).also { screen = it } is PortSIPCallActivity }
        return screen as? PortSIPCallActivity
    }

    fun reject() = telecom().reject(CALL_ID, null).also { AndroidHost.pump(app) }

    fun disconnect() = telecom().disconnect(CALL_ID, null).also { AndroidHost.pump(app) }

    fun abort() = telecom().abort(CALL_ID, null).also { AndroidHost.pump(app) }

    /**
     * The start console's commands for these parties; each prints what the party did.
     */
    fun pushCommand(json: String) {
        push(JSONObject(json).let { data -> data.keys().asSequence().associateWith { data.getString(it) } })
        println("push delivered")
    }

    fun communityApiCommand(unitAndSubId: String) {
        val (unitId, subId) = unitAndSubId.split(' ', limit = 2)
        communityApi(unitId, subId)
        println("community API at ${System.getProperty("community.api.host")}: unit $unitId uses sub id $subId")
    }

    /**
     * The Dart side stores a setting as its shared_preferences plug-in does ("true"/"false" as a
     * Boolean, anything else as text).
     */
    fun dartPreferenceCommand(keyAndValue: String) {
        val (key, value) = keyAndValue.split(' ', limit = 2)
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().apply {
            value.toBooleanStrictOrNull()?.let { putBoolean("flutter.$key", it) } ?: putString("flutter.$key", value)
        }.commit()
        println("preference $key = $value")
    }

    fun doorPhoneCommand(action: String) = when (action) {
        "invite" -> println("door phone INVITE: session ${invite()}")
        "close" -> closeByDoorPhone().also { println("door phone closed session $sessionId") }
        else -> println("doorphone invite|close")
    }

    private val causeNames = mapOf(DisconnectCause.LOCAL to "LOCAL", DisconnectCause.REJECTED to "REJECTED",
        DisconnectCause.UNKNOWN to "UNKNOWN", DisconnectCause.REMOTE to "REMOTE")

    fun telecomCommand(action: String, caller: Activity) {
        when (action) {
            "create" -> createConnection()
            "answer" -> answer(caller)
            "reject" -> reject()
            "disconnect" -> disconnect()
            "abort" -> abort()
            "enable" -> return println("telecom enable: " + if (enableAccounts() > 0) "phone account enabled" else "no phone account")
            else -> return println("telecom create|answer|reject|disconnect|abort|enable")
        }
        println("telecom $action: " + (connection()?.let { "connection ${it.callerDisplayName} ${it.stateName}" +
            (it.disconnectCause?.let { cause -> " (${causeNames[cause.code] ?: cause.code})" } ?: "") } ?: "no connection"))
    }
}
