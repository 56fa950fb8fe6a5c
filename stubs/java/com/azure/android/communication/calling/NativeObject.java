/*
 * Stand-in for the calling SDK's handle ownership (the SDK is not served here): the base of the
 * wrappers the layer only names. It holds the native handle, takes a reference unless one is
 * handed over, registers itself in ProjectedObjectCache and gives the reference back in finalize.
 */
package com.azure.android.communication.calling;

abstract class NativeObject {
    long handle;

    NativeObject(long nativeHandle, boolean released) {
        this.handle = nativeHandle;
        if (!released) {
            NativeLibrary.addref(nativeHandle);
        }
        ProjectedObjectCache.add(this, nativeHandle);
    }

    long getHandle() {
        return handle;
    }

    @Override
    protected void finalize() {
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.release(handle));
        handle = 0;
    }
}
