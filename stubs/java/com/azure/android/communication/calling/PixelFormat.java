/*
 * Stand-in for the calling SDK's video frame pixel formats (the SDK is not served here): RGBA comes
 * in one plane, NV12 in two, I420 in three.
 */
package com.azure.android.communication.calling;

public enum PixelFormat {
    RGBA, NV12, I420
}
