/*
 * Stand-in for the calling SDK's participants-updated listener (the SDK is not served here).
 */
package com.azure.android.communication.calling;

public interface ParticipantsUpdatedListener {
    void onParticipantsUpdated(ParticipantsUpdatedEvent event);
}
