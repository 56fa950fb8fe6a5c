/*
 * Stand-in for the calling SDK's common phone number identifier (the SDK is not served here): its
 * raw id is "4:" followed by the number.
 */
package com.azure.android.communication.common;

public final class PhoneNumberIdentifier extends CommunicationIdentifier {
    private final String phoneNumber;

    public PhoneNumberIdentifier(String phoneNumber) {
        super("4:" + phoneNumber);
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
