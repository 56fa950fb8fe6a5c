/*
 * Stand-in for the calling SDK's hang-up options (the SDK is not served here): a handle wrapper.
 */
package com.azure.android.communication.calling;

public final class HangUpOptions extends NativeObject {
    HangUpOptions(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }

    public HangUpOptions() {
        this(NativeLibrary.create(ModelClass.HangUpOptions), true);
    }
}
