/*
 * Stand-in for the calling SDK's call states (the SDK is not served here).
 */
package com.azure.android.communication.calling;

public enum CallState {
    NONE, CONNECTING, RINGING, CONNECTED, LOCAL_HOLD, DISCONNECTED
}
