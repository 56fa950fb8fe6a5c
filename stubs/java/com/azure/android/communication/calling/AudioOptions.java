/*
 * Stand-in for the calling SDK's audio options of a call start (the SDK is not served here): a
 * handle wrapper.
 */
package com.azure.android.communication.calling;

public final class AudioOptions extends NativeObject {
    AudioOptions(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}
