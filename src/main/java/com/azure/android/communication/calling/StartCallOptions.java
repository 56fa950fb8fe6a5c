/*
 * Wraps a native start-call options object behind a handle, so Java callers can attach video
 * options, audio options and an alternate caller id before a call is started. Every accessor
 * forwards to a NativeLibrary function with the handle and passes the returned status to
 * NativeLibraryHelpers.checkStatus before using any output. Both constructors register the wrapper
 * in ProjectedObjectCache under its handle, and finalize releases the native reference. The handle
 * is therefore valid from construction until collection.
 */
package com.azure.android.communication.calling;

import com.azure.android.communication.common.PhoneNumberIdentifier;

/**
 * Optional parameters for starting a call.
 */
public final class StartCallOptions {
    /**
     * Native handle passed to every NativeLibrary call; finalize sets it to 0 after releasing the
     * native object.
     */
    long handle;

    /**
     * Wraps a handle that already exists. When the handle did not come from the interop API, an
     * extra native reference is taken so that the release in finalize balances it.
     */
    StartCallOptions(long handle, boolean fromInteropAPI) {
        this.handle = handle;
        if (!fromInteropAPI) {
            NativeLibrary.sam_start_call_options_addref(this.handle);
        }
        ProjectedObjectCache.add(this, this.handle);
    }

    long getHandle() {
        return this.handle;
    }

    /**
     * Native constructor.
     */
    public StartCallOptions() {
        // The native create call fills this holder. The handle is stored before the status check
        // so that checkStatus can be given it.
        Out<Long> out_handle = new Out<Long>();
        status nativeAPIStatus = NativeLibrary.sam_start_call_options_create(out_handle);
        this.handle = out_handle.value;
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        ProjectedObjectCache.add(this, this.handle);
    }

    /**
     * Native destructor
     */
    @Override
    protected void finalize() {
        status nativeAPIStatus = NativeLibrary.sam_start_call_options_release(this.handle);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        this.handle = 0;
    }

    /**
     * Backs getAlternateCallerId: the native side stores the alternate id as a string, not as an
     * identifier object.
     */
    private String getAlternateId() {
        Out<String> out_value = new Out<String>();
        status nativeAPIStatus = NativeLibrary.sam_start_call_options_get_alternate_id(this.handle, out_value);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return out_value.value;
    }

    private StartCallOptions setAlternateId(String property) {
        status nativeAPIStatus = NativeLibrary.sam_start_call_options_set_alternate_id(this.handle, property);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return this;
    }

    /**
     * Gets the video options.
     *
     * @return the video options.
     */
    public VideoOptions getVideoOptions() {
        Out<Long> out_value = new Out<Long>();
        status nativeAPIStatus = NativeLibrary.sam_start_call_options_get_video_options(this.handle, out_value);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        // A zero handle means no video options are set and maps to null; otherwise the cache
        // supplies the Java wrapper for that handle.
        return (out_value.value == 0) ? null : ProjectedObjectCache.<VideoOptions>getOrCreate(out_value.value, ModelClass.VideoOptions, VideoOptions.class, true);
    }

    /**
     * Sets the video options.
     *
     * @param property the video options.
     * @return itself
     */
    public StartCallOptions setVideoOptions(VideoOptions property) {
        // Null is sent as handle 0, the same value the getter turns back into null, so
        // setVideoOptions(null) followed by getVideoOptions() yields null.
        long videoOptionsHandle = (property == null) ? 0 : property.getHandle();
        status nativeAPIStatus = NativeLibrary.sam_start_call_options_set_video_options(this.handle, videoOptionsHandle);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return this;
    }

    /**
     * Gets the audio options.
     *
     * @return the audio options.
     */
    public AudioOptions getAudioOptions() {
        Out<Long> out_value = new Out<Long>();
        status nativeAPIStatus = NativeLibrary.sam_start_call_options_get_audio_options(this.handle, out_value);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return (out_value.value == 0) ? null : ProjectedObjectCache.<AudioOptions>getOrCreate(out_value.value, ModelClass.AudioOptions, AudioOptions.class, true);
    }

    /**
     * Sets the audio options.
     *
     * @param property the audio options.
     * @return itself
     */
    public StartCallOptions setAudioOptions(AudioOptions property) {
        // Uses the same null-to-0 mapping as setVideoOptions, and getAudioOptions reverses it.
        long audioOptionsHandle = (property == null) ? 0 : property.getHandle();
        status nativeAPIStatus = NativeLibrary.sam_start_call_options_set_audio_options(this.handle, audioOptionsHandle);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return this;
    }

    /**
     * Sets the phone number to use for unknown outgoing PSTN calls.
     * @param alternateCallerId The phone number to be used as alternate caller id.
     * @return itself
     */
    public StartCallOptions setAlternateCallerId(PhoneNumberIdentifier alternateCallerId) {
        // The identifier is turned into a string by IdentifierHelpers.toMRI and stored through
        // setAlternateId. That call's return value is dropped because this method returns itself
        // anyway.
        setAlternateId(IdentifierHelpers.toMRI(alternateCallerId));
        return this;
    }

    /**
     * Gets the phone number to use for unknown outgoing PSTN calls.
     *
     * @return The phone number to be used as alternate caller id.
     */
    public PhoneNumberIdentifier getAlternateCallerId() {
        // Reverses setAlternateCallerId: the stored string is turned back into an identifier by
        // IdentifierHelpers.from and cast to PhoneNumberIdentifier.
        return (PhoneNumberIdentifier)IdentifierHelpers.from(getAlternateId());
    }
}
