/*
 * Describes a meeting to join by its thread id, organizer id, tenant id and message id, held in a
 * native locator object owned through the JoinMeetingLocator base. The public constructor builds
 * the native object first through Create, then hands the resulting handle to the base. Each getter
 * reads one of the four values back from that native object and checks the call status before
 * returning it.
 */
package com.azure.android.communication.calling;

import java.util.UUID;

/**
 * Locator Teams Meeting coordinates
 */
public final class TeamsMeetingCoordinatesLocator extends JoinMeetingLocator {
    /**
     * Wraps a handle that already exists; sharedNativeHandle is passed unchanged to the base.
     */
    TeamsMeetingCoordinatesLocator(long nativeHandle, boolean sharedNativeHandle) {
        super(nativeHandle, sharedNativeHandle);
    }

    @Override
    long getHandle() {
        return this.handle;
    }

    /**
     * Static because Java requires super(...) to be the first statement, so the native handle must
     * be produced inside the argument expression. The status is checked against the new handle
     * before it is returned.
     */
    static long Create(String threadId, UUID organizerId, UUID tenantId, String messageId) {
        Out<Long> out_nativeHandle = new Out<Long>();
        status nativeAPIStatus = NativeLibrary.sam_teams_meeting_coordinates_locator_create_string_thread_id_guid_organizer_id_guid_tenant_id_string_message_id(threadId, organizerId, tenantId, messageId, out_nativeHandle);
        NativeLibraryHelpers.checkStatus(out_nativeHandle.value, nativeAPIStatus);
        return out_nativeHandle.value;
    }

    /**
     * Constructor based on thread Id, organizer Id and tenant Id.
     *
     * @param threadId thread id.
     * @param organizerId organizer Id.
     * @param tenantId tenant Id.
     * @param messageId message Id.
     */
    public TeamsMeetingCoordinatesLocator(String threadId, UUID organizerId, UUID tenantId, String messageId) {
        // Passes false for sharedNativeHandle, since the handle was just created by Create for
        // this object.
        super(Create(threadId, organizerId, tenantId, messageId), false);
    }

    /**
     * Get the thread ID associated with the Teams Meeting.
     *
     * @return the thread ID associated with the Teams Meeting.
     */
    public String getThreadId() {
        // Nothing is cached on the Java side, so every getter crosses into native code and returns
        // the value as the native object stores it.
        Out<String> out_value = new Out<String>();
        status nativeAPIStatus = NativeLibrary.sam_teams_meeting_coordinates_locator_get_thread_id(this.handle, out_value);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return out_value.value;
    }

    /**
     * Get the organizer id associated with the Teams Meeting.
     *
     * @return the organizer id associated with the Teams Meeting.
     */
    public UUID getOrganizerId() {
        // The UUID arrives through an Out holder filled by the native call, in the same way as the
        // string getters.
        Out<UUID> out_value = new Out<UUID>();
        status nativeAPIStatus = NativeLibrary.sam_teams_meeting_coordinates_locator_get_organizer_id(this.handle, out_value);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return out_value.value;
    }

    /**
     * Get the tenant ID associated with the Teams Meeting.
     *
     * @return the tenant Id associated with the Teams Meeting.
     */
    public UUID getTenantId() {
        Out<UUID> out_value = new Out<UUID>();
        status nativeAPIStatus = NativeLibrary.sam_teams_meeting_coordinates_locator_get_tenant_id(this.handle, out_value);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return out_value.value;
    }

    /**
     * Get the message ID associated with the Teams Meeting.
     *
     * @return the message Id associated with the Teams Meeting.
     */
    public String getMessageId() {
        Out<String> out_value = new Out<String>();
        status nativeAPIStatus = NativeLibrary.sam_teams_meeting_coordinates_locator_get_message_id(this.handle, out_value);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return out_value.value;
    }
}
