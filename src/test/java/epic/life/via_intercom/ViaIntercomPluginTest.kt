/*
 * Robolectric tests of the via_intercom plug-in, driven through its method channel against
 * IntercomHost, a simulated intercom reached on a loopback UDP port. The tests make the intercom
 * connect, send video or audio, drop the link or supply a local file. They then check what it
 * decoded, played or heard, the log lines of the plug-in's classes, and the stop reason stored in
 * shared preferences under flutter.via_intercom_stop. Each test builds a fresh MainActivity after
 * installing both hosts. stopMonitor then waits until every decoder that was started has logged
 * its end. Two tests use P2PMsgHelper and VideoDecoder directly.
 */
package epic.life.via_intercom

import android.Manifest
import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.view.Surface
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
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ViaIntercomPluginTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * Binding to port 0 gets a free port, and the socket is closed at once so the intercom link
     * can take that port.
     */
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
        // Each "init video decoder" from StreamPlayer is matched by one "Decode error" from a
        // VideoDecoder when it ends, so equal counts mean every decoder has ended.
        waitFor { logs("VideoDecoder", "Decode error").size == logs("StreamPlayer", "init video decoder").size }
        // The condition is never true, so this pumps for the full 100 ms and handles within this
        // test whatever the ended decoders posted.
        pumpUntil(100L) { false }
    }

    private fun logs(tag: String, start: String) = ShadowLog.getLogsForTag(tag).filter { it.msg.startsWith(start) }

    /**
     * Replies are waited for up to 5 seconds.
     */
    private fun call(method: String, arguments: Any? = null) = callChannel(activity, "via_intercom", method, arguments, 5_000L)

    private fun waitFor(condition: () -> Boolean) {
        pumpUntil(5_000L, condition = condition)
        assertTrue(condition())
    }

    /** Starts a monitor and lets the intercom's first video frame reach the decoder. */
    private fun monitor(texture: Int = 0) {
        // createTexture replies with the texture's id: 0 for the first in a test and 1 for the
        // second.
        assertEquals("success $texture", call("createTexture"))
        assertEquals("success 0", call("startMonitor", mapOf("p2p" to p2p)))
        IntercomHost.connect(p2p)
        // The count is taken before the frame is sent, so frames an earlier monitor decoded in the
        // same test are not counted.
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
        // Without the record permission, startAudio replies -1, asks for RECORD_AUDIO with the
        // plug-in's request code, and the intercom hears nothing.
        assertEquals("success -1", call("startAudio"))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        assertEquals(ViaIntercomPlugin.RequestCodeRecord, request.requestCode)
        assertTrue(IntercomHost.heard().isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With the permission granted, the second startAudio sends audio frames of type 2 and 640
        // bytes each.
        call("startAudio")
        assertTrue(IntercomHost.heard().let { it.isNotEmpty() && it.all { (type, pcm) -> type == 2 && pcm.size == 640 } })
        assertEquals("success -1", call("stopAudio"))
        // This heard() drains what was sent before stopAudio, so the next heard() shows that
        // nothing arrives after it.
        IntercomHost.heard()
        assertTrue(IntercomHost.heard().isEmpty())

        // Audio is left running so that stopMonitor must stop the recorder itself; the two Stop
        // AudioRecord logs count stopAudio and this stop.
        call("startAudio")
        assertEquals("success 0", call("stopMonitor"))
        assertEquals(2, logs("AudioRecorder", "# Stop AudioRecord").size)
        waitFor { stopAction() == "monitor_stop" }
        // Binding the port again succeeds only once the link has let go of it, so this checks that
        // stopMonitor freed the address.
        DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port)).close()
    }

    @Test
    fun droppedLinkStoresDisconnectedOnce() {
        monitor()
        IntercomHost.drop()
        waitFor { stopAction() != null }
        // The decoder that the drop stopped has posted monitor_stop once it logs its end; the first value stays.
        waitFor { logs("VideoDecoder", "Decode error").isNotEmpty() }
        // The decoder's later post is handled here, before p2p_disconnected from the drop is read
        // back.
        AndroidHost.pump(app)
        assertEquals("p2p_disconnected", stopAction())
    }

    @Test
    fun playLocalPlaysTheLocalTestFile() {
        // The local file is set up first; its samples are the two frames expected last among the
        // decoded ones.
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

    @Test
    fun startMonitorWithoutATextureRepliesAnError() {
        assertEquals("error \"NO_SURFACE\" \"createTexture expected\" null", call("startMonitor", mapOf("p2p" to p2p)))
    }

    @Test
    fun startMonitorAfterADroppedLinkPlaysAgain() {
        monitor()
        IntercomHost.drop()
        // The drop stops the player and, a moment later, frees the link's address.
        waitFor { logs("VideoDecoder", "Decode error").isNotEmpty() }
        waitFor { runCatching { DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port)).close() }.isSuccess }
        assertEquals("success 0", call("startMonitor", mapOf("p2p" to p2p)))
        IntercomHost.connect(p2p)
        IntercomHost.video()
        // Two counts the frame from the first monitor plus the one sent after the restart.
        waitFor { IntercomHost.decoded.size == 2 }
    }

    @Test
    fun stopMonitorEndsTheAudioPlayThread() {
        monitor()
        assertEquals("success 0", call("stopMonitor"))
        // Exactly one Stop AudioTrack shows that the playback thread ended, and ended once.
        waitFor { logs("PacketHandler", "# Stop AudioTrack").size == 1 }
    }

    @Test
    fun sentStringKeepsAllItsUtf8Bytes() {
        val helper = P2PMsgHelper()
        helper.initP2PMsgHelper("""{"p2p": "$p2p"}""", null)
        IntercomHost.connect(p2p)
        IntercomHost.video()
        // The link sends to the intercom once it has heard from it.
        waitFor { logs("P2PMsg", "onNetStatus: status=2").isNotEmpty() }
        // The text mixes CJK and ASCII: 7 characters but 11 UTF-8 bytes (3 for each of the 2 CJK
        // characters, 1 each for the rest).
        helper.P2PMsgSendString("開門 open")
        val heard = IntercomHost.heard()
        helper.p2pMsgFree()
        assertEquals(listOf(0 to "開門 open"), heard.map { (type, payload) -> type to String(payload, Charsets.UTF_8) })
    }

    @Test
    fun decoderRestartedRightAfterStopDecodesOnItsNewCodec() {
        val inFirstRun = CountDownLatch(1)
        val endFirstRun = CountDownLatch(1)
        val firstCall = AtomicBoolean(true)
        val frames = LinkedBlockingQueue<ByteArray>()
        val decoder = VideoDecoder(object : DecoderListener {
            // The first run's stream ends only when the test lets it; the second run decodes the frames given.
            override fun onQueueBuffer(buffer: ByteBuffer): Long {
                if (firstCall.getAndSet(false)) {
                    inFirstRun.countDown()
                    endFirstRun.await(5, TimeUnit.SECONDS)
                    return -1
                }
                // poll waits up to 5 seconds; with no frame it returns -1, as the end of the first
                // run does.
                val frame = frames.poll(5, TimeUnit.SECONDS) ?: return -1
                buffer.clear()
                buffer.put(frame)
                return 0
            }

            override fun onFormatChanged() {}
            override fun onError(error: Int) {}
            override fun onStop() {}
        })
        // A factory, so each init gets its own MediaFormat.
        val avc = { MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720) }
        decoder.setSurface(Surface(SurfaceTexture(false)))
        decoder.setMediaFormat(avc())
        assertTrue(decoder.initDecoder() && decoder.startDecoder())
        assertTrue(inFirstRun.await(5, TimeUnit.SECONDS))

        decoder.stopDecoder()
        // The restart runs on its own thread because it may block until the first run ends, and
        // that end comes only after endFirstRun is counted down below.
        val restart = thread { decoder.setMediaFormat(avc()); decoder.initDecoder(); decoder.startDecoder() }
        // The first run ends once the restart is done or waits for it.
        waitFor { !restart.isAlive || restart.stackTrace.any { it.className == "java.lang.Thread" && it.methodName == "join" } }
        endFirstRun.countDown()
        restart.join(5_000)
        // One Decode error marks the end of the first run.
        waitFor { logs("VideoDecoder", "Decode error").size == 1 }
        val frame = byteArrayOf(0, 0, 0, 1, 0x41, 7)
        frames.add(frame)
        // The frame comes out only after the restart, so the restarted codec decoded it.
        waitFor { IntercomHost.decoded.any { it.contentEquals(frame) } }

        decoder.stopDecoder()
        // A frame is queued after the stop, so a run waiting in poll gets one instead of waiting
        // out its 5 seconds.
        frames.add(frame)
        waitFor { logs("VideoDecoder", "Decode error").size == 2 }
        // Both runs have ended; what stopMonitor waits for counts the plug-in's decoders alone.
        ShadowLog.clear()
    }

    /**
     * Looks for any thread whose stack is inside VideoDecoder and in waitBufferFramePacket, where
     * the decoder waits for the next stream packet.
     */
    private fun decoderWaitsForTheStream() = Thread.getAllStackTraces().values.any { stack ->
        stack.any { it.className == VideoDecoder::class.java.name } && stack.any { it.methodName == "waitBufferFramePacket" }
    }
}
