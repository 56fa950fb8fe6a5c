/*
 * Stand-in for the calling SDK's native library (the SDK is not served here): a small in-memory
 * engine. Each object is a bag of properties under its handle, tagged with its ModelClass. Getters
 * read a bag, setters and actions write it, and a write that changes a property raises the event
 * of that name ("isMuted" gives OnIsMutedChanged, the list "videoStreams" OnVideoStreamsUpdated)
 * on the wrapper class registered for it, by calling its private static On...StaticHandler with
 * the registered handle and a new event object. Objects live as long as the engine (one test run
 * or example), so references need no count. The far side of a call (a participant who mutes,
 * recording that starts) is played through update(); startCall() makes a connected call.
 */
package com.azure.android.communication.calling;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.LongStream;

/**
 * The SDK's NativeLibrary hands each sam_ call to its native calling engine, which reaches the
 * service; this stub answers them all from the static maps below, so nothing leaves the process,
 * and update and startCall have no SDK counterpart.
 */
final class NativeLibrary {
    private static final String KIND = "kind";
    /** The list properties, and the kind of event object each one's update carries. */
    private static final Map<String, ModelClass> LIST_EVENTS = Map.of(
            "remoteParticipants", ModelClass.ParticipantsUpdatedEvent,
            "localVideoStreams", ModelClass.LocalVideoStreamsUpdatedEvent,
            "videoStreams", ModelClass.RemoteVideoStreamsEvent);
    private static final Map<Long, Map<String, Object>> objects = new HashMap<>();
    /** handle + event name: {handle to pass back, wrapper class}. */
    private static final Map<String, Object[]> registrations = new HashMap<>();
    private static long nextHandle = 1;

    private NativeLibrary() {
    }

    // The engine.

    static synchronized long create(ModelClass kind, Object... properties) {
        Map<String, Object> bag = new HashMap<>();
        bag.put(KIND, kind);
        for (int i = 0; i < properties.length; i += 2) {
            bag.put((String) properties[i], properties[i + 1]);
        }
        objects.put(nextHandle, bag);
        return nextHandle++;
    }

    static synchronized ModelClass kind(long handle) {
        Map<String, Object> bag = objects.get(handle);
        return bag == null ? null : (ModelClass) bag.get(KIND);
    }

    static synchronized Object get(long handle, String property) {
        return objects.get(handle).get(property);
    }

    /** The far side reports a change: the properties are written and their events raised. */
    static status update(long handle, Object... properties) {
        return set(handle, null, properties);
    }

    /** A connected outgoing call with one connected participant per raw id ("8:acs:alice"). */
    static Call startCall(String... participants) {
        // The call skips connecting and ringing: it is CONNECTED from the start, each participant
        // CONNECTED, unmuted and without video, and recording and transcription inactive.
        long[] remote = Arrays.stream(participants).mapToLong(id -> participant(id, ParticipantState.CONNECTED)).toArray();
        long call = create(ModelClass.Call, "id", UUID.randomUUID().toString(), "state", CallState.CONNECTED,
                "direction", CallDirection.OUTGOING, "isMuted", false, "remoteParticipants", remote,
                "totalParticipantCount", remote.length, "localVideoStreams", new long[0], "callEndReason", 0L,
                "info", create(ModelClass.CallInfo), "callerInfo", create(ModelClass.CallerInfo),
                "dtmf", new ArrayList<DtmfTone>(),
                "recordingCallFeature", create(ModelClass.RecordingCallFeature, "isRecordingActive", false),
                "transcriptionCallFeature", create(ModelClass.TranscriptionCallFeature, "isTranscriptionActive", false));
        return ProjectedObjectCache.getOrCreate(call, ModelClass.Call, Call.class, true);
    }

    /** A participant named by the last part of its raw id. */
    private static long participant(String id, ParticipantState state) {
        return create(ModelClass.RemoteParticipant, "identifier", id, "displayName", id.substring(id.lastIndexOf(':') + 1),
                "state", state, "isMuted", false, "isSpeaking", false, "videoStreams", new long[0], "callEndReason", 0L);
    }

    /** The bag under handle if it is of the kind (any kind for null), else null. */
    private static Map<String, Object> bag(long handle, ModelClass kind) {
        Map<String, Object> bag = objects.get(handle);
        return bag != null && (kind == null || bag.get(KIND) == kind) ? bag : null;
    }

    @SuppressWarnings("unchecked")
    private static synchronized status read(long handle, ModelClass kind, String property, Out<?> out) {
        Map<String, Object> bag = bag(handle, kind);
        if (bag == null) {
            return status.INVALID_HANDLE;
        }
        ((Out<Object>) out).value = bag.get(property);
        return status.OK;
    }

    private static synchronized status readList(long handle, ModelClass kind, String property, Out<long[]> out, Out<Integer> count) {
        status result = read(handle, kind, property, out);
        if (result == status.OK) {
            out.value = out.value.clone();
            count.value = out.value.length;
        }
        return result;
    }

    /** Writes the properties, then raises the event of each one that changed. */
    private static synchronized status set(long handle, ModelClass kind, Object... properties) {
        Map<String, Object> bag = bag(handle, kind);
        if (bag == null) {
            return status.INVALID_HANDLE;
        }
        List<String> changed = new ArrayList<>();
        for (int i = 0; i < properties.length; i += 2) {
            // A property counts as changed only when the new value differs by deepEquals, so
            // rewriting an equal array or the same flag raises nothing; every write lands before
            // the first event, so handlers see the whole update.
            if (!Objects.deepEquals(bag.put((String) properties[i], properties[i + 1]), properties[i + 1])) {
                changed.add((String) properties[i]);
            }
        }
        for (String property : changed) {
            ModelClass list = LIST_EVENTS.get(property);
            // Example: "totalParticipantCount" raises OnTotalParticipantCountChanged with a
            // PropertyChangedEvent, while "remoteParticipants" raises OnRemoteParticipantsUpdated
            // with a ParticipantsUpdatedEvent.
            String name = Character.toUpperCase(property.charAt(0)) + property.substring(1);
            raise(handle, "On" + name + (list != null ? "Updated" : "Changed"), list != null ? list : ModelClass.PropertyChangedEvent);
        }
        return status.OK;
    }

    private static synchronized status register(long handle, String event, long target, Object wrapper) {
        if (!objects.containsKey(handle)) {
            return status.INVALID_HANDLE;
        }
        // The key joins the decimal handle and the event name, so handle 12 and OnStateChanged
        // give "12OnStateChanged"; registering the same pair again replaces the earlier target,
        // and only the wrapper's class is kept.
        registrations.put(handle + event, new Object[] {target, wrapper.getClass()});
        return status.OK;
    }

    private static void raise(long handle, String event, ModelClass argKind) {
        Object[] registration = registrations.get(handle + event);
        if (registration == null) {
            return;
        }
        try {
            Method handler = ((Class<?>) registration[1]).getDeclaredMethod(event + "StaticHandler", long.class, long.class);
            handler.setAccessible(true);
            // Handlers run at once on the changing thread, inside the synchronized set; each event
            // creates a new object kept for the engine's life.
            handler.invoke(null, registration[0], create(argKind));
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void addref(long handle) {
        // Objects live as long as the engine: there is no count to raise.
    }

    /**
     * Unlike the SDK, where release lets native code free the object once no reference remains,
     * release here only checks the handle; the bag stays readable.
     */
    static synchronized status release(long handle) {
        return objects.containsKey(handle) ? status.OK : status.INVALID_HANDLE;
    }

    private static status created(Out<Long> out, status result, ModelClass kind, Object... properties) {
        out.value = result == status.OK ? create(kind, properties) : 0L;
        return result;
    }

    private static boolean contains(long[] list, long handle) {
        return Arrays.stream(list).anyMatch(h -> h == handle);
    }

    private static long[] without(long[] list, long handle) {
        return Arrays.stream(list).filter(h -> h != handle).toArray();
    }

    private static long[] with(long[] list, long handle) {
        return LongStream.concat(Arrays.stream(list), LongStream.of(handle)).toArray();
    }

    // Call.

    static void sam_call_addref(long handle) {
        addref(handle);
    }

    static status sam_call_release(long handle) {
        return release(handle);
    }

    static status sam_call_get_id(long handle, Out<String> out) {
        return read(handle, ModelClass.Call, "id", out);
    }

    static status sam_call_get_state(long handle, Out<CallState> out) {
        return read(handle, ModelClass.Call, "state", out);
    }

    static status sam_call_get_direction(long handle, Out<CallDirection> out) {
        return read(handle, ModelClass.Call, "direction", out);
    }

    static status sam_call_get_is_muted(long handle, Out<Boolean> out) {
        return read(handle, ModelClass.Call, "isMuted", out);
    }

    static status sam_call_get_total_participant_count(long handle, Out<Integer> out) {
        return read(handle, ModelClass.Call, "totalParticipantCount", out);
    }

    static status sam_call_get_call_end_reason(long handle, Out<Long> out) {
        return read(handle, ModelClass.Call, "callEndReason", out);
    }

    static status sam_call_get_info(long handle, Out<Long> out) {
        return read(handle, ModelClass.Call, "info", out);
    }

    static status sam_call_get_caller_info(long handle, Out<Long> out) {
        return read(handle, ModelClass.Call, "callerInfo", out);
    }

    static status sam_call_get_recording_call_feature(long handle, Out<Long> out) {
        return read(handle, ModelClass.Call, "recordingCallFeature", out);
    }

    static status sam_call_get_transcription_call_feature(long handle, Out<Long> out) {
        return read(handle, ModelClass.Call, "transcriptionCallFeature", out);
    }

    static status sam_call_get_remote_participants(long handle, Out<long[]> out, Out<Integer> count) {
        return readList(handle, ModelClass.Call, "remoteParticipants", out, count);
    }

    static status sam_call_get_local_video_streams(long handle, Out<long[]> out, Out<Integer> count) {
        return readList(handle, ModelClass.Call, "localVideoStreams", out, count);
    }

    static status sam_call_set_on_id_changed(long handle, long target, Object wrapper) {
        return register(handle, "OnIdChanged", target, wrapper);
    }

    static status sam_call_set_on_state_changed(long handle, long target, Object wrapper) {
        return register(handle, "OnStateChanged", target, wrapper);
    }

    static status sam_call_set_on_remote_participants_updated(long handle, long target, Object wrapper) {
        return register(handle, "OnRemoteParticipantsUpdated", target, wrapper);
    }

    static status sam_call_set_on_local_video_streams_updated(long handle, long target, Object wrapper) {
        return register(handle, "OnLocalVideoStreamsUpdated", target, wrapper);
    }

    static status sam_call_set_on_is_muted_changed(long handle, long target, Object wrapper) {
        return register(handle, "OnIsMutedChanged", target, wrapper);
    }

    static status sam_call_set_on_total_participant_count_changed(long handle, long target, Object wrapper) {
        return register(handle, "OnTotalParticipantCountChanged", target, wrapper);
    }

    static status sam_call_mute_internal(long handle) {
        return set(handle, ModelClass.Call, "isMuted", true);
    }

    static status sam_call_unmute_internal(long handle) {
        return set(handle, ModelClass.Call, "isMuted", false);
    }

    static status sam_call_hold(long handle) {
        return move(handle, CallState.CONNECTED, CallState.LOCAL_HOLD);
    }

    static status sam_call_resume(long handle) {
        return move(handle, CallState.LOCAL_HOLD, CallState.CONNECTED);
    }

    private static synchronized status move(long handle, CallState from, CallState to) {
        Map<String, Object> call = bag(handle, ModelClass.Call);
        if (call == null) {
            return status.INVALID_HANDLE;
        }
        return call.get("state") == from ? set(handle, ModelClass.Call, "state", to) : status.INVALID_STATE;
    }

    /**
     * The tone is only appended to the call's "dtmf" list for later reading; nothing is played or
     * sent, unlike in the SDK.
     */
    @SuppressWarnings("unchecked")
    static synchronized status sam_call_send_dtmf(long handle, DtmfTone tone) {
        Map<String, Object> call = bag(handle, ModelClass.Call);
        if (call == null) {
            return status.INVALID_HANDLE;
        }
        if (tone == null) {
            return status.INVALID_ARGUMENT;
        }
        if (call.get("state") != CallState.CONNECTED) {
            return status.INVALID_STATE;
        }
        ((List<DtmfTone>) call.get("dtmf")).add(tone);
        return status.OK;
    }

    static status sam_call_start_video_internal(long handle, long stream) {
        return video(handle, stream, true);
    }

    static status sam_call_stop_video_internal(long handle, long stream) {
        return video(handle, stream, false);
    }

    private static synchronized status video(long handle, long stream, boolean start) {
        Map<String, Object> call = bag(handle, ModelClass.Call);
        if (call == null || bag(stream, ModelClass.LocalVideoStream) == null) {
            return status.INVALID_HANDLE;
        }
        long[] streams = (long[]) call.get("localVideoStreams");
        // Starting a stream already listed, or stopping one not listed, gives INVALID_STATE;
        // otherwise the list changes at once, with no camera or encoder involved.
        if (contains(streams, stream) == start) {
            return status.INVALID_STATE;
        }
        return set(handle, ModelClass.Call, "localVideoStreams", start ? with(streams, stream) : without(streams, stream));
    }

    static synchronized status sam_call_hang_up(long handle, long options) {
        Map<String, Object> call = bag(handle, ModelClass.Call);
        if (call == null || options != 0 && bag(options, ModelClass.HangUpOptions) == null) {
            return status.INVALID_HANDLE;
        }
        if (call.get("state") == CallState.DISCONNECTED) {
            return status.INVALID_STATE;
        }
        // Hang-up completes at once: one set writes a new end reason and DISCONNECTED with no wait
        // for the service, and options is only checked for its kind.
        return set(handle, ModelClass.Call, "callEndReason", create(ModelClass.CallEndReason), "state", CallState.DISCONNECTED);
    }

    static status sam_call_add_participant_string_participant(long handle, String participant, Out<Long> out) {
        return sam_call_add_participant_string_participant_add_phone_number_options_options(handle, participant, 0, out);
    }

    static synchronized status sam_call_add_participant_string_participant_add_phone_number_options_options(long handle, String participant, long options, Out<Long> out) {
        out.value = 0L;
        Map<String, Object> call = bag(handle, ModelClass.Call);
        if (call == null || options != 0 && bag(options, ModelClass.AddPhoneNumberOptions) == null) {
            return status.INVALID_HANDLE;
        }
        if (participant == null || participant.isEmpty()) {
            return status.INVALID_ARGUMENT;
        }
        if (call.get("state") == CallState.DISCONNECTED) {
            return status.INVALID_STATE;
        }
        // The raw id serves as identifier and, after its last colon, as display name
        // ("4:+15550100" gives "+15550100"); the participant stays CONNECTING until update changes
        // it, since no service answers here.
        out.value = participant(participant, ParticipantState.CONNECTING);
        long[] remote = with((long[]) call.get("remoteParticipants"), out.value);
        return set(handle, ModelClass.Call, "remoteParticipants", remote, "totalParticipantCount", remote.length);
    }

    static synchronized status sam_call_remove_participant(long handle, long participant) {
        Map<String, Object> call = bag(handle, ModelClass.Call);
        if (call == null || bag(participant, ModelClass.RemoteParticipant) == null) {
            return status.INVALID_HANDLE;
        }
        long[] remote = (long[]) call.get("remoteParticipants");
        if (!contains(remote, participant)) {
            return status.INVALID_ARGUMENT;
        }
        // Removal happens at once: the call's list and count change first, so its events fire
        // before the participant turns DISCONNECTED with a new end reason.
        remote = without(remote, participant);
        set(handle, ModelClass.Call, "remoteParticipants", remote, "totalParticipantCount", remote.length);
        return set(participant, ModelClass.RemoteParticipant, "callEndReason", create(ModelClass.CallEndReason),
                "state", ParticipantState.DISCONNECTED);
    }

    // RemoteParticipant.

    static void sam_remote_participant_addref(long handle) {
        addref(handle);
    }

    static status sam_remote_participant_release(long handle) {
        return release(handle);
    }

    static status sam_remote_participant_get_display_name(long handle, Out<String> out) {
        return read(handle, ModelClass.RemoteParticipant, "displayName", out);
    }

    static status sam_remote_participant_get_is_muted(long handle, Out<Boolean> out) {
        return read(handle, ModelClass.RemoteParticipant, "isMuted", out);
    }

    static status sam_remote_participant_get_is_speaking(long handle, Out<Boolean> out) {
        return read(handle, ModelClass.RemoteParticipant, "isSpeaking", out);
    }

    static status sam_remote_participant_get_call_end_reason(long handle, Out<Long> out) {
        return read(handle, ModelClass.RemoteParticipant, "callEndReason", out);
    }

    static status sam_remote_participant_get_state(long handle, Out<ParticipantState> out) {
        return read(handle, ModelClass.RemoteParticipant, "state", out);
    }

    static status sam_remote_participant_get_identifier_internal(long handle, Out<String> out) {
        return read(handle, ModelClass.RemoteParticipant, "identifier", out);
    }

    static status sam_remote_participant_get_video_streams(long handle, Out<long[]> out, Out<Integer> count) {
        return readList(handle, ModelClass.RemoteParticipant, "videoStreams", out, count);
    }

    static status sam_remote_participant_set_on_state_changed(long handle, long target, Object wrapper) {
        return register(handle, "OnStateChanged", target, wrapper);
    }

    static status sam_remote_participant_set_on_is_muted_changed(long handle, long target, Object wrapper) {
        return register(handle, "OnIsMutedChanged", target, wrapper);
    }

    static status sam_remote_participant_set_on_is_speaking_changed(long handle, long target, Object wrapper) {
        return register(handle, "OnIsSpeakingChanged", target, wrapper);
    }

    static status sam_remote_participant_set_on_display_name_changed(long handle, long target, Object wrapper) {
        return register(handle, "OnDisplayNameChanged", target, wrapper);
    }

    static status sam_remote_participant_set_on_video_streams_updated(long handle, long target, Object wrapper) {
        return register(handle, "OnVideoStreamsUpdated", target, wrapper);
    }

    // Call features.

    static status sam_recording_call_feature_get_is_recording_active(long handle, Out<Boolean> out) {
        return read(handle, ModelClass.RecordingCallFeature, "isRecordingActive", out);
    }

    static status sam_recording_call_feature_set_on_is_recording_active_changed(long handle, long target, Object wrapper) {
        return register(handle, "OnIsRecordingActiveChanged", target, wrapper);
    }

    static status sam_transcription_call_feature_get_is_transcription_active(long handle, Out<Boolean> out) {
        return read(handle, ModelClass.TranscriptionCallFeature, "isTranscriptionActive", out);
    }

    static status sam_transcription_call_feature_set_on_is_transcription_active_changed(long handle, long target, Object wrapper) {
        return register(handle, "OnIsTranscriptionActiveChanged", target, wrapper);
    }

    // CallAgentOptions.

    static void sam_call_agent_options_addref(long handle) {
        addref(handle);
    }

    static status sam_call_agent_options_release(long handle) {
        return release(handle);
    }

    static status sam_call_agent_options_create(Out<Long> out) {
        return created(out, status.OK, ModelClass.CallAgentOptions);
    }

    static status sam_call_agent_options_get_display_name(long handle, Out<String> out) {
        return read(handle, ModelClass.CallAgentOptions, "displayName", out);
    }

    static status sam_call_agent_options_set_display_name(long handle, String value) {
        return set(handle, ModelClass.CallAgentOptions, "displayName", value);
    }

    static status sam_call_agent_options_get_emergency_country_code(long handle, Out<String> out) {
        return read(handle, ModelClass.CallAgentOptions, "emergencyCountryCode", out);
    }

    static status sam_call_agent_options_set_emergency_country_code(long handle, String value) {
        return set(handle, ModelClass.CallAgentOptions, "emergencyCountryCode", value);
    }

    // StartCallOptions.

    static void sam_start_call_options_addref(long handle) {
        addref(handle);
    }

    static status sam_start_call_options_release(long handle) {
        return release(handle);
    }

    static status sam_start_call_options_create(Out<Long> out) {
        return created(out, status.OK, ModelClass.StartCallOptions, "videoOptions", 0L, "audioOptions", 0L);
    }

    static status sam_start_call_options_get_alternate_id(long handle, Out<String> out) {
        return read(handle, ModelClass.StartCallOptions, "alternateId", out);
    }

    static status sam_start_call_options_set_alternate_id(long handle, String value) {
        return set(handle, ModelClass.StartCallOptions, "alternateId", value);
    }

    static status sam_start_call_options_get_video_options(long handle, Out<Long> out) {
        return read(handle, ModelClass.StartCallOptions, "videoOptions", out);
    }

    static synchronized status sam_start_call_options_set_video_options(long handle, long value) {
        return value != 0 && bag(value, ModelClass.VideoOptions) == null ? status.INVALID_HANDLE
                : set(handle, ModelClass.StartCallOptions, "videoOptions", value);
    }

    static status sam_start_call_options_get_audio_options(long handle, Out<Long> out) {
        return read(handle, ModelClass.StartCallOptions, "audioOptions", out);
    }

    static synchronized status sam_start_call_options_set_audio_options(long handle, long value) {
        return value != 0 && bag(value, ModelClass.AudioOptions) == null ? status.INVALID_HANDLE
                : set(handle, ModelClass.StartCallOptions, "audioOptions", value);
    }

    // VideoOptions.

    static void sam_video_options_addref(long handle) {
        addref(handle);
    }

    static status sam_video_options_release(long handle) {
        return release(handle);
    }

    static synchronized status sam_video_options_create_local_video_streams(long[] streams, int count, Out<Long> out) {
        // count must be positive and each of the first count handles a LocalVideoStream; on
        // failure created leaves 0 in out and makes no object.
        boolean valid = count > 0 && Arrays.stream(streams, 0, count).allMatch(h -> bag(h, ModelClass.LocalVideoStream) != null);
        return created(out, valid ? status.OK : status.INVALID_ARGUMENT, ModelClass.VideoOptions,
                "localVideoStreams", Arrays.copyOf(streams, count));
    }

    static status sam_video_options_get_local_video_streams(long handle, Out<long[]> out, Out<Integer> count) {
        return readList(handle, ModelClass.VideoOptions, "localVideoStreams", out, count);
    }

    // Meeting locators.

    static status sam_teams_meeting_coordinates_locator_create_string_thread_id_guid_organizer_id_guid_tenant_id_string_message_id(String threadId, UUID organizerId, UUID tenantId, String messageId, Out<Long> out) {
        boolean valid = threadId != null && organizerId != null && tenantId != null;
        return created(out, valid ? status.OK : status.INVALID_ARGUMENT, ModelClass.TeamsMeetingCoordinatesLocator,
                "threadId", threadId, "organizerId", organizerId, "tenantId", tenantId, "messageId", messageId);
    }

    static status sam_teams_meeting_coordinates_locator_get_thread_id(long handle, Out<String> out) {
        return read(handle, ModelClass.TeamsMeetingCoordinatesLocator, "threadId", out);
    }

    static status sam_teams_meeting_coordinates_locator_get_organizer_id(long handle, Out<UUID> out) {
        return read(handle, ModelClass.TeamsMeetingCoordinatesLocator, "organizerId", out);
    }

    static status sam_teams_meeting_coordinates_locator_get_tenant_id(long handle, Out<UUID> out) {
        return read(handle, ModelClass.TeamsMeetingCoordinatesLocator, "tenantId", out);
    }

    static status sam_teams_meeting_coordinates_locator_get_message_id(long handle, Out<String> out) {
        return read(handle, ModelClass.TeamsMeetingCoordinatesLocator, "messageId", out);
    }

    static status sam_teams_meeting_link_locator_create_string_meeting_link(String meetingLink, Out<Long> out) {
        boolean valid = meetingLink != null && !meetingLink.isEmpty();
        return created(out, valid ? status.OK : status.INVALID_ARGUMENT, ModelClass.TeamsMeetingLinkLocator, "meetingLink", meetingLink);
    }

    static status sam_teams_meeting_link_locator_get_meeting_link(long handle, Out<String> out) {
        return read(handle, ModelClass.TeamsMeetingLinkLocator, "meetingLink", out);
    }

    // VideoFormat.

    static void sam_video_format_addref(long handle) {
        addref(handle);
    }

    static status sam_video_format_release(long handle) {
        return release(handle);
    }

    static status sam_video_format_create(Out<Long> out) {
        return created(out, status.OK, ModelClass.VideoFormat, "width", 0, "height", 0, "framesPerSecond", 0f,
                "stride1", 0, "stride2", 0, "stride3", 0);
    }

    static status sam_video_format_get_width(long handle, Out<Integer> out) {
        return read(handle, ModelClass.VideoFormat, "width", out);
    }

    static status sam_video_format_set_width(long handle, int value) {
        return set(handle, ModelClass.VideoFormat, "width", value);
    }

    static status sam_video_format_get_height(long handle, Out<Integer> out) {
        return read(handle, ModelClass.VideoFormat, "height", out);
    }

    static status sam_video_format_set_height(long handle, int value) {
        return set(handle, ModelClass.VideoFormat, "height", value);
    }

    static status sam_video_format_get_pixel_format(long handle, Out<PixelFormat> out) {
        return read(handle, ModelClass.VideoFormat, "pixelFormat", out);
    }

    static status sam_video_format_set_pixel_format(long handle, PixelFormat value) {
        return set(handle, ModelClass.VideoFormat, "pixelFormat", value);
    }

    static status sam_video_format_get_media_frame_kind(long handle, Out<MediaFrameKind> out) {
        return read(handle, ModelClass.VideoFormat, "mediaFrameKind", out);
    }

    static status sam_video_format_set_media_frame_kind(long handle, MediaFrameKind value) {
        return set(handle, ModelClass.VideoFormat, "mediaFrameKind", value);
    }

    static status sam_video_format_get_frames_per_second(long handle, Out<Float> out) {
        return read(handle, ModelClass.VideoFormat, "framesPerSecond", out);
    }

    static status sam_video_format_set_frames_per_second(long handle, float value) {
        return set(handle, ModelClass.VideoFormat, "framesPerSecond", value);
    }

    static status sam_video_format_get_stride1(long handle, Out<Integer> out) {
        return read(handle, ModelClass.VideoFormat, "stride1", out);
    }

    static status sam_video_format_set_stride1(long handle, int value) {
        return set(handle, ModelClass.VideoFormat, "stride1", value);
    }

    static status sam_video_format_get_stride2(long handle, Out<Integer> out) {
        return read(handle, ModelClass.VideoFormat, "stride2", out);
    }

    static status sam_video_format_set_stride2(long handle, int value) {
        return set(handle, ModelClass.VideoFormat, "stride2", value);
    }

    static status sam_video_format_get_stride3(long handle, Out<Integer> out) {
        return read(handle, ModelClass.VideoFormat, "stride3", out);
    }

    static status sam_video_format_set_stride3(long handle, int value) {
        return set(handle, ModelClass.VideoFormat, "stride3", value);
    }

    // SoftwareBasedVideoFrame.

    static status sam_software_based_video_frame_get_video_format(long handle, Out<Long> out) {
        return read(handle, ModelClass.SoftwareBasedVideoFrame, "videoFormat", out);
    }

    static status sam_software_based_video_frame_send_frame_memory_buffer_android_plane1_int32_timestamp(long handle, ByteBuffer plane1, int timestamp, Out<Long> out) {
        return send(handle, timestamp, out, plane1);
    }

    static status sam_software_based_video_frame_send_frame_memory_buffer_android_plane1_memory_buffer_android_plane2_int32_timestamp(long handle, ByteBuffer plane1, ByteBuffer plane2, int timestamp, Out<Long> out) {
        return send(handle, timestamp, out, plane1, plane2);
    }

    static status sam_software_based_video_frame_send_frame_memory_buffer_android_plane1_memory_buffer_android_plane2_memory_buffer_android_plane3_int32_timestamp(long handle, ByteBuffer plane1, ByteBuffer plane2, ByteBuffer plane3, int timestamp, Out<Long> out) {
        return send(handle, timestamp, out, plane1, plane2, plane3);
    }

    /** A frame goes out in as many planes as its format has: RGBA one, NV12 two, I420 three. */
    private static synchronized status send(long handle, int timestamp, Out<Long> out, ByteBuffer... planes) {
        Map<String, Object> frame = bag(handle, ModelClass.SoftwareBasedVideoFrame);
        Map<String, Object> format = frame == null ? null : bag((Long) frame.get("videoFormat"), ModelClass.VideoFormat);
        if (format == null) {
            return created(out, status.INVALID_HANDLE, null);
        }
        Object pixels = format.get("pixelFormat");
        int needed = pixels == PixelFormat.I420 ? 3 : pixels == PixelFormat.NV12 ? 2 : 1;
        boolean valid = planes.length == needed && !Arrays.asList(planes).contains(null);
        return created(out, valid ? status.OK : status.INVALID_ARGUMENT, ModelClass.FrameConfirmation, "timestamp", timestamp,
                "planeSizes", valid ? Arrays.stream(planes).mapToInt(Buffer::remaining).toArray() : null);
    }
}
