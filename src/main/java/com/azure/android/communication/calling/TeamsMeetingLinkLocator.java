/*
 * Describes a meeting to join by its link string, stored in a native locator owned through the
 * JoinMeetingLocator base. The link is passed into native code on construction and read back from
 * it on request.
 */
package com.azure.android.communication.calling;

/**
 * Locator for a meeting link.
 */
public final class TeamsMeetingLinkLocator extends JoinMeetingLocator {
    TeamsMeetingLinkLocator(long nativeHandle, boolean sharedNativeHandle) {
        super(nativeHandle, sharedNativeHandle);
    }

    @Override
    long getHandle() {
        return this.handle;
    }


    /**
     * Creates the native locator before the base constructor runs, because super(...) must come
     * first and can only take an expression. The status check uses the new handle.
     */
    static long Create(String meetingLink) {
        Out<Long> out_nativeHandle = new Out<Long>();
        status nativeAPIStatus = NativeLibrary.sam_teams_meeting_link_locator_create_string_meeting_link(meetingLink, out_nativeHandle);
        NativeLibraryHelpers.checkStatus(out_nativeHandle.value, nativeAPIStatus);
        return out_nativeHandle.value;
    }

    /**
     * Constructor based on meeting link.
     *
     * @param meetingLink meeting link.
     */
    public TeamsMeetingLinkLocator(String meetingLink) {
        super(Create(meetingLink), false);
    }

    /**
     * Get the Teams Meeting link string.
     *
     * @return the Teams Meeting link string.
     */
    public String getMeetingLink() {
        // The link is read from the native object on every call rather than kept in a Java field.
        Out<String> out_value = new Out<String>();
        status nativeAPIStatus = NativeLibrary.sam_teams_meeting_link_locator_get_meeting_link(this.handle, out_value);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return out_value.value;
    }
}
