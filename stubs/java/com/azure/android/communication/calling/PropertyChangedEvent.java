/*
 * Stand-in for the calling SDK's property-changed event (the SDK is not served here): a handle
 * wrapper.
 */
package com.azure.android.communication.calling;

public final class PropertyChangedEvent extends NativeObject {
    PropertyChangedEvent(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}
