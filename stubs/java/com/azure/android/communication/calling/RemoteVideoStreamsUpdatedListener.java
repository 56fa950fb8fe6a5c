/*
 * Stand-in for the calling SDK's remote-video-streams-updated listener (the SDK is not served
 * here).
 */
package com.azure.android.communication.calling;

public interface RemoteVideoStreamsUpdatedListener {
    void onRemoteVideoStreamsUpdated(RemoteVideoStreamsEvent event);
}
