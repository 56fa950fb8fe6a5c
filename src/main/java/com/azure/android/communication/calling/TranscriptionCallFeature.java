/*
 * Exposes whether transcription is active in a call and relays native change notifications to Java
 * listeners. Adding a listener stores it in a per-instance list and in
 * ProjectedObjectEventHandlerCache under this handle, then registers this object with native code.
 * Native code calls the static handler with the instance handle, which finds the wrapper and
 * invokes every listener in list order. A wrapper built with restoreFlag re-adds the handlers
 * saved in the cache for its handle.
 */
package com.azure.android.communication.calling;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Transcription call feature.
 */
public final class TranscriptionCallFeature extends CallFeature {
    TranscriptionCallFeature(long nativeHandle, boolean sharedNativeHandle) {
        super(nativeHandle, sharedNativeHandle);
    }

    /**
     * With restoreFlag set, handlers saved for this handle are attached to the new wrapper so that
     * notifications keep reaching them.
     */
    TranscriptionCallFeature(long nativeHandle, boolean sharedHandle, boolean restoreFlag) {
        this(nativeHandle, sharedHandle);
        if (restoreFlag) {
            restoreEventHandlers();
        }
    }

    @Override
    long getHandle() {
        return this.handle;
    }

    /**
     * Gets the property which represents if transcription is started or stopped.
     *
     * @return the property which represents if transcription is started or stopped.
     */
    public boolean isTranscriptionActive() {
        Out<Boolean> out_value = new Out<Boolean>();
        status nativeAPIStatus = NativeLibrary.sam_transcription_call_feature_get_is_transcription_active(this.handle, out_value);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return out_value.value;
    }

    /**
     * Listeners of this wrapper only; the static handler reads them after resolving the instance
     * handle.
     */
    private List<PropertyChangedListener> OnIsTranscriptionActiveChangedListeners = new CopyOnWriteArrayList<PropertyChangedListener>();
    /**
     * Entry point from native code. If no wrapper is found for instanceHandle the event is
     * dropped, and an eventArgsHandle of 0 reaches listeners as null.
     */
    private static void OnIsTranscriptionActiveChangedStaticHandler(long instanceHandle, long eventArgsHandle) {
        TranscriptionCallFeature target = getInstance(instanceHandle);
        if (target != null) {
            PropertyChangedEvent eventArgs = (eventArgsHandle == 0) ? null : ProjectedObjectCache.<PropertyChangedEvent>getOrCreate(eventArgsHandle, ModelClass.PropertyChangedEvent, PropertyChangedEvent.class, false);
            for (PropertyChangedListener handler : target.OnIsTranscriptionActiveChangedListeners) {
                handler.onPropertyChanged(eventArgs);
            }
        }
    }

    /**
     * The listener is recorded before the native registration, so it is already in the list when
     * the first notification arrives.
     */
    public void addOnIsTranscriptionActiveChangedListener(PropertyChangedListener handler) {
        this.OnIsTranscriptionActiveChangedListeners.add(handler);
        ProjectedObjectEventHandlerCache.addEventHandler(this, getHandle(), "OnIsTranscriptionActiveChanged", handler);
        status nativeAPIStatus = NativeLibrary.sam_transcription_call_feature_set_on_is_transcription_active_changed(this.handle, getHandle(),  this);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
    }

    /**
     * Once removed, the static handler no longer calls this handler, since it iterates only the
     * per-instance list.
     */
    public void removeOnIsTranscriptionActiveChangedListener(PropertyChangedListener handler) {
        this.OnIsTranscriptionActiveChangedListeners.remove(handler);
        ProjectedObjectEventHandlerCache.removeEventHandler(this, getHandle(), "OnIsTranscriptionActiveChanged", handler);
    }

    /**
     * Resolves a native handle to its wrapper through ProjectedObjectCache; the static handler
     * depends on this lookup.
     */
    private static TranscriptionCallFeature getInstance(long instanceHandle) {
        return ProjectedObjectCache.<TranscriptionCallFeature>getOrCreate(instanceHandle,
                ModelClass.TranscriptionCallFeature, TranscriptionCallFeature.class, false);
    }

    /**
     * Each saved handler goes back through addOnIsTranscriptionActiveChangedListener, which also
     * repeats the native registration for this handle.
     */
    void restoreEventHandlers() {
        for (Iterator iterator = ProjectedObjectEventHandlerCache.getEventHandlers(this, getHandle(),
                "OnIsTranscriptionActiveChanged").iterator(); iterator.hasNext();) {
            addOnIsTranscriptionActiveChangedListener((PropertyChangedListener)iterator.next());
        }
    }
}
