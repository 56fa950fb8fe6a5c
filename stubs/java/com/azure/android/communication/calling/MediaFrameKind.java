/*
 * Stand-in for the calling SDK's media frame kinds (the SDK is not served here).
 */
package com.azure.android.communication.calling;

public enum MediaFrameKind {
    VIDEO_SOFTWARE, VIDEO_HARDWARE
}
