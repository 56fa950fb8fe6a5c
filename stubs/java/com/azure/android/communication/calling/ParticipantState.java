/*
 * Stand-in for the calling SDK's remote participant states (the SDK is not served here).
 */
package com.azure.android.communication.calling;

public enum ParticipantState {
    IDLE, CONNECTING, RINGING, CONNECTED, HOLD, DISCONNECTED
}
