/*
 * Stand-in for the calling SDK's remote-video-streams-updated event (the SDK is not served here): a
 * handle wrapper.
 */
package com.azure.android.communication.calling;

public final class RemoteVideoStreamsEvent extends NativeObject {
    RemoteVideoStreamsEvent(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}
