/*
 * Holds call agent settings in a native options object. The public constructor creates that
 * object, and the display name and emergency country code accessors read and write it directly
 * through NativeLibrary. Nothing is kept on the Java side except the handle.
 */
package com.azure.android.communication.calling;

/**
 * CallAgentOptions.
 */

public final class CallAgentOptions {
    long handle;

    /**
     * @hidden
     */
    CallAgentOptions(long nativeHandle, boolean ownsHandle) {
        // Wraps an existing native handle. The addref when ownsHandle is false balances the single
        // release in finalize.
        this.handle = nativeHandle;
        // Take an extra native reference unless one is already owned
        if (!ownsHandle) {
            NativeLibrary.sam_call_agent_options_addref(this.handle);
        }
        ProjectedObjectCache.add(this, this.handle);
    }

    /**
     * @hidden
     */
    long getHandle() {
        return this.handle;
    }

    /**
     * Creates a new native options object. handle is assigned before checkStatus, so the status
     * check receives the new handle, and the wrapper is registered in ProjectedObjectCache only
     * after that check.
     */
    public CallAgentOptions() {
        Out<Long> handleResult = new Out<Long>();
        status result = NativeLibrary.sam_call_agent_options_create(handleResult);
        this.handle = handleResult.value;
        NativeLibraryHelpers.checkStatus(this.handle, result);
        ProjectedObjectCache.add(this, this.handle);
    }

    @Override
    protected void finalize() {
        // Releases this wrapper's one native reference, then sets handle to 0.
        final status result = NativeLibrary.sam_call_agent_options_release(this.handle);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        this.handle = 0;
    }

    /**
     * Display name of the current participant.
     * @return Display Name.
     */
    public String getDisplayName() {
        Out<String> handleResult = new Out<String>();
        status result = NativeLibrary.sam_call_agent_options_get_display_name(this.handle, handleResult);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        return handleResult.value;
    }
    /**
     * Display name of the current participant.
     * @param displayName Display Name.
     */
    public CallAgentOptions setDisplayName(String displayName) {
        // The value is stored in the native object at once. Returning this lets setters be
        // chained, as in new
        // CallAgentOptions().setDisplayName(name).setEmergencyCountryCode(code).
        final status result = NativeLibrary.sam_call_agent_options_set_display_name(this.handle, displayName);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        return this;
    }

    /**
     * Emergency country code.
     * @return Country code.
     */
    public String getEmergencyCountryCode() {
        Out<String> handleResult = new Out<String>();
        status result = NativeLibrary.sam_call_agent_options_get_emergency_country_code(this.handle, handleResult);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        return handleResult.value;
    }
    /**
     * Emergency country code.
     * @param emergencyCountryCode Country code.
     */
    public CallAgentOptions setEmergencyCountryCode(String emergencyCountryCode) {
        // Writes straight to the native object, like setDisplayName. The getter reads the value
        // back from native code on each call.
        final status result = NativeLibrary.sam_call_agent_options_set_emergency_country_code(this.handle, emergencyCountryCode);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        return this;
    }

}
