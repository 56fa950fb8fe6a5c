/*
 * Stand-in for the calling SDK's exception (the SDK is not served here): an
 * unchecked error whose message is the error code unless one is given.
 */
package com.azure.android.communication.calling;

public class CallingCommunicationException extends RuntimeException {
    public CallingCommunicationException(CallingCommunicationErrors errorCode) {
        this(errorCode, errorCode.name());
    }

    public CallingCommunicationException(CallingCommunicationErrors errorCode, String message) {
        super(message);
    }
}
