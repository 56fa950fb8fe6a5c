/*
 * Stand-in for the calling SDK's video frame pixel formats: RGBA in one plane, NV12 in two, I420 in three (the SDK is not served here).
 */
package com.azure.android.communication.calling;

public enum PixelFormat {
    RGBA, NV12, I420
}
