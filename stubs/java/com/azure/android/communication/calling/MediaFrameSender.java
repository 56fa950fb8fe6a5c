/*
 * Stand-in for the calling SDK's base of outgoing video frames (the SDK is not served here).
 */
package com.azure.android.communication.calling;

public abstract class MediaFrameSender extends NativeObject {
    MediaFrameSender(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}
