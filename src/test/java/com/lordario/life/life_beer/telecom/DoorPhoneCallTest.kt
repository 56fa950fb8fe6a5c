/*
 * Simulates door phone calls end to end: CallHost.push delivers a call payload, PortSIPService
 * starts and registers local SIP port 5062, and the app logs into the door phone over Tutk.
 * CallHost.invite then opens a SIP session, createConnection gives the Telecom connection, and
 * answer opens PortSIPCallActivity, whose buttons the tests press. State is shared through the
 * app's mEngine, CallHost.sessionId, DoorPhone sessions and ShadowLog, so tests read outcomes from
 * sessions and logged messages. Tutk logins run on after a test, so tearDown waits for every
 * started login to report a result.
 */
package com.lordario.life.life_beer.telecom

import android.Manifest
import android.content.ComponentName
import android.os.Looper
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.widget.ImageButton
import com.lordario.life.life_beer.R
import android.telecom.Connection
import android.telecom.DisconnectCause
import com.lordario.life.life_beer.Application
import com.lordario.life.life_beer.MainActivity
import com.lordario.life.life_beer.console.AndroidHost
import com.lordario.life.life_beer.renova.TutkService
import com.tutk.proxy.pdvp2pclient
import com.lordario.life.life_beer.console.CallHost
import com.lordario.life.life_beer.console.DoorPhone
import com.lordario.life.life_beer.console.callChannel
import com.lordario.life.life_beer.console.pumpUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class DoorPhoneCallTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The app's SIP engine, through which tests read sessions and the local port.
     */
    private val engine get() = (app as Application).mEngine

    /**
     * Builds a call payload; a null calleeSubId leaves the key out, so the sub id must come from
     * the community API or the local record. With the default "2", the open-door command carries
     * indoorSubID "2".
     */
    private fun push(calleeSubId: String? = "2", action: String = "CommunityCall") = CallHost.push(
        mapOf(
            "action" to action, "CommunityID" to "C1", "CalleeID" to "U100", "CallerName" to "Lobby",
            "CallerID" to "D1", "CallerSubID" to "1", "CallerModelID" to "M", "CallerModelSubID" to "0",
            "CallerIP" to "127.0.0.1", "LoginUID" to "TUTKUID", "LoginPassword" to "door-secret", "JPG" to "",
            "Time" to "2026/12/18 10:00:00", "serial" to "s1", "GMTiOS" to "+8",
        ) + listOfNotNull(calleeSubId?.let { "CalleeSubID" to it })
    )

    private fun events() = ShadowLog.getLogs().map { it.msg }

    /**
     * Advances the main looper's clock, running any timers that fall due within the given seconds.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        AndroidHost.install(app)
        DoorPhone.install()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // Stops the community API from answering sub id lookups.
        CallHost.stopCommunityApi()
        // The tunnel's logins run on; they are let finish before the service is stopped, so that
        // nothing of this test's calls outlives it.
        fun logins(prefix: String) = ShadowLog.getLogsForTag("TutkService").count { it.msg.startsWith(prefix) }
        // Every "login start" message has a matching "login with result" once no login is still
        // running.
        pumpUntil(10_000L) { logins("p2p client login start") == logins("p2p client login with result") }
        AndroidHost.install(app)
    }

    private fun ringingCall(calleeSubId: String? = "2"): Connection {
        push(calleeSubId)
        // Port 5062 shows the service has registered before an invite is sent.
        pumpUntil(5_000L) { engine.localSIPPort == 5062 }
        CallHost.invite()
        return CallHost.createConnection()!!
    }

    private fun answeredCall(): PortSIPCallActivity {
        ringingCall()
        // Waits until the engine marks the session answered, not just the connection active.
        return CallHost.answer(main)!!.also { pumpUntil(2_000L) { engine.getSession(CallHost.sessionId)?.answered == true } }
    }

    /**
     * Waits up to five seconds for the text, then checks once more and returns whether it was
     * logged.
     */
    private fun logged(text: String) = pumpUntil(5_000L) { events().any { text in it } }.let { events().any { text in it } }

    @Test
    fun pushWithSubIdRingsAnswersCountsDownAndHangsUp() {
        push()
        // The push alone starts the service.
        val service = AndroidHost.running(PortSIPService::class.java)!!
        pumpUntil(5_000L) { engine.localSIPPort == 5062 }
        // A sub id taken from the push is logged under the fcm event.
        assertTrue(events().any { "doorphone_call_sub_id_fcm" in it })

        val session = CallHost.invite()
        assertNotNull(service.comingCall)
        val connection = CallHost.createConnection()!!
        // The display name joins caller name and community id: "Lobby" and "C1" give "LobbyC1".
        assertEquals("LobbyC1", connection.callerDisplayName)

        val screen = CallHost.answer(main)!!
        assertEquals(Connection.STATE_ACTIVE, connection.state)
        pumpUntil(2_000L) { engine.getSession(session)?.answered == true }
        // Thirty-one seconds runs past the call's countdown, which ends the session and closes the
        // screen.
        idleFor(31)
        assertNull(engine.getSession(session))
        assertTrue(screen.isFinishing)

        // The password stays out of the session log and of the app's logcat (Android's own telecom log prints the extras).
        val sessionLogs = File(app.filesDir, "session_logs").walk().filter { it.isFile }.map { it.readText() }.toList()
        // The session log files record the push.
        assertTrue(sessionLogs.any { "收到VOIP推播" in it })
        val appLogs = ShadowLog.getLogs().filter { it.tag != "TelecomFramework" }.map { it.msg }
        assertTrue((appLogs + sessionLogs).none { "door-secret" in it })
    }

    @Test
    fun subIdComesFromTheApiElseFromTheLocalRecord() {
        // The API answers sub id "3" for callee U100, and the Tutk user built from it is "U100_3".
        CallHost.communityApi("U100", "3")
        push(calleeSubId = null)
        assertTrue(logged("doorphone_call_sub_id_api_success"))
        assertTrue(logged("initTUTK: U100_3"))

        CallHost.stopCommunityApi()
        // With the API stopped, the sub id falls back to the value kept under this Flutter
        // preferences key.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.calleeSubId", "4").commit()
        push(calleeSubId = null)
        assertTrue(logged("doorphone_call_sub_id_local"))
        assertTrue(logged("initTUTK: U100_4"))
    }

    @Test
    fun noInviteWithinThirtySecondsLogsOutAndHangsUp() {
        push()
        pumpUntil(5_000L) { engine.localSIPPort == 5062 }
        // Thirty seconds pass without an invite; pumping the host then lets the service log out
        // and stop.
        idleFor(30)
        AndroidHost.pump(app)
        assertTrue(logged("ACTION_LOGOUT"))
        assertNull(AndroidHost.running(PortSIPService::class.java))
    }

    @Test
    fun callScreenMutesOpensTheDoorOrAlertsAndHangsUp() {
        val screen = answeredCall()
        val mute = screen.findViewById<ImageButton>(R.id.muteButton)!!
        mute.performClick()
        // Each press toggles outgoing mute and swaps the button's icon.
        assertTrue(engine.getSession(CallHost.sessionId)!!.muteOutgoingAudio)
        assertEquals(R.mipmap.ic_videocall_mute_g, shadowOf(mute.drawable).createdFromResId)
        idleFor(1)
        mute.performClick()
        assertEquals(false, engine.getSession(CallHost.sessionId)!!.muteOutgoingAudio)
        assertEquals(R.mipmap.ic_videocall_mute, shadowOf(mute.drawable).createdFromResId)

        screen.findViewById<ImageButton>(R.id.openDoorButton)!!.performClick()
        idleFor(1)
        // Without entrance authority, pressing open door only shows an alert.
        val alert = ShadowDialog.getLatestDialog()!!
        assertTrue(alert.isShowing)
        alert.dismiss()
        // Granting the authority lets the next press send the command through the tunnel.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putBoolean("flutter.residentHasControlEntranceAuthority", true).commit()
        pumpUntil(5_000L) { pdvp2pclient.p2pclient?.checktutkalive() == 1 } // the door phone is heard through the tunnel
        screen.findViewById<ImageButton>(R.id.openDoorButton)!!.performClick()
        // The command uses the callee id and sub id from the push: "U100" and "2".
        assertEquals("""{"action":"openDoor","data":{"time":"5","indoorID":"U100","indoorSubID":"2"}}""", DoorPhone.session("TUTKUID")?.read())

        screen.findViewById<ImageButton>(R.id.hangUpButton)!!.performClick()
        AndroidHost.pump(app)
        assertNull(engine.getSession(CallHost.sessionId))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theScreenClosesWhenTheDoorPhoneOrTheSystemEndsTheCall() {
        val screen = answeredCall()
        // The door phone ending the call finishes the screen.
        CallHost.closeByDoorPhone()
        assertTrue(screen.isFinishing)

        val second = answeredCall()
        val connection = CallHost.connection()!!
        CallHost.disconnect()
        // A disconnect from the system is recorded as LOCAL and also ends the SIP session.
        assertEquals(DisconnectCause.LOCAL, connection.disconnectCause.code)
        assertNull(engine.getSession(CallHost.sessionId))
        assertTrue(second.isFinishing)
    }

    @Test
    fun rejectAbortAndDisconnectAll() {
        var connection = ringingCall()
        // Rejecting a ringing call records REJECTED and removes its session.
        CallHost.reject()
        assertEquals(DisconnectCause.REJECTED, connection.disconnectCause.code)
        assertNull(engine.getSession(CallHost.sessionId))

        connection = ringingCall()
        // Aborting records UNKNOWN.
        CallHost.abort()
        assertEquals(DisconnectCause.UNKNOWN, connection.disconnectCause.code)

        connection = ringingCall()
        // Disconnecting all connections marks the ringing one disconnected with cause LOCAL.
        ConnectionServiceImpl.disconnectAllConnections(app)
        AndroidHost.pump(app)
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)
        assertEquals(DisconnectCause.LOCAL, connection.disconnectCause.code)
    }

    @Test
    fun otherPushesAreIgnored() {
        // A push whose action is not CommunityCall is ignored, as is a call push missing most
        // fields with a time that is not in the expected form.
        push(action = "CommunityMessage")
        CallHost.push(mapOf("action" to "CommunityCall", "Time" to "yesterday"))
        assertNull(AndroidHost.running(PortSIPService::class.java))
    }

    @Test
    fun telecomChannelRegistersTheAccountReportsItAndSeesTheComingCall() {
        fun call(method: String) = callChannel(main, "com.lordario.life.beer/Telecom", method, null, 5_000L)
        val telecomManager = app.getSystemService(TelecomManager::class.java)!!
        // The handle the channel is expected to register: this app's ConnectionServiceImpl with
        // this account id.
        val handle = PhoneAccountHandle(ComponentName(app, ConnectionServiceImpl::class.java), "com.lordario.life.beer.android")

        assertEquals("success false", call("HAS_COMING_CALL_METHOD_NAME"))
        assertEquals("success null", call("ENABLE_PHONE_ACCOUNT_METHOD_NAME"))
        assertNotNull(telecomManager.getPhoneAccount(handle))
        // Enabling registers the account and opens the system page where the user turns it on.
        assertEquals("com.android.server.telecom.settings.EnableAccountPreferenceActivity",
            shadowOf(main).nextStartedActivity.component!!.className)

        // Enabled reads false before READ_PHONE_NUMBERS is granted, and stays false after until
        // the account is turned on.
        assertEquals("success false", call("GET_PHONE_ACCOUNT_ENABLED_METHOD_NAME"))
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS)
        assertEquals("success false", call("GET_PHONE_ACCOUNT_ENABLED_METHOD_NAME"))
        // enableAccounts returns how many accounts it turned on: here the one just registered.
        assertEquals(1, CallHost.enableAccounts()) // the user turns the account on in the settings that ENABLE opened
        assertEquals("success true", call("GET_PHONE_ACCOUNT_ENABLED_METHOD_NAME"))

        ringingCall()
        val reply = AtomicReference<Pair<Any?, Boolean>>() // the reply, and whether it came on the main thread as Flutter needs
        // Sends through the binary messenger directly so the reply's thread can be recorded.
        main.flutterEngine!!.dartExecutor.binaryMessenger.send("com.lordario.life.beer/Telecom", MethodCall("HAS_COMING_CALL_METHOD_NAME", null),
            object : MethodChannel.Result {
                override fun success(result: Any?) = reply.set(result to (Looper.myLooper() == Looper.getMainLooper()))
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            })
        pumpUntil(5_000L) { reply.get() != null }
        // Expects a coming call reported as true, delivered on the main thread.
        assertEquals(true to true, reply.get())
    }
}
