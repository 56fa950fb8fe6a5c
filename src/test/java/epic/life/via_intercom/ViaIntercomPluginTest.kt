package epic.life.via_intercom

import android.Manifest
import android.content.Context
import com.lordario.life.life_beer.MainActivity
import com.lordario.life.life_beer.console.AndroidHost
import com.lordario.life.life_beer.console.IntercomHost
import com.lordario.life.life_beer.console.callChannel
import com.lordario.life.life_beer.console.pumpUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ViaIntercomPluginTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private val port = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { it.localPort }
    private val p2p = "udp://127.0.0.1:$port"

    @Before
    fun launch() {
        AndroidHost.install(app)
        IntercomHost.install()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Leaves no decoder running that would report to the next test's activity. */
    @After
    fun stopMonitor() {
        call("stopMonitor")
        waitFor { logs("VideoDecoder", "Decode error").size == logs("StreamPlayer", "init video decoder").size }
        pumpUntil(100L) { false }
    }

    private fun logs(tag: String, start: String) = ShadowLog.getLogsForTag(tag).filter { it.msg.startsWith(start) }

    private fun call(method: String, arguments: Any? = null) = callChannel(activity, "via_intercom", method, arguments, 5_000L)

    private fun waitFor(condition: () -> Boolean) {
        pumpUntil(5_000L, condition = condition)
        assertTrue(condition())
    }

    /** Starts a monitor and lets the intercom's first video frame reach the decoder. */
    private fun monitor(texture: Int = 0) {
        assertEquals("success $texture", call("createTexture"))
        assertEquals("success 0", call("startMonitor", mapOf("p2p" to p2p)))
        IntercomHost.connect(p2p)
        val frames = IntercomHost.decoded.size
        IntercomHost.video()
        waitFor { IntercomHost.decoded.size == frames + 1 }
    }

    private fun stopAction() = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .getString("flutter.via_intercom_stop", null)

    private fun decoderTexture() = shadowOf(IntercomHost.decoderSurface).surfaceTexture

    @Test
    fun monitorPlaysAudioAndDecodesVideoOntoTheTexture() {
        monitor()
        assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x67), IntercomHost.decoded[0].copyOf(5))
        val first = decoderTexture()
        IntercomHost.audio(100)
        waitFor { IntercomHost.played.get() == 3200 }
        assertEquals("error \"INVALID_ARGUMENTS\" \"Map expected\" null", call("startMonitor", p2p))

        // A second texture stops the player on the first; the next monitor draws on the new one.
        monitor(texture = 1)
        assertNotSame(first, decoderTexture())
    }

    @Test
    fun talkBackRunsFromStartAudioToStopAudioAndStopMonitorFreesAll() {
        monitor()
        assertEquals("success -1", call("startAudio"))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        assertEquals(ViaIntercomPlugin.RequestCodeRecord, request.requestCode)
        assertTrue(IntercomHost.heard().isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        call("startAudio")
        assertTrue(IntercomHost.heard().let { it.isNotEmpty() && it.all { (type, pcm) -> type == 2 && pcm.size == 640 } })
        assertEquals("success -1", call("stopAudio"))
        IntercomHost.heard()
        assertTrue(IntercomHost.heard().isEmpty())

        call("startAudio")
        assertEquals("success 0", call("stopMonitor"))
        assertEquals(2, logs("AudioRecorder", "# Stop AudioRecord").size)
        waitFor { stopAction() == "monitor_stop" }
        DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port)).close()
    }

    @Test
    fun droppedLinkStoresDisconnectedOnce() {
        monitor()
        IntercomHost.drop()
        waitFor { stopAction() != null }
        // The decoder that the drop stopped has posted monitor_stop once it logs its end; the first value stays.
        waitFor { logs("VideoDecoder", "Decode error").isNotEmpty() }
        AndroidHost.pump(app)
        assertEquals("p2p_disconnected", stopAction())
    }

    @Test
    fun playLocalPlaysTheLocalTestFile() {
        val samples = IntercomHost.file()
        monitor()
        // As when the user taps: the decoder has taken the stream's frame and waits in the packet queue for the next.
        waitFor { decoderWaitsForTheStream() }
        assertEquals("success 0", call("playLocal"))
        // The next stream frame ends that wait; then the file plays to its end.
        IntercomHost.video()
        waitFor { stopAction() == "monitor_stop" }
        assertEquals(samples.map { it.toList() }, IntercomHost.decoded.takeLast(2).map { it.toList() })
    }

    private fun decoderWaitsForTheStream() = Thread.getAllStackTraces().values.any { stack ->
        stack.any { it.className == VideoDecoder::class.java.name } && stack.any { it.methodName == "waitBufferFramePacket" }
    }
}
