/*
 * Stand-in for the calling SDK's local video stream, from a camera or a virtual source (the SDK is
 * not served here): a handle wrapper.
 */
package com.azure.android.communication.calling;

public final class LocalVideoStream extends NativeObject {
    LocalVideoStream(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}
