/*
 * Stand-in for the calling SDK's common identifier base (the SDK is not served here): an identifier
 * is known by its raw id, the string the calling layer hands to native code.
 */
package com.azure.android.communication.common;

public abstract class CommunicationIdentifier {
    private final String rawId;

    CommunicationIdentifier(String rawId) {
        this.rawId = rawId;
    }

    public String getRawId() {
        return rawId;
    }
}
