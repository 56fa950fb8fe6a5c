/*
 * Stand-in for the calling SDK's information on the caller (the SDK is not served here): a handle
 * wrapper.
 */
package com.azure.android.communication.calling;

public final class CallerInfo extends NativeObject {
    CallerInfo(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}
