/*
 * Wraps a native recording feature of a call, exposing whether recording is active and raising an
 * event when that changes. Each listener is kept in a per-instance list, which the static handler
 * walks when native code fires. It is also kept in ProjectedObjectEventHandlerCache, keyed by
 * handle and event name, so restoreEventHandlers can reattach it to a newly built wrapper for the
 * same handle.
 */
package com.azure.android.communication.calling;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RecordingCallFeature extends CallFeature {
	RecordingCallFeature(long nativeHandle, boolean released) {
		super(nativeHandle, released);
	}
	RecordingCallFeature(long nativeHandle, boolean released, boolean registerNativeCallbacks) {
		this(nativeHandle, released);
		if (registerNativeCallbacks) {
			restoreEventHandlers();
		}
	}
	@Override
	long getHandle() {
		return this.handle;
	}
	public boolean isRecordingActive() {
		Out<Boolean> value = new Out<Boolean>();
		NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_recording_call_feature_get_is_recording_active(this.handle, value));
		return value.value;
	}

	// Invoked from native code when the event fires.
	private static void OnIsRecordingActiveChangedStaticHandler(long object, long arg) {
		// Resolves the wrapper for the native handle; if none is obtained the event is dropped,
		// and a zero arg reaches listeners as null.
		RecordingCallFeature instance = getInstance(object);
		if (instance == null) {
			return;
		}
		PropertyChangedEvent listenerArgs = null;
		if (arg != 0) {
			listenerArgs = ProjectedObjectCache.getOrCreate(arg, ModelClass.PropertyChangedEvent, PropertyChangedEvent.class, false);
		}
		for (PropertyChangedListener listener : instance.OnIsRecordingActiveChangedListeners) {
			listener.onPropertyChanged(listenerArgs);
		}
	}
	private List<PropertyChangedListener> OnIsRecordingActiveChangedListeners = new CopyOnWriteArrayList<PropertyChangedListener>();

	/**
	 * Add a listener from the IsRecordingActiveChanged event.
	 * @param listener the listener to add
	 */
	public void addOnIsRecordingActiveChangedListener(PropertyChangedListener listener) {
		OnIsRecordingActiveChangedListeners.add(listener);
		ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnIsRecordingActiveChanged", listener);
		// Registers this wrapper with native code on every add, so each further listener repeats
		// the registration for the same event.
		NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_recording_call_feature_set_on_is_recording_active_changed(this.handle, getHandle(), this));
	}

	/**
	 * Remove a listener from the IsRecordingActiveChanged event.
	 * @param listener the listener to remove
	 */
	public void removeOnIsRecordingActiveChangedListener(PropertyChangedListener listener) {
		OnIsRecordingActiveChangedListeners.remove(listener);
		// Only the Java list and the cache are updated; the native callback stays set, and the
		// handler then simply finds fewer listeners.
		ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnIsRecordingActiveChanged", listener);
	}
	private static RecordingCallFeature getInstance(long nativeHandle) {
		return ProjectedObjectCache.getOrCreate(nativeHandle, ModelClass.RecordingCallFeature, RecordingCallFeature.class, false);
	}

	/**
	 * Goes through the public add method, so both the Java list and the native registration are
	 * rebuilt for each cached listener.
	 */
	void restoreEventHandlers() {
		for (Object handler : ProjectedObjectEventHandlerCache.getEventHandlers(this, getHandle(), "OnIsRecordingActiveChanged")) {
			addOnIsRecordingActiveChangedListener((PropertyChangedListener) handler);
		}
	}
}
