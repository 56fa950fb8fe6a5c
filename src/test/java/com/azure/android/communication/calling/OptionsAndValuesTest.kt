/*
 * Plain JUnit tests, without Robolectric, of the calling value types. Option builders keep exactly
 * the objects and values set on them, and constructors reject a handle of the wrong kind, a null
 * element or an empty link. A software video frame sends one, two or three planes according to its
 * pixel format.
 */
package com.azure.android.communication.calling

import com.azure.android.communication.common.PhoneNumberIdentifier
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ExecutionException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class OptionsAndValuesTest {
    /**
     * Each call makes a new native LocalVideoStream handle and wraps it.
     */
    private fun localStream() = LocalVideoStream(NativeLibrary.create(ModelClass.LocalVideoStream), true)

    @Test
    fun startCallOptionsKeepVideoAudioAndAlternateCallerId() {
        val stream = localStream()
        val video = VideoOptions(arrayOf(stream))
        val audio = AudioOptions(NativeLibrary.create(ModelClass.AudioOptions), true)
        // Each setter returns the options object, which lets the calls chain.
        val options = StartCallOptions().setVideoOptions(video).setAudioOptions(audio)
            .setAlternateCallerId(PhoneNumberIdentifier("+15550100"))
        // assertSame shows that the options hold the very objects passed in, not copies.
        assertSame(video, options.videoOptions)
        assertSame(audio, options.audioOptions)
        assertEquals("+15550100", options.alternateCallerId.phoneNumber)
        assertEquals(listOf(stream), video.localVideoStreams)
        // Passing null clears an option, and the setters still chain after a null.
        assertNull(options.setVideoOptions(null).setAudioOptions(null).videoOptions)
    }

    @Test
    fun videoOptionsRefuseWhatIsNotALocalVideoStream() {
        // A null element is refused with the library's own exception type.
        assertThrows(CallingCommunicationException::class.java) { VideoOptions(arrayOf<LocalVideoStream?>(null)) }
        // A LocalVideoStream wrapper over a RemoteVideoStream handle builds without complaint; the
        // mismatch is caught by VideoOptions, as an IllegalStateException.
        val notAStream = LocalVideoStream(NativeLibrary.create(ModelClass.RemoteVideoStream), true)
        assertThrows(IllegalStateException::class.java) { VideoOptions(arrayOf(notAStream)) }
    }

    @Test
    fun callAgentOptionsKeepDisplayNameAndEmergencyCountryCode() {
        val options = CallAgentOptions().setDisplayName("Beer").setEmergencyCountryCode("TW")
        assertEquals("Beer", options.displayName)
        assertEquals("TW", options.emergencyCountryCode)
    }

    @Test
    fun meetingLocatorsKeepWhatTheyAreMadeOf() {
        val organizer = UUID.randomUUID()
        val tenant = UUID.randomUUID()
        val coordinates = TeamsMeetingCoordinatesLocator("19:thread", organizer, tenant, "42")
        assertEquals(listOf("19:thread", organizer, tenant, "42"),
            listOf(coordinates.threadId, coordinates.organizerId, coordinates.tenantId, coordinates.messageId))
        assertEquals("https://meet.example/1", TeamsMeetingLinkLocator("https://meet.example/1").meetingLink)
        // An empty meeting link is refused in the constructor.
        assertThrows(IllegalStateException::class.java) { TeamsMeetingLinkLocator("") }
    }

    @Test
    fun videoFormatKeepsEachValue() {
        val format = VideoFormat().setWidth(640).setHeight(480).setPixelFormat(PixelFormat.I420)
            .setMediaFrameKind(MediaFrameKind.VIDEO_SOFTWARE).setFramesPerSecond(29.97f)
            .setStride1(2560).setStride2(320).setStride3(321)
        // The three strides have different values, so a swap between any two of them would fail
        // this check.
        assertEquals(listOf(640, 480, PixelFormat.I420, MediaFrameKind.VIDEO_SOFTWARE, 29.97f, 2560, 320, 321),
            listOf(format.width, format.height, format.pixelFormat, format.mediaFrameKind, format.framesPerSecond,
                format.stride1, format.stride2, format.stride3))
    }

    @Test
    fun softwareFramesGoOutInOneTwoOrThreePlanes() {
        // Builds a frame whose native "videoFormat" property is the given format's handle; the
        // getter hands back the same VideoFormat wrapper, not a new one.
        fun frame(pixels: PixelFormat) = VideoFormat().setPixelFormat(pixels).let { format ->
            SoftwareBasedVideoFrame(NativeLibrary.create(ModelClass.SoftwareBasedVideoFrame, "videoFormat", format.handle), true)
                .also { assertSame(format, it.videoFormat) }
        }
        // RGBA is sent as one plane, NV12 as two and I420 as three. Each plane gets its own size,
        // so the recorded sizes show the order of the planes.
        for ((pixels, sizes) in listOf(PixelFormat.RGBA to intArrayOf(16), PixelFormat.NV12 to intArrayOf(8, 4),
                PixelFormat.I420 to intArrayOf(8, 2, 3))) {
            val p = sizes.map { ByteBuffer.allocate(it) }
            val sent = frame(pixels).run {
                when (p.size) {
                    // The timestamps are 100 per plane, so 100, 200 and 300 show which overload
                    // ran.
                    1 -> sendFrame(p[0], 100)
                    2 -> sendFrame(p[0], p[1], 200)
                    else -> sendFrame(p[0], p[1], p[2], 300)
                }
            }.get()
            // The native side records the size of each plane, in order.
            assertArrayEquals(sizes, NativeLibrary.get(sent.handle, "planeSizes") as IntArray)
            assertEquals(p.size * 100, NativeLibrary.get(sent.handle, "timestamp"))
        }
        val failure = assertThrows(ExecutionException::class.java) {
            // I420 sent with a single plane is refused when the future completes, not when
            // sendFrame is called.
            frame(PixelFormat.I420).sendFrame(ByteBuffer.allocate(8), 1).get()
        }
        // Compares the exact class, so a subclass of IllegalStateException would fail this check.
        assertEquals(IllegalStateException::class.java, failure.cause!!.javaClass)
    }
}
