/*
 * Wraps a native call object, addressed by the long handle, for Java callers. Property getters
 * read values synchronously from NativeLibrary through Out holders. Actions such as hold, hangUp
 * or sendDtmf run their native call on a shared thread pool and return a CompletableFuture. Every
 * native status is handed to NativeLibraryHelpers.checkStatus together with the handle, and native
 * object handles come back as Java wrappers through ProjectedObjectCache, with handle 0 giving
 * null. Events reach per-kind listener lists through static handlers that look the Call up by its
 * handle, and each listener is also recorded in ProjectedObjectEventHandlerCache so
 * restoreEventHandlers can attach it again.
 */
package com.azure.android.communication.calling;

import android.content.Context;

import com.azure.android.communication.common.CommunicationIdentifier;
import com.azure.android.communication.common.PhoneNumberIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.concurrent.CompletableFuture;

public final class Call {
    /**
     * One cached thread pool is shared by every Call instance and runs all of their asynchronous
     * native calls. It creates a new thread when none is idle, so a slow request on one call does
     * not queue requests on another behind it.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Each event kind keeps its own copy-on-write list of listeners, and the static handlers iterate
     * a snapshot of it. A listener may therefore be added or removed from any thread, or from
     * inside a callback, while an event of the same kind is being dispatched.
     */
    private List<PropertyChangedListener> OnIdChangedListeners = new CopyOnWriteArrayList<>();
    private List<PropertyChangedListener> OnStateChangedListeners = new CopyOnWriteArrayList<>();
    private List<ParticipantsUpdatedListener> OnRemoteParticipantsUpdatedListeners = new CopyOnWriteArrayList<>();
    private List<LocalVideoStreamsUpdatedListener> OnLocalVideoStreamsUpdatedListeners = new CopyOnWriteArrayList<>();
    private List<PropertyChangedListener> OnIsMutedChangedListeners = new CopyOnWriteArrayList<>();
    private List<PropertyChangedListener> OnTotalParticipantCountChangedListeners = new CopyOnWriteArrayList<>();
    /**
     * This is the native handle passed as the first argument to every native call. finalize sets
     * it to 0 after releasing it.
     */
    long handle;

    /**
     * Wraps an existing native handle. When ownsHandle is false the wrapper takes its own
     * reference, so the single release in finalize is balanced; when it is true, the reference
     * passed in is taken over. The wrapper is then registered in ProjectedObjectCache under the
     * handle, the same key getInstance later looks it up by.
     */
    Call(long nativeHandle, boolean ownsHandle) {
        this.handle = nativeHandle;
        // Take an extra native reference unless one is already owned
        if (!ownsHandle) {
            NativeLibrary.sam_call_addref(this.handle);
        }
        ProjectedObjectCache.add(this, this.handle);
    }

    /**
     * When restoreEvents is true, listeners recorded for this handle are attached again. This runs
     * only after the delegated constructor has set handle and registered the wrapper, because each
     * add method passes this wrapper and its handle on.
     */
    Call(long nativeHandle, boolean ownsHandle, boolean restoreEvents) {
        this(nativeHandle, ownsHandle);

        if (restoreEvents) {
            restoreEventHandlers();
        }
    }

    /**
     * @hidden
     */
    long getHandle() {
        return this.handle;
    }

    /**
     * Drops the one native reference this wrapper holds, whether it was taken by the constructor's
     * addref or passed in already owned. handle is then set to 0 so it no longer names the
     * released object.
     */
    @Override
    protected void finalize() {
        final status result = NativeLibrary.sam_call_release(this.handle);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        this.handle = 0;
    }


    /**
     * Get list of remote participants in the call.
     * @return A list of remote participants in the call
     */
    public List<RemoteParticipant> getRemoteParticipants() {
        // The native call fills an array of participant handles and a count. The loop is bounded
        // by the array length, and each handle becomes its RemoteParticipant wrapper through the
        // cache. The result is a fresh unmodifiable snapshot, so a later join or leave shows up
        // only on the next call; for example, three handles give a three-element list in native
        // order.
        Out<long[]> handleResult = new Out<long[]>();
        Out<Integer> countResult = new Out<Integer>();
        status result = NativeLibrary.sam_call_get_remote_participants(this.handle, handleResult, countResult);
        NativeLibraryHelpers.checkStatus(this.handle, result);

        List<RemoteParticipant> objectResult = new ArrayList<>();
        long[] handles = handleResult.value;
        for (int i = 0; i < handles.length; i++) {
            objectResult.add(ProjectedObjectCache.getOrCreate(handles[i], ModelClass.RemoteParticipant, RemoteParticipant.class, true));
        }
        return Collections.unmodifiableList(objectResult);
    }

    /**
     * Gets the id of the Call.
     * @return Call Id
     */
    public String getId() {
        Out<String> handleResult = new Out<String>();
        status result = NativeLibrary.sam_call_get_id(this.handle, handleResult);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        return handleResult.value;
    }

    /**
     * State of the current call.
     * @return State of the call
     */
    public CallState getState() {
        Out<CallState> handleResult = new Out<CallState>();
        status result = NativeLibrary.sam_call_get_state(this.handle, handleResult);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        return handleResult.value;
    }

    /**
     * Call end reason.
     * @return Call end reason, or null if not available
     */
    public CallEndReason getCallEndReason() {
        // A handle of 0 means no end reason is available and yields null. Any other value becomes
        // a CallEndReason wrapper obtained from ProjectedObjectCache.
        Out<Long> handleResult = new Out<Long>();
        status result = NativeLibrary.sam_call_get_call_end_reason(this.handle, handleResult);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        return handleResult.value != 0 ? ProjectedObjectCache.getOrCreate(handleResult.value, ModelClass.CallEndReason, CallEndReason.class, true) : null;
    }

    /**
     * Direction of the call.
     * @return Direction
     */
    public CallDirection getDirection() {
        Out<CallDirection> handleResult = new Out<CallDirection>();
        status result = NativeLibrary.sam_call_get_direction(this.handle, handleResult);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        return handleResult.value;
    }

    /**
     * Get call information.
     */
    public CallInfo getInfo() {
        // Follows the same rule as getCallEndReason: handle 0 gives null, and any other handle
        // gives a CallInfo wrapper.
        Out<Long> handleResult = new Out<Long>();
        status result = NativeLibrary.sam_call_get_info(this.handle, handleResult);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        return handleResult.value != 0 ? ProjectedObjectCache.getOrCreate(handleResult.value, ModelClass.CallInfo, CallInfo.class, true) : null;
    }

    /**
     * Returns an indication whether microphone is muted.
     * @return Whether microphone is muted
     */
    public boolean isMuted() {
        Out<Boolean> handleResult = new Out<Boolean>();
        status result = NativeLibrary.sam_call_get_is_muted(this.handle, handleResult);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        return handleResult.value;
    }

    /**
     * Get caller information.
     * @return caller information, or null if not available
     */
    public CallerInfo getCallerInfo() {
        // Follows the same zero-gives-null rule, here for the caller information handle.
        Out<Long> handleResult = new Out<Long>();
        status result = NativeLibrary.sam_call_get_caller_info(this.handle, handleResult);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        return handleResult.value != 0 ? ProjectedObjectCache.getOrCreate(handleResult.value, ModelClass.CallerInfo, CallerInfo.class, true) : null;
    }

    /**
     * LocalVideoStreams: The LocalVideoStream associated with this call.
     * @return List of active localVideoStreams
     */
    public List<LocalVideoStream> getLocalVideoStreams() {
        // Built the same way as getRemoteParticipants: the array length bounds the loop, and the
        // caller receives a fresh unmodifiable snapshot of LocalVideoStream wrappers.
        Out<long[]> handleResult = new Out<long[]>();
        Out<Integer> countResult = new Out<Integer>();
        status result = NativeLibrary.sam_call_get_local_video_streams(this.handle, handleResult, countResult);
        NativeLibraryHelpers.checkStatus(this.handle, result);

        List<LocalVideoStream> objectResult = new ArrayList<>();
        long[] handles = handleResult.value;
        for (int i = 0; i < handles.length; i++) {
            objectResult.add(ProjectedObjectCache.getOrCreate(handles[i], ModelClass.LocalVideoStream, LocalVideoStream.class, true));
        }
        return Collections.unmodifiableList(objectResult);
    }

    /**
     * TotalParticipantCount: Total number of remote participants in the call.
     * @return Total number of remote participants in the call.
     */
    public int getTotalParticipantCount() {
        Out<Integer> handleResult = new Out<Integer>();
        status result = NativeLibrary.sam_call_get_total_participant_count(this.handle, handleResult);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        return handleResult.value;
    }

    /**
     * Recording call feature for managing recording related APIs.
     */
    private CallFeature getRecordingCallFeature() {
        // This private getter is reached only through feature(). A handle of 0 yields null; any
        // other handle is wrapped by Factories.CallFeatureFactory.
        Out<Long> handleResult = new Out<Long>();
        status result = NativeLibrary.sam_call_get_recording_call_feature(this.handle, handleResult);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        return handleResult.value != 0 ? Factories.CallFeatureFactory(handleResult.value, true) : null;
    }

    /**
     * Transcription call feature for managing transcription related APIs.
     */
    private CallFeature getTranscriptionCallFeature() {
        // Same as getRecordingCallFeature, but for the transcription feature handle.
        Out<Long> handleResult = new Out<Long>();
        status result = NativeLibrary.sam_call_get_transcription_call_feature(this.handle, handleResult);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        return handleResult.value != 0 ? Factories.CallFeatureFactory(handleResult.value, true) : null;
    }

    /**
     * Internal method for handling param callbacks.
     */
    private static void OnIdChangedStaticHandler(long objectHandle, long eventHandle) {
        // Dispatches id-changed events. The Call is found by objectHandle, and if no instance
        // comes back the event is dropped. An eventHandle of 0 reaches listeners as a null event.
        // Otherwise one event wrapper is made and passed to every listener in the order they were
        // added.
        Call pSdkObject = getInstance(objectHandle);
        if (pSdkObject != null) {
            PropertyChangedEvent pEvent = (eventHandle != 0) ? ProjectedObjectCache.getOrCreate(eventHandle, ModelClass.PropertyChangedEvent, PropertyChangedEvent.class, false) : null;
            for (PropertyChangedListener listener : pSdkObject.OnIdChangedListeners) {
                listener.onPropertyChanged(pEvent);
            }
        }
    }

    /**
     * Appends the listener, so adding the same listener twice makes it fire twice per event. It is
     * recorded under "OnIdChanged" so restoreEventHandlers can find it. This wrapper is then
     * registered with the native event on every add, not only the first.
     */
    public void addOnIdChangedListener(PropertyChangedListener listener) {
        this.OnIdChangedListeners.add(listener);
        ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnIdChanged", listener);
        final status result = NativeLibrary.sam_call_set_on_id_changed(this.handle, getHandle(), this);
        NativeLibraryHelpers.checkStatus(this.handle, result);
    }

    /**
     * Removes the first matching occurrence and its cache record. The native registration stays in
     * place, so events still arrive and go to whatever listeners remain, which may be none.
     */
    public void removeOnIdChangedListener(PropertyChangedListener listener) {
        this.OnIdChangedListeners.remove(listener);
        ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnIdChanged", listener);
    }

    /**
     * Uses the same dispatch rules as OnIdChangedStaticHandler, delivering to the state-changed
     * listeners.
     */
    private static void OnStateChangedStaticHandler(long objectHandle, long eventHandle) {
        Call pSdkObject = getInstance(objectHandle);
        if (pSdkObject != null) {
            PropertyChangedEvent pEvent = (eventHandle != 0) ? ProjectedObjectCache.getOrCreate(eventHandle, ModelClass.PropertyChangedEvent, PropertyChangedEvent.class, false) : null;
            for (PropertyChangedListener listener : pSdkObject.OnStateChangedListeners) {
                listener.onPropertyChanged(pEvent);
            }
        }
    }

    /**
     * Works like addOnIdChangedListener, using the "OnStateChanged" record and the native
     * state-changed registration.
     */
    public void addOnStateChangedListener(PropertyChangedListener listener) {
        this.OnStateChangedListeners.add(listener);
        ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnStateChanged", listener);
        final status result = NativeLibrary.sam_call_set_on_state_changed(this.handle, getHandle(), this);
        NativeLibraryHelpers.checkStatus(this.handle, result);
    }

    public void removeOnStateChangedListener(PropertyChangedListener listener) {
        this.OnStateChangedListeners.remove(listener);
        ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnStateChanged", listener);
    }

    /**
     * Uses the same dispatch rules, delivering a ParticipantsUpdatedEvent, or null for handle 0.
     */
    private static void OnRemoteParticipantsUpdatedStaticHandler(long objectHandle, long eventHandle) {
        Call pSdkObject = getInstance(objectHandle);
        if (pSdkObject != null) {
            ParticipantsUpdatedEvent pEvent = (eventHandle != 0) ? ProjectedObjectCache.getOrCreate(eventHandle, ModelClass.ParticipantsUpdatedEvent, ParticipantsUpdatedEvent.class, false) : null;
            for (ParticipantsUpdatedListener listener : pSdkObject.OnRemoteParticipantsUpdatedListeners) {
                listener.onParticipantsUpdated(pEvent);
            }
        }
    }

    /**
     * Works like addOnIdChangedListener, using the "OnRemoteParticipantsUpdated" record.
     */
    public void addOnRemoteParticipantsUpdatedListener(ParticipantsUpdatedListener listener) {
        this.OnRemoteParticipantsUpdatedListeners.add(listener);
        ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnRemoteParticipantsUpdated", listener);
        final status result = NativeLibrary.sam_call_set_on_remote_participants_updated(this.handle, getHandle(), this);
        NativeLibraryHelpers.checkStatus(this.handle, result);
    }

    public void removeOnRemoteParticipantsUpdatedListener(ParticipantsUpdatedListener listener) {
        this.OnRemoteParticipantsUpdatedListeners.remove(listener);
        ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnRemoteParticipantsUpdated", listener);
    }

    /**
     * Uses the same dispatch rules, delivering a LocalVideoStreamsUpdatedEvent, or null for handle
     * 0.
     */
    private static void OnLocalVideoStreamsUpdatedStaticHandler(long objectHandle, long eventHandle) {
        Call pSdkObject = getInstance(objectHandle);
        if (pSdkObject != null) {
            LocalVideoStreamsUpdatedEvent pEvent = (eventHandle != 0) ? ProjectedObjectCache.getOrCreate(eventHandle, ModelClass.LocalVideoStreamsUpdatedEvent, LocalVideoStreamsUpdatedEvent.class, false) : null;
            for (LocalVideoStreamsUpdatedListener listener : pSdkObject.OnLocalVideoStreamsUpdatedListeners) {
                listener.onLocalVideoStreamsUpdated(pEvent);
            }
        }
    }

    public void addOnLocalVideoStreamsUpdatedListener(LocalVideoStreamsUpdatedListener listener) {
        this.OnLocalVideoStreamsUpdatedListeners.add(listener);
        ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnLocalVideoStreamsUpdated", listener);
        final status result = NativeLibrary.sam_call_set_on_local_video_streams_updated(this.handle, getHandle(), this);
        NativeLibraryHelpers.checkStatus(this.handle, result);
    }

    public void removeOnLocalVideoStreamsUpdatedListener(LocalVideoStreamsUpdatedListener listener) {
        this.OnLocalVideoStreamsUpdatedListeners.remove(listener);
        ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnLocalVideoStreamsUpdated", listener);
    }

    /**
     * Uses the same dispatch rules, delivering to the is-muted listeners.
     */
    private static void OnIsMutedChangedStaticHandler(long objectHandle, long eventHandle) {
        Call pSdkObject = getInstance(objectHandle);
        if (pSdkObject != null) {
            PropertyChangedEvent pEvent = (eventHandle != 0) ? ProjectedObjectCache.getOrCreate(eventHandle, ModelClass.PropertyChangedEvent, PropertyChangedEvent.class, false) : null;
            for (PropertyChangedListener listener : pSdkObject.OnIsMutedChangedListeners) {
                listener.onPropertyChanged(pEvent);
            }
        }
    }

    public void addOnIsMutedChangedListener(PropertyChangedListener listener) {
        this.OnIsMutedChangedListeners.add(listener);
        ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnIsMutedChanged", listener);
        final status result = NativeLibrary.sam_call_set_on_is_muted_changed(this.handle, getHandle(), this);
        NativeLibraryHelpers.checkStatus(this.handle, result);
    }

    public void removeOnIsMutedChangedListener(PropertyChangedListener listener) {
        this.OnIsMutedChangedListeners.remove(listener);
        ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnIsMutedChanged", listener);
    }

    /**
     * Uses the same dispatch rules, delivering to the total-participant-count listeners.
     */
    private static void OnTotalParticipantCountChangedStaticHandler(long objectHandle, long eventHandle) {
        Call pSdkObject = getInstance(objectHandle);
        if (pSdkObject != null) {
            PropertyChangedEvent pEvent = (eventHandle != 0) ? ProjectedObjectCache.getOrCreate(eventHandle, ModelClass.PropertyChangedEvent, PropertyChangedEvent.class, false) : null;
            for (PropertyChangedListener listener : pSdkObject.OnTotalParticipantCountChangedListeners) {
                listener.onPropertyChanged(pEvent);
            }
        }
    }

    public void addOnTotalParticipantCountChangedListener(PropertyChangedListener listener) {
        this.OnTotalParticipantCountChangedListeners.add(listener);
        ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnTotalParticipantCountChanged", listener);
        final status result = NativeLibrary.sam_call_set_on_total_participant_count_changed(this.handle, getHandle(), this);
        NativeLibraryHelpers.checkStatus(this.handle, result);
    }

    public void removeOnTotalParticipantCountChangedListener(PropertyChangedListener listener) {
        this.OnTotalParticipantCountChangedListeners.remove(listener);
        ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnTotalParticipantCountChanged", listener);
    }

    /**
     * Mute active Call.
     */
    private CompletableFuture<Void> muteInternal() {
        // The handle is copied into a local before scheduling, so the task uses the value read at
        // the time of the call. The native mute runs on the shared executor. Anything thrown
        // inside run completes the returned future exceptionally instead of reaching the caller.
        final long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                final status result = NativeLibrary.sam_call_mute_internal(handle);
                NativeLibraryHelpers.checkStatus(handle, result);
            }
        }, executor);
    }

    /**
     * Unmute active Call.
     */
    private CompletableFuture<Void> unmuteInternal() {
        final long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                final status result = NativeLibrary.sam_call_unmute_internal(handle);
                NativeLibraryHelpers.checkStatus(handle, result);
            }
        }, executor);
    }

    /**
     * Send a DTMF tone to other participants.
     */
    public CompletableFuture<Void> sendDtmf(DtmfTone tone) {
        // The tone is passed to native code as given and is read when the task runs on the
        // executor.
        final long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                final status result = NativeLibrary.sam_call_send_dtmf(handle, tone);
                NativeLibraryHelpers.checkStatus(handle, result);
            }
        }, executor);
    }

    /**
     * Start sending local video stream.
     * @param localVideoStream Source stream to be shared with other participants.
     */
    private CompletableFuture<Void> startVideoInternal(LocalVideoStream localVideoStream) {
        final long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                // The stream's handle is read on the executor thread, not when startVideoInternal
                // is called. A null stream reaches native code as handle 0.
                long localVideoStreamHandle = localVideoStream != null ? localVideoStream.getHandle() : 0;
                final status result = NativeLibrary.sam_call_start_video_internal(handle, localVideoStreamHandle);
                NativeLibraryHelpers.checkStatus(handle, result);
            }
        }, executor);
    }

    /**
     * Stop sending local video stream.
     * @param localVideoStream Source stream to be stopped to be shared with other participants.
     */
    private CompletableFuture<Void> stopVideoInternal(LocalVideoStream localVideoStream) {
        final long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                // Same handling as startVideoInternal: a null stream is sent as handle 0.
                long localVideoStreamHandle = localVideoStream != null ? localVideoStream.getHandle() : 0;
                final status result = NativeLibrary.sam_call_stop_video_internal(handle, localVideoStreamHandle);
                NativeLibraryHelpers.checkStatus(handle, result);
            }
        }, executor);
    }

    /**
     * End active call.
     * @param options End call options
     */
    public CompletableFuture<Void> hangUp(HangUpOptions options) {
        final long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                // Null options reach native code as handle 0. The no-argument hangUp instead
                // passes a freshly created HangUpOptions.
                long optionsHandle = options != null ? options.getHandle() : 0;
                final status result = NativeLibrary.sam_call_hang_up(handle, optionsHandle);
                NativeLibraryHelpers.checkStatus(handle, result);
            }
        }, executor);
    }

    private RemoteParticipant addParticipant(String participantMri) {
        Out<Long> handleResult = new Out<Long>();
        // Unlike the action methods, this runs synchronously on the calling thread. It returns the
        // new participant's wrapper, or null when native code returns handle 0.
        status result = NativeLibrary.sam_call_add_participant_string_participant(this.handle, participantMri, handleResult);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        return handleResult.value != 0 ? ProjectedObjectCache.getOrCreate(handleResult.value, ModelClass.RemoteParticipant, RemoteParticipant.class, true) : null;
    }
    private RemoteParticipant addParticipant(String participantMri, AddPhoneNumberOptions options) {
        // Null options are sent as handle 0. Otherwise this behaves like the one-argument form.
        long optionsHandle = options != null ? options.getHandle() : 0;
        Out<Long> handleResult = new Out<Long>();
        status result = NativeLibrary.sam_call_add_participant_string_participant_add_phone_number_options_options(this.handle, participantMri, optionsHandle, handleResult);
        NativeLibraryHelpers.checkStatus(this.handle, result);
        return handleResult.value != 0 ? ProjectedObjectCache.getOrCreate(handleResult.value, ModelClass.RemoteParticipant, RemoteParticipant.class, true) : null;
    }
    /**
     * Remove a participant from the call.
     * @param participant Remote participant object which will be removed
     */
    public CompletableFuture<Void> removeParticipant(RemoteParticipant participant) {
        final long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                // A null participant reaches native code as handle 0. The participant handle is
                // read when the task runs.
                long participantHandle = participant != null ? participant.getHandle() : 0;
                final status result = NativeLibrary.sam_call_remove_participant(handle, participantHandle);
                NativeLibraryHelpers.checkStatus(handle, result);
            }
        }, executor);
    }

    /**
     * Hold active call.
     */
    public CompletableFuture<Void> hold() {
        final long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                final status result = NativeLibrary.sam_call_hold(handle);
                NativeLibraryHelpers.checkStatus(handle, result);
            }
        }, executor);
    }

    /**
     * Resume active call.
     */
    public CompletableFuture<Void> resume() {
        final long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                final status result = NativeLibrary.sam_call_resume(handle);
                NativeLibraryHelpers.checkStatus(handle, result);
            }
        }, executor);
    }

    /**
     * @hidden
     */
    private static Call getInstance(long objectHandle) {
        // Maps a native call handle back to its Java wrapper for the static event handlers. Those
        // handlers treat a null result as having no receiver.
        return ProjectedObjectCache.getOrCreate(objectHandle, ModelClass.Call, Call.class, false);
    }

    /**
     * Re-adds every listener recorded under each of the six event names, in this fixed order,
     * through the public add methods. Each add therefore appends to the local list, records the
     * listener again and renews the native registration. The casts hold because the shown add
     * methods only record listeners of the matching type under each name.
     */
    void restoreEventHandlers() {
        for (Object handler : ProjectedObjectEventHandlerCache.getEventHandlers(this, this.getHandle(), "OnIdChanged")) {
            addOnIdChangedListener((PropertyChangedListener) handler);
        }
        for (Object handler : ProjectedObjectEventHandlerCache.getEventHandlers(this, this.getHandle(), "OnStateChanged")) {
            addOnStateChangedListener((PropertyChangedListener) handler);
        }
        for (Object handler : ProjectedObjectEventHandlerCache.getEventHandlers(this, this.getHandle(), "OnRemoteParticipantsUpdated")) {
            addOnRemoteParticipantsUpdatedListener((ParticipantsUpdatedListener) handler);
        }
        for (Object handler : ProjectedObjectEventHandlerCache.getEventHandlers(this, this.getHandle(), "OnLocalVideoStreamsUpdated")) {
            addOnLocalVideoStreamsUpdatedListener((LocalVideoStreamsUpdatedListener) handler);
        }
        for (Object handler : ProjectedObjectEventHandlerCache.getEventHandlers(this, this.getHandle(), "OnIsMutedChanged")) {
            addOnIsMutedChangedListener((PropertyChangedListener) handler);
        }
        for (Object handler : ProjectedObjectEventHandlerCache.getEventHandlers(this, this.getHandle(), "OnTotalParticipantCountChanged")) {
            addOnTotalParticipantCountChangedListener((PropertyChangedListener) handler);
        }
    }


    /**
     * Add a participant to the call.
     */

    public RemoteParticipant addParticipant(CommunicationIdentifier participant) {
        // The identifier is turned into its string form by IdentifierHelpers.toMRI and handed to
        // the private string overload. That overload runs synchronously and returns null for
        // handle 0.
        return addParticipant(IdentifierHelpers.toMRI(participant));
    }
    public RemoteParticipant addParticipant(PhoneNumberIdentifier participant, AddPhoneNumberOptions options) {
        // The phone number identifier is converted the same way, and the options go to the
        // two-argument string overload.
        return addParticipant(IdentifierHelpers.toMRI(participant), options);
    }
    public CompletableFuture<Void> hangUp() {
        // Equivalent to hangUp with a default HangUpOptions.
        return hangUp(new HangUpOptions());
    }

    /**
     * Mute active Call.
     * An exception is thrown when Android permission for audio is not enabled.
     * @param context the application context.
     */

    public CompletableFuture<Void> mute(Context context) {
        // The permission check runs synchronously, before any task is scheduled, so a missing
        // permission throws here to the caller rather than failing the future. By the doc
        // comments, the flag pair (true, false) selects the audio check.
        PermissionUtility.throwIfNotAppropriatePermissions(context, true,  false);
        return muteInternal();
    }
    /**
     * Unmute active Call.
     * An exception is thrown when Android permission for audio is not enabled.
     * @param context the application context.
     */

    public CompletableFuture<Void> unmute(Context context) {
        // Uses the same synchronous audio check as mute.
        PermissionUtility.throwIfNotAppropriatePermissions(context, true,  false);
        return unmuteInternal();
    }
    /**
     * Start sending local video stream.
     * @param localVideoStream Source stream to be shared with other participants.
     *
     * An exception is thrown when Android permission for video is not enabled.
     * @param context the application context.
     */

    public CompletableFuture<Void> startVideo(Context context, LocalVideoStream localVideoStream) {
        // Uses the same synchronous check as mute, with the flag pair (false, true) selecting the
        // video check as the doc comment states.
        PermissionUtility.throwIfNotAppropriatePermissions(context, false,  true);
        return startVideoInternal(localVideoStream);
    }
    /**
     * Stop sending local video stream.
     * @param localVideoStream Source stream to be stopped to be shared with other participants.
     *
     * An exception is thrown when Android permission for video is not enabled.
     * @param context the application context.
     */

    public CompletableFuture<Void> stopVideo(Context context, LocalVideoStream localVideoStream) {
        // Uses the same synchronous video check as startVideo.
        PermissionUtility.throwIfNotAppropriatePermissions(context, false,  true);
        return stopVideoInternal(localVideoStream);
    }

    /**
     * Get CallFeature given feature name
     * @param factory Factory type for creating CallFeature object
     */

    public <TCallFeature extends CallFeature> TCallFeature feature(CallFeatureFactory<TCallFeature> factory) throws CallingCommunicationException {
        // The factory only supplies a class token, and the private overload picks the feature by
        // that class.
        return feature(factory.getCallFeatureImpl());
    }

    private <TCallFeature extends CallFeature> TCallFeature feature(Class<TCallFeature> type) throws CallingCommunicationException {
        // Classes are compared by identity, so only the exact RecordingCallFeature or
        // TranscriptionCallFeature class matches, and a subclass token falls through. A zero
        // native feature handle gives null here rather than an exception.
        if(type == RecordingCallFeature.class) {
            return (TCallFeature)this.getRecordingCallFeature();
        }
        if(type == TranscriptionCallFeature.class) {
            return (TCallFeature)this.getTranscriptionCallFeature();
        }
        // Any other class token ends here with CALL_FEATURE_EXTENSION_NOT_FOUND.
        throw new CallingCommunicationException(CallingCommunicationErrors.CALL_FEATURE_EXTENSION_NOT_FOUND, "Call feature extension not found");
    }
}
