/*
 * Stand-in for the calling SDK's base of call features, recording and transcription (the SDK is not
 * served here).
 */
package com.azure.android.communication.calling;

public abstract class CallFeature extends NativeObject {
    CallFeature(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}
