/*
 * Stand-in for the calling SDK's DTMF tones (the SDK is not served here).
 */
package com.azure.android.communication.calling;

public enum DtmfTone {
    ZERO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE, STAR, POUND
}
