/*
 * Stand-in for the calling SDK's remote participant's video stream (the SDK is not served here): a
 * handle wrapper.
 */
package com.azure.android.communication.calling;

public final class RemoteVideoStream extends NativeObject {
    RemoteVideoStream(long nativeHandle, boolean released, boolean restoreEvents) {
        super(nativeHandle, released);
    }
}
