/*
 * Robolectric tests of three foreground services, RegisterService, SysdoorService and SoleService,
 * that each keep a tunnel to a simulated intercom through the IOTC and P2P tunnel APIs. Each test
 * starts a service through start(), which checks the keep-alive notification, then drives the
 * device side with the IOTCAPIs device helpers and reads the service's state through a Tunnel
 * built from the service's and its binder's getters. For RegisterService and SysdoorService,
 * retryUntilStarted runs before exchangeWithDevice, and stop runs before assertTornDown. State
 * lives in RenovaTUTK fields, pdvp2pclient.DevUID and each service's stat, mP2pClient and
 * m_commApis. setUp sets this state and tearDown clears it.
 */
package com.tutk.proxy

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import com.lordario.life.life_beer.R
import com.lordario.life.life_beer.console.AndroidHost
import com.lordario.life.life_beer.console.pumpUntil
import com.tutk.IOTC.IOTCAPIs
import com.tutk.IOTC.P2PTunnelAPIs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tw.gigatech.sdk.RenovaTUTK
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TunnelServicesTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** What a bound component reads and sends, the same for each service. */
    private class Tunnel(val ok: () -> Boolean, val alive: () -> Int, val sip: (Int) -> Int, val pdv410x: () -> String,
                         val send: (String) -> Unit, val binderStat: () -> Int)

    @Before
    fun setUp() {
        AndroidHost.install(app)
        // Cleared so that the empty string retryUntilStarted waits for can only come from the
        // service itself.
        pdvp2pclient.DevUID = null
        // The SDK's caller sets the keep-alive notification before it starts a service.
        RenovaTUTK.APPNAME_ID = "life_beer"
        RenovaTUTK.g_KeepAliveMessage = "Intercom link"
        RenovaTUTK.SMALL_ICON_ID = R.mipmap.ic_launcher
        RenovaTUTK.BIG_ICON_ID = R.mipmap.ic_launcher
    }

    @After
    fun tearDown() {
        // Stopping a service that is not running does nothing, so all three can be stopped
        // whichever one the test started.
        listOf(RegisterService::class.java, SoleService::class.java, SysdoorService::class.java).forEach(::stop)
        // Clearing the login UIDs makes the next service's first attempt again find no login, as
        // retryUntilStarted expects.
        RenovaTUTK.RegisterLoginUID = ""
        RenovaTUTK.CommunityCall_LoginUID = ""
        RenovaTUTK.SysdoorLoginUID = ""
    }

    /**
     * Returns the running instance once it is in the foreground with notification id 20000 and the
     * keep-alive text from setUp.
     */
    private fun <T : Service> start(serviceClass: Class<T>): T {
        // Android starts only a service that the manifest names.
        app.packageManager.getServiceInfo(ComponentName(app, serviceClass), 0)
        app.startForegroundService(Intent(app, serviceClass))
        AndroidHost.pump(app)
        // The !! fails the test at once if no instance of the class is running after the start.
        return AndroidHost.running(serviceClass)!!.also {
            assertEquals(20000, shadowOf(it).lastForegroundNotificationId)
            // android.text is the extra that holds a notification's content text.
            assertEquals("Intercom link", shadowOf(it).lastForegroundNotification.extras.getCharSequence("android.text"))
        }
    }

    private fun stop(serviceClass: Class<out Service>) {
        app.stopService(Intent(app, serviceClass))
        AndroidHost.pump(app)
    }

    /**
     * pumpUntil gives up at the timeout, so the condition is checked again afterwards; a timeout
     * then fails the test instead of passing.
     */
    private fun await(timeoutMillis: Long = 10_000L, condition: () -> Boolean) {
        pumpUntil(timeoutMillis) { condition() }
        assertTrue(condition())
    }

    /**
     * get(null) only works on a static field, so the agent can still be read after the service
     * instance is gone.
     */
    private fun agent(serviceClass: Class<*>) =
        serviceClass.getDeclaredField("m_commApis").apply { isAccessible = true }.get(null) as P2PTunnelAPIs

    /**
     * The first attempt finds no login and fails; the caller then sets one, and a later attempt
     * starts the client with it.
     */
    private fun retryUntilStarted(tunnel: Tunnel, setUid: (String) -> Unit, stat: () -> Int) {
        // A binder status of 0 together with DevUID reset to "" marks the first attempt as made
        // without a login.
        await { tunnel.binderStat() == 0 && pdvp2pclient.DevUID == "" }
        assertFalse(tunnel.ok())
        setUid("DEVICE-UID-000000001")
        await { tunnel.ok() }
        // The session in stat reports the UID set just before, so the client started with the new
        // login.
        assertEquals("DEVICE-UID-000000001", IOTCAPIs.deviceUid(stat()))
    }

    /**
     * The intercom announces its protocol, a call's A/V tunnel comes up (as the SIP side asks on the
     * control port), the intercom takes a command and answers with its status.
     */
    private fun exchangeWithDevice(tunnel: Tunnel, client: pdvp2pclient, sid: Int) {
        assertEquals(0, tunnel.binderStat())
        assertEquals(0, tunnel.alive())
        // The device's "[0)" on channel 1 is what moves the alive status from 0 to 1.
        IOTCAPIs.deviceWrite(sid, 1, "[0)".toByteArray())
        await(3_000L) { tunnel.alive() == 1 }
        assertEquals(55040, IOTCAPIs.deviceMappedPort(sid, 19004))
        assertEquals(0, tunnel.sip(0))
        client.add_sipav_tunnel()
        assertEquals(1, tunnel.sip(0))

        tunnel.send("open door")
        // Channel 1 carries commands both ways: the service's send arrives as the same bytes, and
        // the device's reply becomes the pdv410x status.
        assertEquals("open door", String(IOTCAPIs.deviceRead(sid, 1, 2_000L)!!))
        IOTCAPIs.deviceWrite(sid, 1, "door open".toByteArray())
        await(3_000L) { tunnel.pdv410x() == "door open" }
    }

    /**
     * Each value checked here differs from its value after exchangeWithDevice (binder 0 becomes
     * -1, alive 1 becomes -2, "door open" becomes ""), so stop must have reset them.
     */
    private fun assertTornDown(tunnel: Tunnel, sid: Int, agent: P2PTunnelAPIs) {
        assertFalse(tunnel.ok())
        assertEquals(-1, tunnel.binderStat())
        assertEquals(-2, tunnel.alive())
        assertEquals("", tunnel.pdv410x())
        assertNull(IOTCAPIs.deviceUid(sid))
        // Deinitialised: initialising again is a fresh start, not "already initialised".
        assertEquals(0, agent.P2PTunnelAgentInitialize(4))
        // Deinitialises again, so the agent is left as stop left it.
        agent.P2PTunnelAgentDeInitialize()
    }

    @Test
    fun registerServiceRetriesUntilStartedReportsAndStops() {
        val service = start(RegisterService::class.java)
        val binder = service.onBind(null) as RegisterService.MsgBinder
        assertEquals(service, binder.service)
        val tunnel = Tunnel(service::getTutkStat, service::Get_Tutk_Statu, service::Get_PdvSipStatus,
            service::Get_Pdv410xStatus, service::Send_Pdv4100_Cmd, binder::getTutkStat)
        retryUntilStarted(tunnel, { RenovaTUTK.RegisterLoginUID = it }) { RegisterService.stat }
        val sid = RegisterService.stat
        exchangeWithDevice(tunnel, RegisterService.mP2pClient, sid)

        // Set just before stop, so the assertion that follows shows that stopping RegisterService
        // clears the flag.
        RenovaTUTK.CommunityCall_interconn = true
        val agent = agent(RegisterService::class.java)
        stop(RegisterService::class.java)
        assertFalse(RenovaTUTK.CommunityCall_interconn)
        assertTornDown(tunnel, sid, agent)
    }

    @Test
    fun sysdoorServiceRetriesUntilStartedReportsAndStops() {
        // User and password are set before start, and the UID comes later through
        // retryUntilStarted.
        RenovaTUTK.SysdoorLoginUser = "sysdoor"
        RenovaTUTK.SysdoorLoginPassword = "secret"
        val service = start(SysdoorService::class.java)
        val binder = service.onBind(null) as SysdoorService.MsgBinder
        assertEquals(service, binder.service)
        val tunnel = Tunnel(service::getTutkStat, service::Get_Tutk_Statu, service::Get_PdvSipStatus,
            service::Get_Pdv410xStatus, service::Send_Pdv4100_Cmd, binder::getTutkStat)
        retryUntilStarted(tunnel, { RenovaTUTK.SysdoorLoginUID = it }) { SysdoorService.stat }
        val sid = SysdoorService.stat
        exchangeWithDevice(tunnel, SysdoorService.mP2pClient, sid)

        val agent = agent(SysdoorService::class.java)
        stop(SysdoorService::class.java)
        assertTornDown(tunnel, sid, agent)
    }

    @Test
    fun soleServiceStopsWithoutCredentialsElseStartsReportsAndStops() {
        // With the flag set and no community credentials, the service clears the flag, its binder
        // reports -1, and the test then stops it itself.
        RenovaTUTK.CommunityCall_interconn = true
        var service = start(SoleService::class.java)
        val firstBinder = service.onBind(null) as SoleService.MsgBinder
        await { !RenovaTUTK.CommunityCall_interconn && firstBinder.tutkStat == -1 }
        assertFalse(service.tutkStat)
        stop(SoleService::class.java)

        // With UID, user name and password all set before start, this run connects with no retry,
        // and its session reports this UID.
        RenovaTUTK.CommunityCall_LoginUID = "COMMUNITY-UID-000001"
        RenovaTUTK.CommunityCall_UserName = "resident"
        RenovaTUTK.CommunityCall_LoginPassword = "secret"
        service = start(SoleService::class.java)
        val binder = service.onBind(null) as SoleService.MsgBinder
        assertEquals(service, binder.service)
        val tunnel = Tunnel(service::getTutkStat, service::Get_Tutk_Statu, service::Get_PdvSipStatus,
            service::Get_Pdv410xStatus, service::Send_Pdv4100_Cmd, binder::getTutkStat)
        await { tunnel.ok() }
        val sid = SoleService.stat
        assertEquals("COMMUNITY-UID-000001", IOTCAPIs.deviceUid(sid))
        exchangeWithDevice(tunnel, SoleService.mP2pClient, sid)

        val agent = agent(SoleService::class.java)
        stop(SoleService::class.java)
        assertTornDown(tunnel, sid, agent)
    }

    /**
     * The service is destroyed while its checker waits on an agent initialise that outlasts stopThread's
     * wait; once the initialise returns, no client is made that nothing would stop.
     */
    private fun destroyDuringSlowInitialise(serviceClass: Class<out Service>, client: () -> pdvp2pclient?) {
        // entered shows the checker has reached the slow initialise; release lets it finish only
        // after stop.
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Holding the agent's lock keeps the checker in its first deinitialise until the slow agent is in place.
        val service = synchronized(P2PTunnelAPIs::class.java) {
            start(serviceClass).also {
                serviceClass.getDeclaredField("m_commApis").apply { isAccessible = true }
                    .set(null, object : P2PTunnelAPIs(it as P2PTunnelAPIs.IP2PTunnelCallback) {
                        override fun P2PTunnelAgentInitialize(maxConnections: Int): Int {
                            entered.countDown()
                            release.await(10, TimeUnit.SECONDS)
                            return super.P2PTunnelAgentInitialize(maxConnections)
                        }
                    })
            }
        }
        // The checker thread is read before stop so that it can be joined afterwards.
        val checker = serviceClass.getDeclaredField("ctutk_connect_check").apply { isAccessible = true }.get(service) as Thread
        assertTrue(entered.await(10, TimeUnit.SECONDS))
        // Stop runs while the checker is still blocked, so the destroy falls inside the
        // initialise.
        stop(serviceClass)
        release.countDown()
        // The checker gets 10 seconds to end, and it must then have made no client.
        checker.join(10_000L)
        assertFalse(checker.isAlive)
        assertNull(client())
        agent(serviceClass).P2PTunnelAgentDeInitialize()
    }

    @Test
    fun servicesDestroyedDuringASlowInitialiseLeaveNoClient() {
        destroyDuringSlowInitialise(RegisterService::class.java) { RegisterService.mP2pClient }
        destroyDuringSlowInitialise(SysdoorService::class.java) { SysdoorService.mP2pClient }
        // Register and Sysdoor run with no login set; SoleService first gets the credentials its
        // connecting test uses.
        RenovaTUTK.CommunityCall_LoginUID = "COMMUNITY-UID-000001"
        RenovaTUTK.CommunityCall_UserName = "resident"
        RenovaTUTK.CommunityCall_LoginPassword = "secret"
        destroyDuringSlowInitialise(SoleService::class.java) { SoleService.mP2pClient }
    }

    @Test
    fun soleServiceReportsATunnelTheDeviceEnds() {
        RenovaTUTK.CommunityCall_LoginUID = "COMMUNITY-UID-000001"
        RenovaTUTK.CommunityCall_UserName = "resident"
        RenovaTUTK.CommunityCall_LoginPassword = "secret"
        val service = start(SoleService::class.java)
        // Waits until the service reports its tunnel up, so that a session is open in stat.
        await { service.tutkStat }
        // The device ends the session the service opened; the broadcast checked next is how the
        // service reports it.
        IOTCAPIs.deviceClose(SoleService.stat)
        // Any broadcast sent so far counts, not only the last one.
        assertTrue(shadowOf(app).broadcastIntents.any {
            it.action == "community_message" && it.getStringExtra("community_cmd") == "tunnel_link_fail"
        })
    }
}
