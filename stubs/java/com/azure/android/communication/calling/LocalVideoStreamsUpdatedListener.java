/*
 * Stand-in for the calling SDK's local-video-streams-updated listener (the SDK is not served here).
 */
package com.azure.android.communication.calling;

public interface LocalVideoStreamsUpdatedListener {
    void onLocalVideoStreamsUpdated(LocalVideoStreamsUpdatedEvent event);
}
