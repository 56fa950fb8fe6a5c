/*
 * Stand-in for the calling SDK's common identifier of no known kind (the SDK is not served here).
 */
package com.azure.android.communication.common;

public final class UnknownIdentifier extends CommunicationIdentifier {
    public UnknownIdentifier(String id) {
        super(id);
    }
}
