/*
 * Stand-in for the calling SDK's confirmation of a sent video frame (the SDK is not served here): a
 * handle wrapper.
 */
package com.azure.android.communication.calling;

public final class FrameConfirmation extends NativeObject {
    FrameConfirmation(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}
