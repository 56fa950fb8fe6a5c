/*
 * Stand-in for the calling SDK's call directions (the SDK is not served here).
 */
package com.azure.android.communication.calling;

public enum CallDirection {
    OUTGOING, INCOMING
}
