/*
 * Stand-in for the calling SDK's information on a call (the SDK is not served here): a handle
 * wrapper.
 */
package com.azure.android.communication.calling;

public final class CallInfo extends NativeObject {
    CallInfo(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}
