/*
 * The README's example of the calling SDK layer: a call run through Call, RemoteParticipant and
 * RecordingCallFeature on the stand-in engine (stubs/), printing what happens. The engine plays the
 * far side: a participant who answers and mutes, recording that starts.
 */
package com.azure.android.communication.calling;

import com.azure.android.communication.common.CommunicationUserIdentifier;

import java.util.ArrayList;
import java.util.List;

public final class CallingExample {
    private CallingExample() {
    }

    public static void main(String[] args) throws Exception {
        Call call = NativeLibrary.startCall("8:acs:alice", "4:+15550100");
        System.out.println("call " + call.getId() + ": " + call.getDirection() + ", " + call.getState() + ", with " + names(call));
        call.addOnStateChangedListener(event -> System.out.println("call state: " + call.getState()));
        call.addOnRemoteParticipantsUpdatedListener(event -> System.out.println("participants: " + names(call)));
        call.addOnTotalParticipantCountChangedListener(event -> System.out.println("participant count: " + call.getTotalParticipantCount()));
        RecordingCallFeature recording = call.feature(() -> RecordingCallFeature.class);
        recording.addOnIsRecordingActiveChangedListener(event -> System.out.println("recording: " + recording.isRecordingActive()));
        RemoteParticipant alice = call.getRemoteParticipants().get(0);
        alice.addOnIsMutedChangedListener(event -> System.out.println("alice muted: " + alice.isMuted()));

        RemoteParticipant bob = call.addParticipant(new CommunicationUserIdentifier("8:acs:bob"));
        bob.addOnStateChangedListener(event -> System.out.println("bob: " + bob.getState()));
        NativeLibrary.update(bob.handle, "state", ParticipantState.CONNECTED);
        NativeLibrary.update(alice.handle, "isMuted", true);
        NativeLibrary.update(recording.handle, "isRecordingActive", true);
        call.hold().get();
        call.resume().get();
        call.sendDtmf(DtmfTone.ONE).get();
        call.sendDtmf(DtmfTone.POUND).get();
        System.out.println("tones sent: " + NativeLibrary.get(call.handle, "dtmf"));
        call.removeParticipant(bob).get();
        call.hangUp().get();
        System.out.println("ended: " + (call.getCallEndReason() != null ? "with an end reason" : "no end reason"));
        // The layer's shared thread pool would keep the JVM up for its idle minute.
        System.exit(0);
    }

    private static List<String> names(Call call) {
        List<String> names = new ArrayList<>();
        for (RemoteParticipant participant : call.getRemoteParticipants()) {
            names.add(participant.getDisplayName() + " (" + participant.getState() + ")");
        }
        return names;
    }
}
