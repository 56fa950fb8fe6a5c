/*
 * Stand-in for the calling SDK's out-parameter holder (the SDK is not served here): a native call
 * fills value.
 */
package com.azure.android.communication.calling;

final class Out<T> {
    T value;
}
