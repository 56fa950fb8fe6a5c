/*
 * Stand-in for the calling SDK's base of meeting locators (the SDK is not served here).
 */
package com.azure.android.communication.calling;

public abstract class JoinMeetingLocator extends NativeObject {
    JoinMeetingLocator(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}
