/*
 * Forwards every PortSIP SDK event callback to an ordered list of listeners, so several parts of
 * the app can react to the same SIP, media and messaging events. The dispatcher implements
 * OnPortSIPEvent itself, so it can be handed over wherever a single listener is expected. Each
 * override loops over the same list and passes its arguments through unchanged, in list order. The
 * order is OnPortSIPEventLogger first, then the constructor's default listener, then anything
 * added later through addOnPortSIPEvent. The list is the only state, and delivery happens on
 * whatever thread invokes the callback. If a listener throws, the loop stops, and the listeners
 * after it in the list never see that event.
 */
package com.lordario.life.life_beer.telecom

import com.portsip.OnPortSIPEvent
import com.portsip.PortSipEnumDefine

/**
 * The constructor argument is not kept as a field of its own. It only lives on as the second entry
 * of the listener list, so removing it from the list detaches it completely.
 */
class OnPortSIPEventDispatcher(defaultOnPortSIPEvent: OnPortSIPEvent) :
        OnPortSIPEvent {
    /**
     * ArrayList keeps insertion order and allows duplicates. A listener added twice therefore
     * receives every event twice, once at each position.
     */
    private val onPortSIPEvents : MutableList<OnPortSIPEvent> = ArrayList()

    /**
     * The list is never empty after construction, because it holds two entries before any caller
     * can add or remove anything.
     */
    init {
        // The logger is referenced by name without being constructed, and it goes in first. As a
        // result, each event is logged before the default listener or any later listener runs,
        // even if one of those later listeners throws.
        onPortSIPEvents.add(OnPortSIPEventLogger)
        // The default listener sits at index 1 and keeps that position relative to later additions
        // until it is removed.
        onPortSIPEvents.add(defaultOnPortSIPEvent)
    }

    /**
     * The listener is appended at the end and there is no duplicate check. For example, with
     * [logger, default], calling add(x) gives [logger, default, x], so x sees each event third.
     */
    fun addOnPortSIPEvent(onPortSIPEvent: OnPortSIPEvent) {
        onPortSIPEvents.add(onPortSIPEvent)
    }

    /**
     * MutableList.remove(element) drops only the first entry that equals the argument, and its
     * Boolean result is ignored. Removing a listener that is not present therefore does nothing.
     * If x was added twice, one call leaves one copy. The logger and the default listener can be
     * removed this way too.
     */
    fun removeOnPortSIPEvent(onPortSIPEvent: OnPortSIPEvent) {
        onPortSIPEvents.remove(onPortSIPEvent)
    }

    /**
     * This shows the pattern every override below repeats: a plain for loop over the list in
     * order, with each argument passed as received, including nulls. No event is filtered,
     * reordered or transformed.
     */
    override fun onRegisterSuccess(statusText: String?, statusCode: Int, sipMessage: String?) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onRegisterSuccess(statusText, statusCode, sipMessage)
        }
    }

    /**
     * The status text, code and raw message reach every listener exactly as the SDK supplied them.
     */
    override fun onRegisterFailure(statusText: String?, statusCode: Int, sipMessage: String?) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onRegisterFailure(statusText, statusCode, sipMessage)
        }
    }

    /**
     * This incoming-call event carries ten positional arguments, and seven of them share the type
     * String?. The compiler would not catch two of them being swapped in the forwarding call
     * below.
     */
    override fun onInviteIncoming(
            sessionId: Long,
            callerDisplayName: String?,
            caller: String?,
            calleeDisplayName: String?,
            callee: String?,
            audioCodecNames: String?,
            videoCodecNames: String?,
            existsAudio: Boolean,
            existsVideo: Boolean,
            sipMessage: String?
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            // The argument order here must match the parameter order of the interface method:
            // caller fields before callee fields, audio before video.
            onPortSIPEvent.onInviteIncoming(
                    sessionId,
                    callerDisplayName,
                    caller,
                    calleeDisplayName,
                    callee,
                    audioCodecNames,
                    videoCodecNames,
                    existsAudio,
                    existsVideo,
                    sipMessage
            )
        }
    }

    /**
     * Only the session id is forwarded, so listeners must match it to a call they track
     * themselves.
     */
    override fun onInviteTrying(sessionId: Long) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onInviteTrying(sessionId)
        }
    }

    /**
     * existsEarlyMedia comes before existsAudio and existsVideo. All three are Boolean, so their
     * order is checked only by reading.
     */
    override fun onInviteSessionProgress(
            sessionId: Long,
            audioCodecNames: String?,
            videoCodecNames: String?,
            existsEarlyMedia: Boolean,
            existsAudio: Boolean,
            existsVideo: Boolean,
            sipMessage: String?
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onInviteSessionProgress(
                    sessionId,
                    audioCodecNames,
                    videoCodecNames,
                    existsEarlyMedia,
                    existsAudio,
                    existsVideo,
                    sipMessage
            )
        }
    }

    /**
     * The status text and code are passed through untouched.
     */
    override fun onInviteRinging(
            sessionId: Long,
            statusText: String?,
            statusCode: Int,
            sipMessage: String?
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onInviteRinging(sessionId, statusText, statusCode, sipMessage)
        }
    }

    /**
     * This has the same ten-argument shape as onInviteIncoming, and the same positional care
     * applies to the forwarding call.
     */
    override fun onInviteAnswered(
            sessionId: Long,
            callerDisplayName: String?,
            caller: String?,
            calleeDisplayName: String?,
            callee: String?,
            audioCodecNames: String?,
            videoCodecNames: String?,
            existsAudio: Boolean,
            existsVideo: Boolean,
            sipMessage: String?
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            // Swapping two String? or two Boolean arguments here would compile and silently
            // mislabel call data for every listener.
            onPortSIPEvent.onInviteAnswered(
                    sessionId,
                    callerDisplayName,
                    caller,
                    calleeDisplayName,
                    callee,
                    audioCodecNames,
                    videoCodecNames,
                    existsAudio,
                    existsVideo,
                    sipMessage
            )
        }
    }

    /**
     * The failure reason and code are forwarded without interpretation. Each listener decides for
     * itself what a given code means.
     */
    override fun onInviteFailure(sessionId: Long, reason: String?, code: Int, sipMessage: String?) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onInviteFailure(sessionId, reason, code, sipMessage)
        }
    }

    /**
     * Unlike onInviteAnswered, this event carries no caller or callee arguments, and its three
     * Booleans end with existsScreen.
     */
    override fun onInviteUpdated(
            sessionId: Long,
            audioCodecs: String?,
            videoCodecs: String?,
            screenCodecs: String?,
            existsAudio: Boolean,
            existsVideo: Boolean,
            existsScreen: Boolean,
            sipMessage: String?
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onInviteUpdated(
                    sessionId,
                    audioCodecs,
                    videoCodecs,
                    screenCodecs,
                    existsAudio,
                    existsVideo,
                    existsScreen,
                    sipMessage
            )
        }
    }

    /**
     * Only the session id is forwarded.
     */
    override fun onInviteConnected(sessionId: Long) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onInviteConnected(sessionId)
        }
    }

    /**
     * This one takes no session id, just the target string.
     */
    override fun onInviteBeginingForward(forwardTo: String?) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onInviteBeginingForward(forwardTo)
        }
    }

    /**
     * Every listener gets the close notice, including the logger first, before any listener-side
     * cleanup runs.
     */
    override fun onInviteClosed(sessionId: Long, sipMessage: String?) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onInviteClosed(sessionId, sipMessage)
        }
    }

    /**
     * All four arguments are nullable strings forwarded in order; none are parsed here.
     */
    override fun onDialogStateUpdated(
            dialogState: String?,
            callId: String?,
            localTag: String?,
            remoteTag: String?
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onDialogStateUpdated(dialogState, callId, localTag, remoteTag)
        }
    }

    /**
     * Hold has only a session id, while the matching unhold below also carries codec and media
     * flags.
     */
    override fun onRemoteHold(sessionId: Long) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onRemoteHold(sessionId)
        }
    }

    /**
     * The codec names and media flags are forwarded in the order the interface declares them.
     */
    override fun onRemoteUnHold(
            sessionId: Long,
            audioCodecNames: String?,
            videoCodecNames: String?,
            existsAudio: Boolean,
            existsVideo: Boolean
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onRemoteUnHold(
                    sessionId,
                    audioCodecNames,
                    videoCodecNames,
                    existsAudio,
                    existsVideo
            )
        }
    }

    /**
     * Both sessionId and referId are Long, so their order in the forwarding call is not
     * type-checked.
     */
    override fun onReceivedRefer(
            sessionId: Long,
            referId: Long,
            to: String?,
            referFrom: String?,
            referSipMessage: String?
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onReceivedRefer(sessionId, referId, to, referFrom, referSipMessage)
        }
    }

    /**
     * Listeners are told only which session accepted the refer.
     */
    override fun onReferAccepted(sessionId: Long) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onReferAccepted(sessionId)
        }
    }

    /**
     * The reject reason and code pass through untouched.
     */
    override fun onReferRejected(sessionId: Long, reason: String?, code: Int) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onReferRejected(sessionId, reason, code)
        }
    }

    /**
     * Transfer-trying and transfer-ringing each carry only a session id.
     */
    override fun onTransferTrying(sessionId: Long) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onTransferTrying(sessionId)
        }
    }

    override fun onTransferRinging(sessionId: Long) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onTransferRinging(sessionId)
        }
    }

    /**
     * Success and failure for this transfer are separate callbacks, both fanned out the same way.
     */
    override fun onACTVTransferSuccess(sessionId: Long) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onACTVTransferSuccess(sessionId)
        }
    }

    override fun onACTVTransferFailure(sessionId: Long, reason: String?, code: Int) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onACTVTransferFailure(sessionId, reason, code)
        }
    }

    /**
     * Received and sent signaling are forwarded as opaque strings. Because the logger runs first,
     * it sees each one before any other listener.
     */
    override fun onReceivedSignaling(sessionId: Long, signaling: String?) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onReceivedSignaling(sessionId, signaling)
        }
    }

    override fun onSendingSignaling(sessionId: Long, signaling: String?) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onSendingSignaling(sessionId, signaling)
        }
    }

    /**
     * The four counts are all Int and are forwarded positionally, urgent counts before regular
     * ones.
     */
    override fun onWaitingVoiceMessage(
            messageAccount: String?,
            urgentNewMessageCount: Int,
            urgentOldMessageCount: Int,
            newMessageCount: Int,
            oldMessageCount: Int
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onWaitingVoiceMessage(
                    messageAccount,
                    urgentNewMessageCount,
                    urgentOldMessageCount,
                    newMessageCount,
                    oldMessageCount
            )
        }
    }

    /**
     * This mirrors the voice-message callback with the same parameter order.
     */
    override fun onWaitingFaxMessage(
            messageAccount: String?,
            urgentNewMessageCount: Int,
            urgentOldMessageCount: Int,
            newMessageCount: Int,
            oldMessageCount: Int
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onWaitingFaxMessage(
                    messageAccount,
                    urgentNewMessageCount,
                    urgentOldMessageCount,
                    newMessageCount,
                    oldMessageCount
            )
        }
    }

    /**
     * The tone value is forwarded as the raw Int the SDK supplied.
     */
    override fun onRecvDtmfTone(sessionId: Long, tone: Int) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onRecvDtmfTone(sessionId, tone)
        }
    }

    /**
     * The options and info messages arrive without a session id and are forwarded as received.
     */
    override fun onRecvOptions(optionsMessage: String?) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onRecvOptions(optionsMessage)
        }
    }

    override fun onRecvInfo(infoMessage: String?) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onRecvInfo(infoMessage)
        }
    }

    /**
     * The same ByteArray reference goes to every listener, together with its length. A listener
     * that writes into it changes what the listeners after it read.
     */
    override fun onRecvNotifyOfSubscription(
            sessionId: Long,
            notifyMessage: String?,
            messageData: ByteArray?,
            messageDataLength: Int
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onRecvNotifyOfSubscription(
                    sessionId,
                    notifyMessage,
                    messageData,
                    messageDataLength
            )
        }
    }

    /**
     * subscribeId is the only number here; the rest are nullable strings.
     */
    override fun onPresenceRecvSubscribe(
            subscribeId: Long,
            fromDisplayName: String?,
            from: String?,
            subject: String?
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onPresenceRecvSubscribe(subscribeId, fromDisplayName, from, subject)
        }
    }

    /**
     * Online and offline presence are separate callbacks; offline carries no state text.
     */
    override fun onPresenceOnline(fromDisplayName: String?, from: String?, stateText: String?) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onPresenceOnline(fromDisplayName, from, stateText)
        }
    }

    override fun onPresenceOffline(fromDisplayName: String?, from: String?) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onPresenceOffline(fromDisplayName, from)
        }
    }

    /**
     * The message bytes are shared across listeners by reference, as with the notify data above.
     */
    override fun onRecvMessage(
            sessionId: Long,
            mimeType: String?,
            subMimeType: String?,
            messageData: ByteArray?,
            messageDataLength: Int
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onRecvMessage(sessionId, mimeType, subMimeType, messageData, messageDataLength)
        }
    }

    /**
     * Nine arguments are forwarded positionally, and the Int passed after messageData travels in
     * the length position.
     */
    override fun onRecvOutOfDialogMessage(
            fromDisplayName: String?,
            from: String?,
            toDisplayName: String?,
            to: String?,
            mimeType: String?,
            subMimeType: String?,
            messageData: ByteArray?,
            messageDataLengthsipMessage: Int,
            sipMessage: String?
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onRecvOutOfDialogMessage(
                    fromDisplayName,
                    from,
                    toDisplayName,
                    to,
                    mimeType,
                    subMimeType,
                    messageData,
                    messageDataLengthsipMessage,
                    sipMessage
            )
        }
    }

    /**
     * Success and failure for in-dialog messages are keyed by both sessionId and messageId.
     */
    override fun onSendMessageSuccess(sessionId: Long, messageId: Long, sipMessage: String?) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onSendMessageSuccess(sessionId, messageId, sipMessage)
        }
    }

    override fun onSendMessageFailure(
            sessionId: Long,
            messageId: Long,
            reason: String?,
            code: Int,
            sipMessage: String?
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onSendMessageFailure(sessionId, messageId, reason, code, sipMessage)
        }
    }

    /**
     * The out-of-dialog success callback has no session id; it identifies the message by messageId
     * only.
     */
    override fun onSendOutOfDialogMessageSuccess(
            messageId: Long,
            fromDisplayName: String?,
            from: String?,
            toDisplayName: String?,
            to: String?,
            sipMessage: String?
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onSendOutOfDialogMessageSuccess(
                    messageId,
                    fromDisplayName,
                    from,
                    toDisplayName,
                    to,
                    sipMessage
            )
        }
    }

    /**
     * The failure counterpart starts with a Long that the interface calls sessionId, and it
     * forwards it in the same slot.
     */
    override fun onSendOutOfDialogMessageFailure(
            sessionId: Long,
            fromDisplayName: String?,
            from: String?,
            toDisplayName: String?,
            to: String?,
            reason: String?,
            code: Int,
            sipMessage: String?
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onSendOutOfDialogMessageFailure(
                    sessionId,
                    fromDisplayName,
                    from,
                    toDisplayName,
                    to,
                    reason,
                    code,
                    sipMessage
            )
        }
    }

    /**
     * Subscription failure and termination are both keyed by subscribeId.
     */
    override fun onSubscriptionFailure(subscribeId: Long, statusCode: Int) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onSubscriptionFailure(subscribeId, statusCode)
        }
    }

    override fun onSubscriptionTerminated(subscribeId: Long) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onSubscriptionTerminated(subscribeId)
        }
    }

    /**
     * Audio playback completion includes the file name, while video playback completion below
     * carries only the session id.
     */
    override fun onPlayAudioFileFinished(sessionId: Long, fileName: String?) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onPlayAudioFileFinished(sessionId, fileName)
        }
    }

    override fun onPlayVideoFileFinished(sessionId: Long) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onPlayVideoFileFinished(sessionId)
        }
    }

    /**
     * The device set is passed as the same reference to each listener, so every listener sees the
     * same collection object.
     */
    override fun onAudioDeviceChanged(
            audioDevice: PortSipEnumDefine.AudioDevice?,
            devices: Set<PortSipEnumDefine.AudioDevice?>?
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onAudioDeviceChanged(audioDevice, devices)
        }
    }

    /**
     * This runs once per RTP packet. Each packet is handled by every listener in turn, so work
     * done in any listener adds to the time spent on every packet.
     */
    override fun onRTPPacketCallback(
            sessionId: Long,
            mediaType: Int,
            payloadType: Int,
            data: ByteArray?,
            dataLength: Int
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onRTPPacketCallback(sessionId, mediaType, payloadType, data, dataLength)
        }
    }

    /**
     * The raw audio buffer and sampling rate go to each listener; the buffer is the same array for
     * all of them.
     */
    override fun onAudioRawCallback(
            sessionId: Long,
            callbackType: Int,
            data: ByteArray?,
            dataLength: Int,
            samplingFreqHz: Int
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            onPortSIPEvent.onAudioRawCallback(sessionId, callbackType, data, dataLength, samplingFreqHz)
        }
    }

    /**
     * The frame width, height and buffer are forwarded unchanged, and the buffer is shared by
     * reference across listeners.
     */
    override fun onVideoRawCallback(
            sessionId: Long,
            enum_videoCallbackMode: Int,
            width: Int,
            height: Int,
            data: ByteArray?,
            dataLength: Int
    ) {
        for (onPortSIPEvent in onPortSIPEvents) {
            // This is the same single-call forward as the other methods, with the call split
            // across two lines.
            onPortSIPEvent
                .onVideoRawCallback(sessionId, enum_videoCallbackMode, width, height, data, dataLength)
        }
    }
}
