/*
 * Presents a remote call participant as a Java view over a native object. Getters read values
 * through out-parameters, and five events fan out to Java listeners. The constructor takes a
 * native reference unless one is handed over and adds the wrapper to ProjectedObjectCache;
 * finalize gives that reference back. Each event follows one pattern. Adding stores the listener
 * in a per-instance list and in ProjectedObjectEventHandlerCache, then registers this wrapper with
 * native code. Native code calls a private static handler with object and argument handles, and
 * the handler resolves the wrapper and calls each listener in order.
 */
package com.azure.android.communication.calling;

import com.azure.android.communication.common.CommunicationIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RemoteParticipant {
	/**
	 * Native handle used by every native call here; finalize sets it to zero after releasing it.
	 */
	long handle;
	RemoteParticipant(long nativeHandle, boolean released) {
		this.handle = nativeHandle;
		// With released false the caller keeps its own reference, so the wrapper adds one; the
		// release in finalize balances whichever reference the wrapper holds.
		if (!released) {
			NativeLibrary.sam_remote_participant_addref(this.handle);
		}
		// Files this wrapper under its handle in ProjectedObjectCache, the same cache getInstance
		// queries when native code fires an event.
		ProjectedObjectCache.add(this, this.handle);
	}
	/**
	 * ProjectedObjectFactory uses this constructor with registerNativeCallbacks true. Listeners
	 * saved in ProjectedObjectEventHandlerCache for this handle are then attached again after the
	 * handle and cache entry are set up.
	 */
	RemoteParticipant(long nativeHandle, boolean released, boolean registerNativeCallbacks) {
		this(nativeHandle, released);
		if (registerNativeCallbacks) {
			restoreEventHandlers();
		}
	}
	long getHandle() {
		return this.handle;
	}
	/**
	 * Runs when the garbage collector reclaims the wrapper, dropping the one native reference this
	 * object holds and zeroing the handle.
	 */
	@Override
	protected void finalize() {
		NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_remote_participant_release(this.handle));
		this.handle = 0;
	}
	public String getDisplayName() {
		Out<String> value = new Out<String>();
		NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_remote_participant_get_display_name(this.handle, value));
		return value.value;
	}
	public boolean isMuted() {
		Out<Boolean> value = new Out<Boolean>();
		NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_remote_participant_get_is_muted(this.handle, value));
		return value.value;
	}
	public boolean isSpeaking() {
		Out<Boolean> value = new Out<Boolean>();
		NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_remote_participant_get_is_speaking(this.handle, value));
		return value.value;
	}
	public CallEndReason getCallEndReason() {
		Out<Long> value = new Out<Long>();
		NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_remote_participant_get_call_end_reason(this.handle, value));
		// A zero handle means no end reason and yields null; otherwise getOrCreate returns the
		// wrapper, with true as the final flag as in every getter here.
		return (value.value != 0) ? ProjectedObjectCache.getOrCreate(value.value, ModelClass.CallEndReason, CallEndReason.class, true) : null;
	}
	public ParticipantState getState() {
		Out<ParticipantState> value = new Out<ParticipantState>();
		NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_remote_participant_get_state(this.handle, value));
		return value.value;
	}
	public List<RemoteVideoStream> getVideoStreams() {
		Out<long[]> remoteVideoStreamsArray = new Out<long[]>();
		Out<Integer> countResult = new Out<Integer>();
		// Native code fills the array of stream handles; its length decides how many wrappers are
		// built, so an empty array gives an empty list.
		NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_remote_participant_get_video_streams(this.handle, remoteVideoStreamsArray, countResult));
		ArrayList<RemoteVideoStream> remoteVideoStreams = new ArrayList<RemoteVideoStream>();
		final long[] handles = remoteVideoStreamsArray.value;
		for (int i = 0; i < handles.length; i++) {
			remoteVideoStreams.add(ProjectedObjectCache.getOrCreate(handles[i], ModelClass.RemoteVideoStream, RemoteVideoStream.class, true));
		}
		// The list is read-only and reflects the streams at the time of the call; a new call is
		// needed to see later changes.
		return Collections.unmodifiableList(remoteVideoStreams);
	}

	// Invoked from native code when the event fires.
	private static void OnStateChangedStaticHandler(long object, long arg) {
		// object is the participant's native handle and arg the event's. getInstance resolves the
		// former through ProjectedObjectCache, and a null result ends the call, so that event
		// reaches no listener.
		RemoteParticipant instance = getInstance(object);
		if (instance == null) {
			return;
		}
		// A zero arg still notifies listeners, passing null; event arguments are wrapped with
		// false as the final flag, unlike the getters.
		PropertyChangedEvent listenerArgs = null;
		if (arg != 0) {
			listenerArgs = ProjectedObjectCache.getOrCreate(arg, ModelClass.PropertyChangedEvent, PropertyChangedEvent.class, false);
		}
		// Listeners run synchronously on the thread that native code calls in on, in the order
		// they were added. The loop walks a snapshot of the copy-on-write list, so a listener
		// added or removed meanwhile does not disturb it.
		for (PropertyChangedListener listener : instance.OnStateChangedListeners) {
			listener.onPropertyChanged(listenerArgs);
		}
	}
	/**
	 * Keeps listeners in add order; duplicates are allowed and each copy is called, and remove
	 * drops only the first match.
	 */
	private List<PropertyChangedListener> OnStateChangedListeners = new CopyOnWriteArrayList<PropertyChangedListener>();

	/**
	 * Add a listener from the StateChanged event.
	 * @param listener the listener to add
	 */
	public void addOnStateChangedListener(PropertyChangedListener listener) {
		// The listener is put in the list and the cache before native code is told to call back,
		// so an event raised right after registration already finds it.
		OnStateChangedListeners.add(listener);
		ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnStateChanged", listener);
		// Passes the handle and this wrapper to native code on every add, so adding a second
		// listener repeats the registration for the same event.
		NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_remote_participant_set_on_state_changed(this.handle, getHandle(), this));
	}

	/**
	 * Remove a listener from the StateChanged event.
	 * @param listener the listener to remove
	 */
	public void removeOnStateChangedListener(PropertyChangedListener listener) {
		// Removal touches only the Java list and the cache; the native callback stays registered,
		// and later events just find fewer listeners.
		OnStateChangedListeners.remove(listener);
		ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnStateChanged", listener);
	}

	// Invoked from native code when the event fires.
	private static void OnIsMutedChangedStaticHandler(long object, long arg) {
		// Same flow as the state handler, delivering mute changes to OnIsMutedChangedListeners.
		RemoteParticipant instance = getInstance(object);
		if (instance == null) {
			return;
		}
		PropertyChangedEvent listenerArgs = null;
		if (arg != 0) {
			listenerArgs = ProjectedObjectCache.getOrCreate(arg, ModelClass.PropertyChangedEvent, PropertyChangedEvent.class, false);
		}
		for (PropertyChangedListener listener : instance.OnIsMutedChangedListeners) {
			listener.onPropertyChanged(listenerArgs);
		}
	}
	private List<PropertyChangedListener> OnIsMutedChangedListeners = new CopyOnWriteArrayList<PropertyChangedListener>();

	/**
	 * Add a listener from the IsMutedChanged event.
	 * @param listener the listener to add
	 */
	public void addOnIsMutedChangedListener(PropertyChangedListener listener) {
		OnIsMutedChangedListeners.add(listener);
		ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnIsMutedChanged", listener);
		NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_remote_participant_set_on_is_muted_changed(this.handle, getHandle(), this));
	}

	/**
	 * Remove a listener from the IsMutedChanged event.
	 * @param listener the listener to remove
	 */
	public void removeOnIsMutedChangedListener(PropertyChangedListener listener) {
		OnIsMutedChangedListeners.remove(listener);
		ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnIsMutedChanged", listener);
	}

	// Invoked from native code when the event fires.
	private static void OnIsSpeakingChangedStaticHandler(long object, long arg) {
		RemoteParticipant instance = getInstance(object);
		if (instance == null) {
			return;
		}
		PropertyChangedEvent listenerArgs = null;
		if (arg != 0) {
			listenerArgs = ProjectedObjectCache.getOrCreate(arg, ModelClass.PropertyChangedEvent, PropertyChangedEvent.class, false);
		}
		for (PropertyChangedListener listener : instance.OnIsSpeakingChangedListeners) {
			listener.onPropertyChanged(listenerArgs);
		}
	}
	private List<PropertyChangedListener> OnIsSpeakingChangedListeners = new CopyOnWriteArrayList<PropertyChangedListener>();

	/**
	 * Add a listener from the IsSpeakingChanged event.
	 * @param listener the listener to add
	 */
	public void addOnIsSpeakingChangedListener(PropertyChangedListener listener) {
		OnIsSpeakingChangedListeners.add(listener);
		ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnIsSpeakingChanged", listener);
		NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_remote_participant_set_on_is_speaking_changed(this.handle, getHandle(), this));
	}

	/**
	 * Remove a listener from the IsSpeakingChanged event.
	 * @param listener the listener to remove
	 */
	public void removeOnIsSpeakingChangedListener(PropertyChangedListener listener) {
		OnIsSpeakingChangedListeners.remove(listener);
		ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnIsSpeakingChanged", listener);
	}

	// Invoked from native code when the event fires.
	private static void OnDisplayNameChangedStaticHandler(long object, long arg) {
		RemoteParticipant instance = getInstance(object);
		if (instance == null) {
			return;
		}
		PropertyChangedEvent listenerArgs = null;
		if (arg != 0) {
			listenerArgs = ProjectedObjectCache.getOrCreate(arg, ModelClass.PropertyChangedEvent, PropertyChangedEvent.class, false);
		}
		for (PropertyChangedListener listener : instance.OnDisplayNameChangedListeners) {
			listener.onPropertyChanged(listenerArgs);
		}
	}
	private List<PropertyChangedListener> OnDisplayNameChangedListeners = new CopyOnWriteArrayList<PropertyChangedListener>();

	/**
	 * Add a listener from the DisplayNameChanged event.
	 * @param listener the listener to add
	 */
	public void addOnDisplayNameChangedListener(PropertyChangedListener listener) {
		OnDisplayNameChangedListeners.add(listener);
		ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnDisplayNameChanged", listener);
		NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_remote_participant_set_on_display_name_changed(this.handle, getHandle(), this));
	}

	/**
	 * Remove a listener from the DisplayNameChanged event.
	 * @param listener the listener to remove
	 */
	public void removeOnDisplayNameChangedListener(PropertyChangedListener listener) {
		OnDisplayNameChangedListeners.remove(listener);
		ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnDisplayNameChanged", listener);
	}

	// Invoked from native code when the event fires.
	private static void OnVideoStreamsUpdatedStaticHandler(long object, long arg) {
		// Same lookup as the property handlers, but the argument is wrapped as
		// RemoteVideoStreamsEvent and passed to onRemoteVideoStreamsUpdated.
		RemoteParticipant instance = getInstance(object);
		if (instance == null) {
			return;
		}
		RemoteVideoStreamsEvent listenerArgs = null;
		if (arg != 0) {
			listenerArgs = ProjectedObjectCache.getOrCreate(arg, ModelClass.RemoteVideoStreamsEvent, RemoteVideoStreamsEvent.class, false);
		}
		for (RemoteVideoStreamsUpdatedListener listener : instance.OnVideoStreamsUpdatedListeners) {
			listener.onRemoteVideoStreamsUpdated(listenerArgs);
		}
	}
	private List<RemoteVideoStreamsUpdatedListener> OnVideoStreamsUpdatedListeners = new CopyOnWriteArrayList<RemoteVideoStreamsUpdatedListener>();

	/**
	 * Add a listener from the VideoStreamsUpdated event.
	 * @param listener the listener to add
	 */
	public void addOnVideoStreamsUpdatedListener(RemoteVideoStreamsUpdatedListener listener) {
		OnVideoStreamsUpdatedListeners.add(listener);
		ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnVideoStreamsUpdated", listener);
		NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_remote_participant_set_on_video_streams_updated(this.handle, getHandle(), this));
	}

	/**
	 * Remove a listener from the VideoStreamsUpdated event.
	 * @param listener the listener to remove
	 */
	public void removeOnVideoStreamsUpdatedListener(RemoteVideoStreamsUpdatedListener listener) {
		OnVideoStreamsUpdatedListeners.remove(listener);
		ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnVideoStreamsUpdated", listener);
	}
	/**
	 * Returns the raw identifier string from native code; getIdentifier turns it into a
	 * CommunicationIdentifier through IdentifierHelpers.
	 */
	private String getIdentifierInternal() {
		Out<String> value = new Out<String>();
		NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_remote_participant_get_identifier_internal(this.handle, value));
		return value.value;
	}
	/**
	 * Shared by all five static handlers to turn a native handle into its wrapper, passing false
	 * as the final flag.
	 */
	private static RemoteParticipant getInstance(long nativeHandle) {
		return ProjectedObjectCache.getOrCreate(nativeHandle, ModelClass.RemoteParticipant, RemoteParticipant.class, false);
	}

	/**
	 * Replays each event's cached listeners through the public add methods, so each goes back into
	 * its Java list and the native callback is registered again. An event with nothing cached is
	 * not registered.
	 */
	void restoreEventHandlers() {
		for (Object handler : ProjectedObjectEventHandlerCache.getEventHandlers(this, getHandle(), "OnStateChanged")) {
			addOnStateChangedListener((PropertyChangedListener) handler);
		}
		for (Object handler : ProjectedObjectEventHandlerCache.getEventHandlers(this, getHandle(), "OnIsMutedChanged")) {
			addOnIsMutedChangedListener((PropertyChangedListener) handler);
		}
		for (Object handler : ProjectedObjectEventHandlerCache.getEventHandlers(this, getHandle(), "OnIsSpeakingChanged")) {
			addOnIsSpeakingChangedListener((PropertyChangedListener) handler);
		}
		for (Object handler : ProjectedObjectEventHandlerCache.getEventHandlers(this, getHandle(), "OnDisplayNameChanged")) {
			addOnDisplayNameChangedListener((PropertyChangedListener) handler);
		}
		for (Object handler : ProjectedObjectEventHandlerCache.getEventHandlers(this, getHandle(), "OnVideoStreamsUpdated")) {
			addOnVideoStreamsUpdatedListener((RemoteVideoStreamsUpdatedListener) handler);
		}
	}

	public CommunicationIdentifier getIdentifier() {
		return IdentifierHelpers.from(getIdentifierInternal());
	}
}
