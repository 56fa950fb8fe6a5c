/*
 * Robolectric tests of the Call wrapper against NativeLibrary's in-process call model.
 * NativeLibrary.startCall builds a connected outgoing call whose remote participants come from the
 * ids it is given, and NativeLibrary.get and update read and change the properties behind a
 * handle. The wrapper's getters, actions and listeners must agree with that model. Each action
 * returns a future that the tests wait on with get(), so a refused action shows up as an
 * ExecutionException, while a missing permission throws straight to the caller. Listeners read the
 * property inside the event, which shows the new value is already set when they run.
 */
package com.azure.android.communication.calling

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import com.azure.android.communication.common.CommunicationUserIdentifier
import com.azure.android.communication.common.PhoneNumberIdentifier
import java.util.concurrent.ExecutionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new CallTest for each test, so every test starts from its own connected call
     * with two remote participants, alice and +15550100.
     */
    private val call = NativeLibrary.startCall("8:acs:alice", "4:+15550100")

    @Test
    fun gettersReadTheCall() {
        assertEquals(NativeLibrary.get(call.handle, "id"), call.id)
        assertEquals(CallState.CONNECTED, call.state)
        assertEquals(CallDirection.OUTGOING, call.direction)
        assertFalse(call.isMuted)
        assertEquals(2, call.totalParticipantCount)
        assertEquals(listOf("alice", "+15550100"), call.remoteParticipants.map { it.displayName })
        assertTrue(call.localVideoStreams.isEmpty())
        assertNull(call.callEndReason)
        assertNotNull(call.info)
        assertNotNull(call.callerInfo)
    }

    @Test
    fun muteAndUnmuteNeedTheMicrophoneAndRaiseIsMutedChanged() {
        val heard = mutableListOf<Boolean>()
        // Reads isMuted inside the event, so the list records the value after each change rather
        // than merely counting events.
        call.addOnIsMutedChangedListener { heard += call.isMuted }
        // The check runs before any task: the caller gets the exception, not the future.
        assertThrows(SecurityException::class.java) { call.mute(context) }
        // Grants RECORD_AUDIO through Robolectric's shadow of the application, after which the
        // same mute call no longer throws.
        shadowOf(context).grantPermissions(RECORD_AUDIO)
        call.mute(context).get()
        assertTrue(call.isMuted)
        call.unmute(context).get()
        // Exactly one event per change: mute and then unmute give true, then false.
        assertEquals(listOf(true, false), heard)
    }

    @Test
    fun holdAndResumeMoveTheStateAndAFailedActionFailsItsFuture() {
        val heard = mutableListOf<CallState>()
        // A listener that removes itself on its first event: the one after it still hears that event.
        call.addOnStateChangedListener(object : PropertyChangedListener {
            override fun onPropertyChanged(event: PropertyChangedEvent?) = call.removeOnStateChangedListener(this)
        })
        call.addOnStateChangedListener { heard += call.state }
        call.hold().get()
        call.resume().get()
        // Both hold and resume reached this listener, even though the self-removing listener ahead
        // of it dropped out on the first event.
        assertEquals(listOf(CallState.LOCAL_HOLD, CallState.CONNECTED), heard)
        // The call is already connected, so a second resume is refused, and get() wraps the
        // IllegalStateException in an ExecutionException.
        val failure = assertThrows(ExecutionException::class.java) { call.resume().get() }
        assertTrue(failure.cause is IllegalStateException)
    }

    @Test
    fun sendDtmfHandsEachToneOn() {
        call.sendDtmf(DtmfTone.FIVE).get()
        call.sendDtmf(DtmfTone.POUND).get()
        // The native side keeps the sent tones under "dtmf", in the order they were sent.
        assertEquals(listOf(DtmfTone.FIVE, DtmfTone.POUND), NativeLibrary.get(call.handle, "dtmf"))
    }

    @Test
    fun startAndStopVideoNeedTheCameraAndUpdateTheLocalStreams() {
        // Wraps a freshly created native LocalVideoStream handle; the call starts with no local
        // streams.
        val stream = LocalVideoStream(NativeLibrary.create(ModelClass.LocalVideoStream), true)
        val heard = mutableListOf<Int>()
        call.addOnLocalVideoStreamsUpdatedListener { heard += call.localVideoStreams.size }
        // Without CAMERA, startVideo throws before it returns a future, just as mute does without
        // RECORD_AUDIO.
        assertThrows(SecurityException::class.java) { call.startVideo(context, stream) }
        shadowOf(context).grantPermissions(CAMERA)
        call.startVideo(context, stream).get()
        assertEquals(listOf(stream), call.localVideoStreams)
        call.stopVideo(context, stream).get()
        // The listener reads the stream count on each update: 1 after starting, 0 after stopping.
        assertEquals(listOf(1, 0), heard)
    }

    @Test
    fun hangUpWithOrWithoutOptionsEndsTheCallOnce() {
        val heard = mutableListOf<CallState>()
        call.addOnStateChangedListener { heard += call.state }
        call.hangUp().get()
        assertEquals(listOf(CallState.DISCONNECTED), heard)
        // Hanging up also sets an end reason, which was null while the call was connected.
        assertNotNull(call.callEndReason)
        // A second call, started without participant ids, is hung up through the options overload.
        val other = NativeLibrary.startCall()
        other.hangUp(HangUpOptions()).get()
        assertEquals(CallState.DISCONNECTED, other.state)
        // Hanging up an already disconnected call, here with null options, fails its future rather
        // than throwing.
        assertThrows(ExecutionException::class.java) { other.hangUp(null).get() }
        // Actions on the ended first call fail in the same way.
        assertThrows(ExecutionException::class.java) { call.sendDtmf(DtmfTone.ONE).get() }
    }

    @Test
    fun addAndRemoveParticipantsUpdateTheCall() {
        val counts = mutableListOf<Int>()
        var updates = 0
        call.addOnRemoteParticipantsUpdatedListener { updates++ }
        call.addOnTotalParticipantCountChangedListener { counts += call.totalParticipantCount }
        // addParticipant returns the participant at once, not a future, so its identifier can be
        // checked straight away.
        val bob = call.addParticipant(CommunicationUserIdentifier("8:acs:bob"))
        val options = AddPhoneNumberOptions(NativeLibrary.create(ModelClass.AddPhoneNumberOptions), true)
        val carol = call.addParticipant(PhoneNumberIdentifier("+15550123"), options)
        assertEquals("8:acs:bob", (bob.identifier as CommunicationUserIdentifier).rawId)
        assertEquals("+15550123", (carol.identifier as PhoneNumberIdentifier).phoneNumber)
        // drop(2) skips the two participants the call started with; new participants are appended
        // in the order they were added.
        assertEquals(listOf(bob, carol), call.remoteParticipants.drop(2))
        call.removeParticipant(bob).get()
        assertEquals(ParticipantState.DISCONNECTED, bob.state)
        assertEquals(listOf(carol), call.remoteParticipants.drop(2))
        // The count goes from 2 to 3 when bob joins, to 4 when carol joins, and back to 3 when bob
        // is removed; each of these three changes is also one participants-updated event.
        assertEquals(listOf(3, 4, 3), counts)
        assertEquals(3, updates)
        // bob has already left, so removing him again fails the future.
        assertThrows(ExecutionException::class.java) { call.removeParticipant(bob).get() }
    }

    @Test
    fun eachEventFiresStopsAfterRemovalAndIsReplayedOntoANewWrapper() {
        val heard = mutableListOf<String>()
        val id = PropertyChangedListener { heard += "id" }
        val state = PropertyChangedListener { heard += "state" }
        val remote = ParticipantsUpdatedListener { heard += "remote" }
        val local = LocalVideoStreamsUpdatedListener { heard += "local" }
        val muted = PropertyChangedListener { heard += "muted" }
        val count = PropertyChangedListener { heard += "count" }
        call.addOnIdChangedListener(id)
        call.addOnStateChangedListener(state)
        call.addOnRemoteParticipantsUpdatedListener(remote)
        call.addOnLocalVideoStreamsUpdatedListener(local)
        call.addOnIsMutedChangedListener(muted)
        call.addOnTotalParticipantCountChangedListener(count)
        val all = listOf("id", "state", "remote", "local", "muted", "count")
        // Changes all six watched properties in one update. Odd and even rounds flip state and
        // isMuted, and the id, the array lengths and the count follow the round, so each round
        // changes every property from the round before.
        fun changeEverything(round: Int) = NativeLibrary.update(call.handle, "id", "id$round",
            "state", if (round % 2 == 1) CallState.LOCAL_HOLD else CallState.CONNECTED,
            "remoteParticipants", LongArray(round), "localVideoStreams", LongArray(round),
            "isMuted", round % 2 == 1, "totalParticipantCount", round)

        changeEverything(1)
        // Each listener fired once, in the order listed.
        assertEquals(all, heard)
        // A new wrapper of the same handle takes the listeners over, once each.
        val renewed = ProjectedObjectFactory.create(call.handle, ModelClass.Call, false) as Call
        // Round 2 adds each name once more, not twice, even though the same handle now has two
        // wrappers.
        changeEverything(2)
        assertEquals(all + all, heard)
        // Removing through the new wrapper works for listeners that were added through the old
        // one.
        renewed.removeOnIdChangedListener(id)
        renewed.removeOnStateChangedListener(state)
        renewed.removeOnRemoteParticipantsUpdatedListener(remote)
        renewed.removeOnLocalVideoStreamsUpdatedListener(local)
        renewed.removeOnIsMutedChangedListener(muted)
        renewed.removeOnTotalParticipantCountChangedListener(count)
        changeEverything(3)
        // Round 3 changes everything again, yet nothing more is heard.
        assertEquals(all + all, heard)
    }
}
