/*
 * Tests the RemoteParticipant wrapper and two call features against NativeLibrary's in-process
 * model. A call started with one id yields one remote participant, and its getters read the native
 * state. Each of its five change events reaches its own listener until that listener is removed,
 * and the recording and transcription features report an active flag and its change.
 * NativeLibrary.update plays the remote side changing the participant.
 */
package com.azure.android.communication.calling

import com.azure.android.communication.common.CommunicationUserIdentifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteParticipantTest {
    /**
     * One id gives one participant, so alice is at index 0; JUnit makes a fresh call for every
     * test.
     */
    private val call = NativeLibrary.startCall("8:acs:alice")
    private val alice = call.remoteParticipants[0]

    @Test
    fun gettersReadTheParticipant() {
        // Before any change, the display name is "alice", the last part of her id.
        assertEquals("alice", alice.displayName)
        assertEquals("8:acs:alice", (alice.identifier as CommunicationUserIdentifier).rawId)
        assertEquals(ParticipantState.CONNECTED, alice.state)
        assertFalse(alice.isMuted)
        assertFalse(alice.isSpeaking)
        assertNull(alice.callEndReason)
        assertTrue(alice.videoStreams.isEmpty())
    }

    @Test
    fun eachOfTheFiveEventsFiresUntilItsListenerIsRemoved() {
        val heard = mutableListOf<String>()
        val state = PropertyChangedListener { heard += "state ${alice.state}" }
        val muted = PropertyChangedListener { heard += "muted ${alice.isMuted}" }
        val speaking = PropertyChangedListener { heard += "speaking ${alice.isSpeaking}" }
        val name = PropertyChangedListener { heard += "name ${alice.displayName}" }
        val video = RemoteVideoStreamsUpdatedListener { heard += "video ${alice.videoStreams.size}" }
        alice.addOnStateChangedListener(state)
        alice.addOnIsMutedChangedListener(muted)
        alice.addOnIsSpeakingChangedListener(speaking)
        alice.addOnDisplayNameChangedListener(name)
        alice.addOnVideoStreamsUpdatedListener(video)
        val stream = NativeLibrary.create(ModelClass.RemoteVideoStream)
        // A single update that changes all five properties fires each listener once, in the order
        // written here. Each listener reads the getter, so the new values are already in place
        // when it runs.
        NativeLibrary.update(alice.handle, "state", ParticipantState.HOLD, "isMuted", true, "isSpeaking", true,
            "displayName", "Alice", "videoStreams", longArrayOf(stream))
        val all = listOf("state HOLD", "muted true", "speaking true", "name Alice", "video 1")
        assertEquals(all, heard)

        alice.removeOnStateChangedListener(state)
        alice.removeOnIsMutedChangedListener(muted)
        alice.removeOnIsSpeakingChangedListener(speaking)
        alice.removeOnDisplayNameChangedListener(name)
        alice.removeOnVideoStreamsUpdatedListener(video)
        // Changes every property back, with an empty stream list, after all five listeners have
        // been removed.
        NativeLibrary.update(alice.handle, "state", ParticipantState.CONNECTED, "isMuted", false, "isSpeaking", false,
            "displayName", "A.", "videoStreams", LongArray(0))
        // Nothing new was heard, so each removal stopped its event.
        assertEquals(all, heard)
    }

    @Test
    fun recordingAndTranscriptionReportTheirActiveFlagAndItsChange() {
        // A feature is chosen by the class that the factory returns.
        val recording = call.feature(CallFeatureFactory { RecordingCallFeature::class.java })
        val transcription = call.feature(CallFeatureFactory { TranscriptionCallFeature::class.java })
        assertFalse(recording.isRecordingActive)
        assertFalse(transcription.isTranscriptionActive)
        val heard = mutableListOf<String>()
        recording.addOnIsRecordingActiveChangedListener { heard += "recording ${recording.isRecordingActive}" }
        transcription.addOnIsTranscriptionActiveChangedListener { heard += "transcription ${transcription.isTranscriptionActive}" }
        // Flipping each flag fires only that feature's listener, and inside it the getter already
        // reads true.
        NativeLibrary.update(recording.handle, "isRecordingActive", true)
        NativeLibrary.update(transcription.handle, "isTranscriptionActive", true)
        assertEquals(listOf("recording true", "transcription true"), heard)
    }

    @Test
    fun anUnknownFeatureThrows() {
        assertThrows(CallingCommunicationException::class.java) {
            // The base CallFeature class names no concrete feature, so feature() throws instead of
            // returning one.
            call.feature(CallFeatureFactory { CallFeature::class.java })
        }
    }
}
