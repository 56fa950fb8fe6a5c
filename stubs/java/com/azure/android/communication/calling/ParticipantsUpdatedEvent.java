/*
 * Stand-in for the calling SDK's participants-updated event (the SDK is not served here): a handle
 * wrapper.
 */
package com.azure.android.communication.calling;

public final class ParticipantsUpdatedEvent extends NativeObject {
    ParticipantsUpdatedEvent(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}
