/*
 * Drives the Tutk method channel end to end against a door phone that DoorPhone.install makes
 * answer at the far end of the tunnel. A login opens a session seen through DoorPhone.session,
 * commands sent on the channel are read from that session, a status the door phone writes on
 * commandChannel reaches the client, and logout ends TutkService and frees the P2P tunnel agent.
 * The tunnel agent and pdvp2pclient.p2pclient are process-wide, so launch and logout both
 * deinitialize the agent; one held from an earlier test makes a login fail as
 * badInputAndTunnelInitFailure shows.
 */
package com.lordario.life.life_beer.renova

import android.content.Intent
import com.lordario.life.life_beer.MainActivity
import com.lordario.life.life_beer.console.AndroidHost
import com.lordario.life.life_beer.console.DoorPhone
import com.lordario.life.life_beer.console.callChannel
import com.lordario.life.life_beer.console.pumpUntil
import com.tutk.IOTC.IOTCAPIs
import com.tutk.IOTC.P2PTunnelAPIs
import com.tutk.proxy.pdvp2pclient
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
import org.robolectric.shadows.ShadowLog

/** The Tutk channel; the console's door phone answers at the far end of the tunnel. */
@RunWith(RobolectricTestRunner::class)
class TutkChannelTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * The reply the channel gives when a required argument is missing.
     */
    private val badInput = "error \"bad input\" null null"
    /**
     * The channel on which the door phone writes status to the client in
     * loginCommandStatusAndLogout.
     */
    private val commandChannel = 1

    @Before
    fun launch() {
        P2PTunnelAPIs(null).P2PTunnelAgentDeInitialize() // a tunnel agent left by an earlier test
        AndroidHost.install(app)
        DoorPhone.install()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun logout() {
        // Logs out again even after a test has, and ignores the reply, so no client outlives the
        // test.
        tutk("TUTK_LOGOUT_METHOD_NAME")
        // The service must be gone before the agent is released, so its teardown cannot race the
        // deinitialization.
        pumpUntil(5_000L) { AndroidHost.running(TutkService::class.java) == null }
        P2PTunnelAPIs(null).P2PTunnelAgentDeInitialize()
    }

    private fun tutk(method: String, arguments: Any? = null) = callChannel(activity, "com.lordario.life.beer/Tutk", method, arguments)

    /** The door phone's session with the app, once the app has connected to it. */
    private fun session(uid: String): DoorPhone.Session {
        // The session appears only once the app's login reaches the door phone, so this waits up
        // to five seconds.
        pumpUntil(5_000L) { DoorPhone.session(uid) != null }
        return DoorPhone.session(uid)!!
    }

    /** User and password as the door phone receives them, each NUL-padded. */
    private fun credentials(session: DoorPhone.Session) = String(session.auth).split('\u0000').filter { it.isNotEmpty() }

    /** The tunnel agent is not initialised (the probe takes it then). */
    private fun tunnelFree() = P2PTunnelAPIs(null).P2PTunnelAgentInitialize(4) == 0

    /** The client has heard the door phone announce itself, so commands reach it. */
    private fun awaitDoorPhoneHeard() {
        // The assertion after the wait fails the test if the wait ended without the door phone
        // being heard.
        pumpUntil(5_000L) { pdvp2pclient.p2pclient?.checktutkalive() == 1 }
        assertEquals(1, pdvp2pclient.p2pclient?.checktutkalive())
    }

    @Test
    fun loginCommandStatusAndLogout() {
        // With no client yet, status replies null and the command below is dropped yet still
        // answered with success.
        assertEquals("success null", tutk("TUTK_GET_STATUS_METHOD_NAME")) // no client yet
        assertEquals("success null", tutk("TUTK_SEND_COMMAND_METHOD_NAME", mapOf("command" to "dropped")))

        assertEquals("success null", tutk("TUTK_LOGIN_METHOD_NAME",
            mapOf("tutkId" to "DOOR-1", "id" to "12", "subId" to "3", "password" to "pw")))
        val session = session("DOOR-1")
        // The user is id and subId joined by an underscore: "12" and "3" give "12_3".
        assertEquals(listOf("12_3", "pw"), credentials(session))
        awaitDoorPhoneHeard()

        assertEquals("success null", tutk("TUTK_SEND_COMMAND_METHOD_NAME", mapOf("command" to "{\"action\":\"ring\"}")))
        // The command arrives at the door phone byte for byte as sent.
        assertEquals("{\"action\":\"ring\"}", session.read())

        val status = "{\"door\":\"closed\",\"call\":\"idle\"}"
        IOTCAPIs.deviceWrite(session.sid, commandChannel, status.toByteArray())
        pumpUntil(2_000L) { pdvp2pclient.p2pclient?.getPDV410XStatus() == status }
        // The status read back from the client is returned as a quoted JSON string.
        assertEquals("success ${org.json.JSONObject.quote(status)}", tutk("TUTK_GET_STATUS_METHOD_NAME"))

        assertEquals("success null", tutk("TUTK_LOGOUT_METHOD_NAME"))
        pumpUntil(5_000L) { AndroidHost.running(TutkService::class.java) == null }
        // A null uid for the session's id shows the door phone's side was closed.
        assertNull(IOTCAPIs.deviceUid(session.sid)) // the client logged out
        assertTrue(tunnelFree())
        assertEquals("success null", tutk("TUTK_GET_STATUS_METHOD_NAME"))
    }

    @Test
    fun oneShotLogsInWithRegistrationCredentialsSendsAndLogsOut() {
        val command = "{\"action\":\"openDoor\"}"
        // One-shot needs only tutkId and command; it logs in, sends and logs out in one call.
        assertEquals("success null", tutk("TUTK_ONE_SHOT_COMMAND_METHOD_NAME", mapOf("tutkId" to "DOOR-2", "command" to command)))
        val session = session("DOOR-2")
        // With no user given, the fixed registration user and password are sent.
        assertEquals(listOf("RegisterUser", "REGISTER_USER_PASSWORD"), credentials(session))
        assertEquals(command, session.read())
        assertNull(IOTCAPIs.deviceUid(session.sid)) // logged out after the command
    }

    @Test
    fun badInputAndTunnelInitFailure() {
        // A login without tutkId is rejected before any tunnel work.
        assertEquals(badInput, tutk("TUTK_LOGIN_METHOD_NAME", mapOf("id" to "12")))
        // A one-shot without a command is rejected the same way.
        assertEquals(badInput, tutk("TUTK_ONE_SHOT_COMMAND_METHOD_NAME", mapOf("tutkId" to "DOOR-3")))

        P2PTunnelAPIs(null).P2PTunnelAgentInitialize(4) // another part of the app holds the tunnel agent
        val failure = "null \"java.lang.Exception: Tutk tunnel init fail. code:-30007\""
        // Each method reports its own error code, and the details carry the exception text with
        // the init code.
        assertEquals("error \"login fail\" $failure", tutk("TUTK_LOGIN_METHOD_NAME", mapOf("tutkId" to "DOOR-3")))
        assertEquals("error \"onShotCommand fail\" $failure",
            tutk("TUTK_ONE_SHOT_COMMAND_METHOD_NAME", mapOf("tutkId" to "DOOR-3", "command" to "{}")))
        // The failed inits never reached the door phone, so no session exists.
        assertNull(DoorPhone.session("DOOR-3"))
    }

    @Test
    fun loginActionInForegroundOpensDoorAndWatchdogTearsDown() {
        // Starts the service directly rather than through the channel.
        TutkService.loginAction(app, "DOOR-4", "12", "3", "pw")
        // The watchdog's start log shows the service has logged in and is watching.
        pumpUntil(5_000L) { ShadowLog.getLogsForTag("TutkService").any { it.msg == "isTimeOutClose start" } }
        val service = AndroidHost.running(TutkService::class.java)!!
        // The service runs in the foreground, shown by its notification.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val session = session("DOOR-4")
        assertEquals(listOf("12_3", "pw"), credentials(session))
        awaitDoorPhoneHeard()

        TutkService.openDoorAction(app, "12", "3")
        // The open-door command carries a fixed time of "5" and the given indoor id and sub id.
        assertEquals("{\"action\":\"openDoor\",\"data\":{\"time\":\"5\",\"indoorID\":\"12\",\"indoorSubID\":\"3\"}}", session.read())

        // Android destroys a service some time after it stops itself; the watchdog, seeing the
        // keep-alive flag cleared, tears the tunnel down without waiting for that.
        service.onStartCommand(Intent(app, TutkService::class.java).setAction("ACTION_LOGOUT"), 0, 99)
        val deadline = System.currentTimeMillis() + 5_000L
        var free = false
        // Probes every 20 ms for up to five seconds; the probe that succeeds leaves the agent
        // held, released by the logout hook.
        while (!free && System.currentTimeMillis() < deadline) free = tunnelFree().also { Thread.sleep(20) }
        assertTrue(free)
        assertNull(IOTCAPIs.deviceUid(session.sid))
    }
}
