/*
 * Stand-in for the calling SDK's native status codes (the SDK is not served here): what each
 * NativeLibrary call returns.
 */
package com.azure.android.communication.calling;

enum status {
    OK,
    /** The handle names no object, or one of another kind. */
    INVALID_HANDLE,
    INVALID_ARGUMENT,
    /** The object is not in a state that allows the action. */
    INVALID_STATE
}
