/*
 * Stand-in for the calling SDK's error codes (the SDK is not served here): the ones the layer
 * raises.
 */
package com.azure.android.communication.calling;

public enum CallingCommunicationErrors {
    CALL_FEATURE_EXTENSION_NOT_FOUND,
    INVALID_LOCAL_VIDEO_STREAM_FOR_VIDEO_OPTIONS
}
