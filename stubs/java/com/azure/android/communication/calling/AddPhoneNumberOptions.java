/*
 * Stand-in for the calling SDK's options for adding a phone participant (the SDK is not served
 * here): a handle wrapper.
 */
package com.azure.android.communication.calling;

public final class AddPhoneNumberOptions extends NativeObject {
    AddPhoneNumberOptions(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}
