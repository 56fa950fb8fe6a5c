/*
 * The intercom's side of the via_intercom plug-in, for the start console and the tests. It gives the
 * device what Robolectric lacks (an H.264 decoder for video/avc, a microphone, a speaker to listen
 * to) and plays the intercom's end of the P2P link: a loopback UDP socket that speaks the p2pmsg
 * stand-in's framing (1 byte type, 8 bytes pts big-endian, payload) to the address the app bound,
 * the "p2p" of startMonitor.
 */
package com.lordario.life.life_beer.console

import android.content.Context
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Environment
import android.view.Surface
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin

object IntercomHost {
    private const val VIDEO = 1
    private const val AUDIO = 2
    private const val DROP = 255
    private const val AVC = MediaFormat.MIMETYPE_VIDEO_AVC
    private const val RATE = 16_000

    /** The frames the device's decoder was given, and the surface it was configured to draw on. */
    val decoded = CopyOnWriteArrayList<ByteArray>()
    @Volatile
    var decoderSurface: Surface? = null

    /** Bytes the app wrote to its AudioTrack. */
    val played = AtomicInteger()
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played.addAndGet(data.size) }

    private var socket: DatagramSocket? = null
    private var app: InetSocketAddress? = null
    private var pts = 0L

    /** Writes a 1 kHz tone as 16-bit little-endian samples, the first being sample number start. */
    private fun tone(out: ByteArray, offset: Int, length: Int, start: Long) {
        for (i in 0 until length / 2) {
            val v = (8000 * sin(2 * Math.PI * 1000 * (start + i) / RATE)).toInt()
            out[offset + 2 * i] = v.toByte()
            out[offset + 2 * i + 1] = (v shr 8).toByte()
        }
    }

    /** Gives the device its decoder, microphone and speaker; returns the console's `intercom` command. */
    fun install(): (String) -> Unit {
        decoded.clear()
        decoderSurface = null
        played.set(0)
        fileSamples = emptyList()
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(AVC, 1280, 720))
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder").setCapabilities(capabilities).build())
        ShadowMediaCodec.addDecoder(AVC, ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                decoded += ByteArray(input.remaining()).also { input.get(it) }
            }

            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                decoderSurface = surface
            }
        }))
        ShadowAudioTrack.removeAudioDataListener(speaker)
        ShadowAudioTrack.addAudioDataListener(speaker)
        // A microphone hands out the tone at the pace it is recorded.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var samples = 0L
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes * 1000L / (RATE * 2))
                tone(audioData, offsetInBytes, sizeInBytes, samples)
                samples += sizeInBytes / 2
                return sizeInBytes
            }
        })
        return ::command
    }

    /** The intercom's end of the link: from now on it talks to the app's address ("udp://HOST:PORT" or "HOST:PORT"). */
    fun connect(p2p: String) {
        socket?.close()
        val (host, port) = p2p.removePrefix("udp://").split(':')
        app = InetSocketAddress(InetAddress.getByName(host), port.toInt())
        socket = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 100 }
        pts = 0
    }

    private fun send(type: Int, payload: ByteArray = ByteArray(0)) {
        val frame = ByteBuffer.allocate(9 + payload.size).put(type.toByte()).putLong(pts).put(payload).array()
        socket!!.send(DatagramPacket(frame, frame.size, app))
    }

    /** Sends millis of PCM (16 kHz mono 16-bit) in 20 ms datagrams, at the pace it plays. */
    fun audio(millis: Int) {
        repeat(millis / 20) {
            val pcm = ByteArray(RATE / 50 * 2)
            tone(pcm, 0, pcm.size, pts * RATE / 1_000_000)
            send(AUDIO, pcm)
            pts += 20_000
            Thread.sleep(20)
        }
    }

    private fun nal(type: Int, body: ByteArray) = byteArrayOf(0, 0, 0, 1, type.toByte()) + body
    private val parameterSets = nal(0x67, byteArrayOf(0x42, 0, 0x1f, 0x8d.toByte())) + nal(0x68, byteArrayOf(0xce.toByte(), 0x3c, 0x80.toByte()))

    /** Sends one H.264 Annex-B access unit: SPS, PPS and an IDR slice. */
    fun video() {
        send(VIDEO, parameterSets + nal(0x65, ByteArray(64) { it.toByte() }))
        pts += 40_000
    }

    /** The samples of the test.mp4 that file() gave the device. */
    private var fileSamples = emptyList<ByteArray>()

    /**
     * Puts a test.mp4 in the external storage root, as playLocal expects it, and registers its video track with the
     * device's media extractor: two H.264 samples of 512 bytes (SPS, PPS and an IDR slice, then a P slice). Returns them.
     */
    fun file(): List<ByteArray> {
        val file = File(Environment.getExternalStorageDirectory(), "test.mp4").apply { parentFile!!.mkdirs() }
        val first = parameterSets + nal(0x65, ByteArray(512 - parameterSets.size - 5) { it.toByte() })
        fileSamples = listOf(first, nal(0x41, ByteArray(507) { it.toByte() }))
        val data = fileSamples[0] + fileSamples[1]
        file.writeBytes(data)
        val format = MediaFormat.createVideoFormat(AVC, 1280, 720)
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 512)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, data)
        return fileSamples
    }

    /** The intercom drops the link. */
    fun drop() = send(DROP)

    /** The datagrams the app sent to the intercom (type, payload), read for up to half a second. */
    fun heard(): List<Pair<Int, ByteArray>> {
        val heard = mutableListOf<Pair<Int, ByteArray>>()
        val buffer = ByteArray(65_536)
        val deadline = System.nanoTime() + 500_000_000L
        while (System.nanoTime() < deadline) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket!!.receive(packet)
            } catch (e: SocketTimeoutException) {
                return heard
            }
            heard += (buffer[0].toInt() and 0xff) to buffer.copyOfRange(9, packet.length)
        }
        return heard
    }

    /** `intercom connect ADDRESS | audio MILLIS | video | file | drop | status`. */
    fun command(line: String) {
        val words = line.split(' ').filter { it.isNotEmpty() }
        when (words.firstOrNull()) {
            "connect" -> connect(words[1]).also { println("intercom talks to ${words[1]}") }
            "audio" -> (words.getOrNull(1)?.toInt() ?: 200).let { audio(it); println("intercom sent $it ms of audio") }
            "video" -> video().also { println("intercom sent a video frame") }
            "file" -> file().let { println("test.mp4 in the external storage root: ${it.size} H.264 samples of ${it[0].size} bytes") }
            "drop" -> drop().also { println("intercom dropped the link") }
            "status" -> {
                val surface = decoderSurface?.let { if (shadowOf(it).surfaceTexture != null) " onto a texture's surface" else "" }
                val heard = heard().groupingBy { it.first }.eachCount().entries.joinToString { "${it.value} of type ${it.key}" }
                val local = decoded.count { frame -> fileSamples.any { it.contentEquals(frame) } }
                val fromFile = if (fileSamples.isEmpty()) "" else ", $local of them from test.mp4"
                println("speaker played ${played.get()} bytes; decoder took ${decoded.size} frames${surface ?: ""}$fromFile; " +
                    "intercom heard ${heard.ifEmpty { "nothing" }}; via_intercom_stop: " + RuntimeEnvironment.getApplication()
                    .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString("flutter.via_intercom_stop", null))
            }
            else -> println("intercom connect ADDRESS | audio MILLIS | video | file | drop | status")
        }
    }
}
