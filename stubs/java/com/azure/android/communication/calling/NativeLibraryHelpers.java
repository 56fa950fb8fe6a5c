/*
 * Stand-in for the calling SDK's native status check (the SDK is not served here): a failed status
 * throws.
 */
package com.azure.android.communication.calling;

final class NativeLibraryHelpers {
    private NativeLibraryHelpers() {
    }

    static void checkStatus(long handle, status result) {
        if (result != status.OK) {
            throw new IllegalStateException(result + " for native object " + handle);
        }
    }
}
