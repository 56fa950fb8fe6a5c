/*
 * Stand-in for the calling SDK's local-video-streams-updated event (the SDK is not served here): a
 * handle wrapper.
 */
package com.azure.android.communication.calling;

public final class LocalVideoStreamsUpdatedEvent extends NativeObject {
    LocalVideoStreamsUpdatedEvent(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}
