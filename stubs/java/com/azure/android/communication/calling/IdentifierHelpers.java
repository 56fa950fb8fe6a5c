/*
 * Stand-in for the calling SDK's identifier conversion (the SDK is not served here): an identifier
 * travels to native code as its raw id, and comes back by the raw id's prefix.
 */
package com.azure.android.communication.calling;

import com.azure.android.communication.common.CommunicationIdentifier;
import com.azure.android.communication.common.CommunicationUserIdentifier;
import com.azure.android.communication.common.PhoneNumberIdentifier;
import com.azure.android.communication.common.UnknownIdentifier;

final class IdentifierHelpers {
    private IdentifierHelpers() {
    }

    static String toMRI(CommunicationIdentifier identifier) {
        return identifier == null ? null : identifier.getRawId();
    }

    static CommunicationIdentifier from(String mri) {
        if (mri == null || mri.isEmpty()) {
            return null;
        }
        if (mri.startsWith("4:")) {
            return new PhoneNumberIdentifier(mri.substring(2));
        }
        return mri.startsWith("8:acs:") ? new CommunicationUserIdentifier(mri) : new UnknownIdentifier(mri);
    }
}
