/*
 * Stand-in for the calling SDK's common user identifier (the SDK is not served here): a user of
 * the communication service, whose id ("8:acs:...") is its raw id.
 */
package com.azure.android.communication.common;

public final class CommunicationUserIdentifier extends CommunicationIdentifier {
    public CommunicationUserIdentifier(String id) {
        super(id);
    }
}
