/*
 * Stand-in for the calling SDK's reason a call or participant ended (the SDK is not served here): a
 * handle wrapper.
 */
package com.azure.android.communication.calling;

public final class CallEndReason extends NativeObject {
    CallEndReason(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}
