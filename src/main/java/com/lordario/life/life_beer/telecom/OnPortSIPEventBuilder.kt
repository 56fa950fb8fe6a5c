/*
 * Adapts the PortSip SDK's OnPortSIPEvent listener interface into a set of optional Kotlin
 * function values, one per event. The builder's private nullable fields each hold at most one
 * handler. build wraps them in an anonymous OnPortSIPEvent whose every override forwards its
 * arguments, in the same order, to the matching field through a safe call. The returned object
 * reads the builder's fields each time an event arrives rather than copying them, so the builder
 * and every listener it produced share that state. An unset field makes its event a silent no-op,
 * and the companion's default is a listener built with nothing set.
 */
package com.lordario.life.life_beer.telecom

import com.portsip.OnPortSIPEvent
import com.portsip.PortSipEnumDefine

/**
 * Holds one optional handler per OnPortSIPEvent method; an instance can be built any number of
 * times, and each resulting listener stays tied to this instance's fields.
 */
class OnPortSIPEventBuilder {
    companion object {
        /**
         * Being a getter rather than an initialized property, this creates a fresh builder and a
         * fresh listener on every access, so two reads give two distinct objects. Since nothing is
         * assigned before build runs, each of them ignores every event.
         */
        val default: OnPortSIPEvent
            get() = OnPortSIPEventBuilder().build()
    }

    /**
     * Every handler field below starts as null and is read only by the matching override in build.
     * Its function type lists the parameters in exactly the order that override receives them, so
     * a field and its override must change together.
     */
    private var onRegisterSuccessCallback: ((String, Int, String) -> Unit)? = null
    private var onRegisterFailureCallback: ((String, Int, String) -> Unit)? = null
    /**
     * Ten positional parameters, seven of them String: the compiler cannot catch two same-typed
     * arguments swapped in the forwarding call. The order must match onInviteIncoming: session id,
     * caller display name, caller, callee display name, callee, audio codecs, video codecs, audio
     * flag, video flag, SIP message.
     */
    private var onInviteIncomingCallback: ((Long, String, String, String, String, String, String, Boolean, Boolean, String) -> Unit)? = null
    private var onInviteTryingCallback: ((Long) -> Unit)? = null
    /**
     * The three Booleans arrive as early media, audio, video in that order; since their types are
     * identical, only their position tells them apart to the handler.
     */
    private var onInviteSessionProgressCallback: ((Long, String, String, Boolean, Boolean, Boolean, String) -> Unit)? = null
    private var onInviteRingingCallback: ((Long, String, Int, String) -> Unit)? = null
    /**
     * Same shape as onInviteIncomingCallback but a separate field, so a handler set for incoming
     * calls never fires for answered ones and vice versa.
     */
    private var onInviteAnsweredCallback: ((Long, String, String, String, String, String, String, Boolean, Boolean, String) -> Unit)? = null
    private var onInviteFailureCallback: ((Long, String, Int, String) -> Unit)? = null
    /**
     * Adds a third codec list and flag for screen sharing, so its Booleans are audio, video,
     * screen, placed ahead of the trailing SIP message.
     */
    private var onInviteUpdatedCallback: ((Long, String, String, String, Boolean, Boolean, Boolean, String) -> Unit)? = null
    private var onInviteConnectedCallback: ((Long) -> Unit)? = null
    private var onInviteBeginingForwardCallback: ((String) -> Unit)? = null
    private var onInviteClosedCallback: ((Long, String) -> Unit)? = null
    private var onDialogStateUpdatedCallback: ((String, String, String, String) -> Unit)? = null
    private var onRemoteHoldCallback: ((Long) -> Unit)? = null
    private var onRemoteUnHoldCallback: ((Long, String, String, Boolean, Boolean) -> Unit)? = null
    /**
     * The two Long parameters are the session id first and the refer id second, matching
     * onReceivedRefer; swapping them would still compile.
     */
    private var onReceivedReferCallback: ((Long, Long, String, String, String) -> Unit)? = null
    private var onReferAcceptedCallback: ((Long) -> Unit)? = null
    private var onReferRejectedCallback: ((Long, String, Int) -> Unit)? = null
    private var onTransferTryingCallback: ((Long) -> Unit)? = null
    private var onTransferRingingCallback: ((Long) -> Unit)? = null
    private var onACTVTransferSuccessCallback: ((Long) -> Unit)? = null
    private var onACTVTransferFailureCallback: ((Long, String, Int) -> Unit)? = null
    private var onReceivedSignalingCallback: ((Long, String) -> Unit)? = null
    private var onSendingSignalingCallback: ((Long, String) -> Unit)? = null
    /**
     * The four Int counts are forwarded as urgent new, urgent old, new, old, the order of
     * onWaitingVoiceMessage; onWaitingFaxMessageCallback below uses the same layout.
     */
    private var onWaitingVoiceMessageCallback: ((String, Int, Int, Int, Int) -> Unit)? = null
    private var onWaitingFaxMessageCallback: ((String, Int, Int, Int, Int) -> Unit)? = null
    private var onRecvDtmfToneCallback: ((Long, Int) -> Unit)? = null
    private var onRecvOptionsCallback: ((String) -> Unit)? = null
    private var onRecvInfoCallback: ((String) -> Unit)? = null
    /**
     * The ByteArray and the Int after it come as a pair. The handler receives the same array
     * reference the SDK passed, plus the length as a separate value, and no slicing happens here.
     */
    private var onRecvNotifyOfSubscriptionCallback: ((Long, String, ByteArray, Int) -> Unit)? = null
    private var onPresenceRecvSubscribeCallback: ((Long, String, String, String) -> Unit)? = null
    private var onPresenceOnlineCallback: ((String, String, String) -> Unit)? = null
    private var onPresenceOfflineCallback: ((String, String) -> Unit)? = null
    private var onRecvMessageCallback: ((Long, String, String, ByteArray, Int) -> Unit)? = null
    /**
     * Nine parameters, with display name and address pairs for sender then receiver, then the MIME
     * type and subtype, then the data and length pair, then the raw SIP message last.
     */
    private var onRecvOutOfDialogMessageCallback: ((String, String, String, String, String, String, ByteArray, Int, String) -> Unit)? = null
    private var onSendMessageSuccessCallback: ((Long, Long, String) -> Unit)? = null
    private var onSendMessageFailureCallback: ((Long, Long, String, Int, String) -> Unit)? = null
    private var onSendOutOfDialogMessageSuccessCallback: ((Long, String, String, String, String, String) -> Unit)? = null
    /**
     * Unlike the success variant, this one inserts reason and code between the receiver address
     * and the SIP message.
     */
    private var onSendOutOfDialogMessageFailureCallback: ((Long, String, String, String, String, String, Int, String) -> Unit)? = null
    private var onSubscriptionFailureCallback: ((Long, Int) -> Unit)? = null
    private var onSubscriptionTerminatedCallback: ((Long) -> Unit)? = null
    private var onPlayAudioFileFinishedCallback: ((Long, String) -> Unit)? = null
    private var onPlayVideoFileFinishedCallback: ((Long) -> Unit)? = null
    /**
     * Receives the single device value first and then the set of devices, both exactly as the SDK
     * supplies them.
     */
    private var onAudioDeviceChangedCallback: ((PortSipEnumDefine.AudioDevice, Set<PortSipEnumDefine.AudioDevice>) -> Unit)? = null
    /**
     * The interface method already ends in Callback, hence the doubled suffix on this field. Like
     * the raw audio and video hooks, it hands over a buffer with a separate length.
     */
    private var onRTPPacketCallbackCallback: ((Long, Int, Int, ByteArray, Int) -> Unit)? = null
    private var onAudioRawCallbackCallback: ((Long, Int, ByteArray, Int, Int) -> Unit)? = null
    /**
     * Mode, width and height are three consecutive Ints before the buffer, so their order carries
     * their meaning.
     */
    private var onVideoRawCallbackCallback: ((Long, Int, Int, Int, ByteArray, Int) -> Unit)? = null

    /**
     * Returns a new listener on each call and validates nothing, so build succeeds whether or not
     * any handler is set. A listener built earlier still uses whatever handler sits in a field
     * when its event arrives.
     */
    fun build(): OnPortSIPEvent {
        // The object expression captures this builder, and each override resolves its field at
        // call time. For example, onInviteTrying(42) with onInviteTryingCallback null returns
        // without effect, while the same call with a handler present invokes that handler with 42.
        return object : OnPortSIPEvent {
            /**
             * The safe call turns an absent handler into a no-op that returns Unit. A present
             * handler runs synchronously inside the SDK's call, so an exception it throws is not
             * caught here and propagates back to the SDK.
             */
            override fun onRegisterSuccess(statusText: String, statusCode: Int, sipMessage: String) {
                onRegisterSuccessCallback?.invoke(statusText, statusCode, sipMessage)
            }

            override fun onRegisterFailure(statusText: String, statusCode: Int, sipMessage: String) {
                onRegisterFailureCallback?.invoke(statusText, statusCode, sipMessage)
            }

            override fun onInviteIncoming(
                sessionId: Long,
                callerDisplayName: String,
                caller: String,
                calleeDisplayName: String,
                callee: String,
                audioCodecNames: String,
                videoCodecNames: String,
                existsAudio: Boolean,
                existsVideo: Boolean,
                sipMessage: String
            ) {
                // Arguments are passed through one to one, unmodified, in declaration order.
                onInviteIncomingCallback?.invoke(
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

            override fun onInviteTrying(sessionId: Long) {
                onInviteTryingCallback?.invoke(sessionId)
            }

            override fun onInviteSessionProgress(
                sessionId: Long,
                audioCodecNames: String,
                videoCodecNames: String,
                existsEarlyMedia: Boolean,
                existsAudio: Boolean,
                existsVideo: Boolean,
                sipMessage: String
            ) {
                // Forwards the seven values without inspecting the early-media flag, so the
                // handler alone decides what early media means.
                onInviteSessionProgressCallback?.invoke(
                    sessionId,
                    audioCodecNames,
                    videoCodecNames,
                    existsEarlyMedia,
                    existsAudio,
                    existsVideo,
                    sipMessage
                )
            }

            /**
             * Forwards every ringing event regardless of statusCode; no filtering by status
             * happens in this layer.
             */
            override fun onInviteRinging(sessionId: Long, statusText: String, statusCode: Int, sipMessage: String) {
                onInviteRingingCallback?.invoke(sessionId, statusText, statusCode, sipMessage)
            }

            override fun onInviteAnswered(
                sessionId: Long,
                callerDisplayName: String,
                caller: String,
                calleeDisplayName: String,
                callee: String,
                audioCodecNames: String,
                videoCodecNames: String,
                existsAudio: Boolean,
                existsVideo: Boolean,
                sipMessage: String
            ) {
                onInviteAnsweredCallback?.invoke(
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

            /**
             * The interface names these reason and code; the handler receives them in the same
             * positions that statusText and statusCode occupy in the ringing callback.
             */
            override fun onInviteFailure(sessionId: Long, reason: String, code: Int, sipMessage: String) {
                onInviteFailureCallback?.invoke(sessionId, reason, code, sipMessage)
            }

            override fun onInviteUpdated(
                sessionId: Long,
                audioCodecs: String,
                videoCodecs: String,
                screenCodecs: String,
                existsAudio: Boolean,
                existsVideo: Boolean,
                existsScreen: Boolean,
                sipMessage: String
            ) {
                // The screen codec list and flag are forwarded in the same positions as the field
                // type, between video and the SIP message.
                onInviteUpdatedCallback?.invoke(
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

            override fun onInviteConnected(sessionId: Long) {
                onInviteConnectedCallback?.invoke(sessionId)
            }

            /**
             * Carries only the forward target, with no session id, so the handler cannot tie this
             * event to a session from these arguments.
             */
            override fun onInviteBeginingForward(forwardTo: String) {
                onInviteBeginingForwardCallback?.invoke(forwardTo)
            }

            override fun onInviteClosed(sessionId: Long, sipMessage: String) {
                onInviteClosedCallback?.invoke(sessionId, sipMessage)
            }

            override fun onDialogStateUpdated(
                pubBlfMonitoredUri: String,
                subBlfMonitoredUri: String,
                pubDialogState: String,
                subDialogState: String
            ) {
                // Four Strings in a row: the published and subscribed monitored URIs come before
                // the two dialog states, and this call keeps that order.
                onDialogStateUpdatedCallback?.invoke(pubBlfMonitoredUri, subBlfMonitoredUri, pubDialogState, subDialogState)
            }

            override fun onRemoteHold(sessionId: Long) {
                onRemoteHoldCallback?.invoke(sessionId)
            }

            override fun onRemoteUnHold(
                sessionId: Long,
                audioCodecNames: String,
                videoCodecNames: String,
                existsAudio: Boolean,
                existsVideo: Boolean
            ) {
                // Unlike onRemoteHold, which carries only the session id, this passes the codec
                // lists and media flags as well.
                onRemoteUnHoldCallback?.invoke(sessionId, audioCodecNames, videoCodecNames, existsAudio, existsVideo)
            }

            override fun onReceivedRefer(sessionId: Long, referId: Long, to: String, referFrom: String, referSipMessage: String) {
                // The refer id travels alongside the session id so the handler receives both
                // identifiers of the refer.
                onReceivedReferCallback?.invoke(sessionId, referId, to, referFrom, referSipMessage)
            }

            override fun onReferAccepted(sessionId: Long) {
                onReferAcceptedCallback?.invoke(sessionId)
            }

            override fun onReferRejected(sessionId: Long, reason: String, code: Int) {
                onReferRejectedCallback?.invoke(sessionId, reason, code)
            }

            override fun onTransferTrying(sessionId: Long) {
                onTransferTryingCallback?.invoke(sessionId)
            }

            override fun onTransferRinging(sessionId: Long) {
                onTransferRingingCallback?.invoke(sessionId)
            }

            override fun onACTVTransferSuccess(sessionId: Long) {
                onACTVTransferSuccessCallback?.invoke(sessionId)
            }

            override fun onACTVTransferFailure(sessionId: Long, reason: String, code: Int) {
                // Reason and code are in the same order as onReferRejected, so one handler shape
                // fits both failure kinds.
                onACTVTransferFailureCallback?.invoke(sessionId, reason, code)
            }

            override fun onReceivedSignaling(sessionId: Long, signaling: String) {
                onReceivedSignalingCallback?.invoke(sessionId, signaling)
            }

            override fun onSendingSignaling(sessionId: Long, signaling: String) {
                onSendingSignalingCallback?.invoke(sessionId, signaling)
            }

            override fun onWaitingVoiceMessage(
                messageAccount: String,
                urgentNewMessageCount: Int,
                urgentOldMessageCount: Int,
                newMessageCount: Int,
                oldMessageCount: Int
            ) {
                // The counts pass through as given, so a zero or any other value reaches the
                // handler without adjustment.
                onWaitingVoiceMessageCallback?.invoke(messageAccount, urgentNewMessageCount, urgentOldMessageCount, newMessageCount, oldMessageCount)
            }

            override fun onWaitingFaxMessage(
                messageAccount: String,
                urgentNewMessageCount: Int,
                urgentOldMessageCount: Int,
                newMessageCount: Int,
                oldMessageCount: Int
            ) {
                onWaitingFaxMessageCallback?.invoke(messageAccount, urgentNewMessageCount, urgentOldMessageCount, newMessageCount, oldMessageCount)
            }

            override fun onRecvDtmfTone(sessionId: Long, tone: Int) {
                // The tone is forwarded as the raw Int the SDK delivers, with no mapping to a
                // character here.
                onRecvDtmfToneCallback?.invoke(sessionId, tone)
            }

            override fun onRecvOptions(optionsMessage: String) {
                onRecvOptionsCallback?.invoke(optionsMessage)
            }

            override fun onRecvInfo(infoMessage: String) {
                onRecvInfoCallback?.invoke(infoMessage)
            }

            override fun onRecvNotifyOfSubscription(
                sessionId: Long,
                notifyMessage: String,
                messageData: ByteArray,
                messageDataLength: Int
            ) {
                // The notify text and the data buffer are forwarded together, leaving it to the
                // handler to read either or both.
                onRecvNotifyOfSubscriptionCallback?.invoke(sessionId, notifyMessage, messageData, messageDataLength)
            }

            override fun onPresenceRecvSubscribe(subscribeId: Long, fromDisplayName: String, from: String, subject: String) {
                onPresenceRecvSubscribeCallback?.invoke(subscribeId, fromDisplayName, from, subject)
            }

            override fun onPresenceOnline(fromDisplayName: String, from: String, stateText: String) {
                onPresenceOnlineCallback?.invoke(fromDisplayName, from, stateText)
            }

            override fun onPresenceOffline(fromDisplayName: String, from: String) {
                onPresenceOfflineCallback?.invoke(fromDisplayName, from)
            }

            override fun onRecvMessage(sessionId: Long, mimeType: String, subMimeType: String, messageData: ByteArray, messageDataLength: Int) {
                // messageData and messageDataLength go through as they came, so any bound on the
                // buffer comes from that length, not from this code.
                onRecvMessageCallback?.invoke(sessionId, mimeType, subMimeType, messageData, messageDataLength)
            }

            override fun onRecvOutOfDialogMessage(
                fromDisplayName: String,
                from: String,
                toDisplayName: String,
                to: String,
                mimeType: String,
                subMimeType: String,
                messageData: ByteArray,
                messageDataLength: Int,
                sipMessage: String
            ) {
                // All nine values are passed in their declared order; the two data parameters sit
                // between the MIME subtype and the SIP message.
                onRecvOutOfDialogMessageCallback?.invoke(fromDisplayName, from, toDisplayName, to, mimeType, subMimeType, messageData, messageDataLength, sipMessage)
            }

            override fun onSendMessageSuccess(sessionId: Long, messageId: Long, sipMessage: String) {
                onSendMessageSuccessCallback?.invoke(sessionId, messageId, sipMessage)
            }

            override fun onSendMessageFailure(sessionId: Long, messageId: Long, reason: String, code: Int, sipMessage: String) {
                onSendMessageFailureCallback?.invoke(sessionId, messageId, reason, code, sipMessage)
            }

            override fun onSendOutOfDialogMessageSuccess(
                sessionId: Long,
                fromDisplayName: String,
                from: String,
                toDisplayName: String,
                to: String,
                sipMessage: String
            ) {
                onSendOutOfDialogMessageSuccessCallback?.invoke(sessionId, fromDisplayName, from, toDisplayName, to, sipMessage)
            }

            override fun onSendOutOfDialogMessageFailure(
                sessionId: Long,
                fromDisplayName: String,
                from: String,
                toDisplayName: String,
                to: String,
                reason: String,
                code: Int,
                sipMessage: String
            ) {
                // Reason and code follow the receiver address, the same order as the field type
                // declared above.
                onSendOutOfDialogMessageFailureCallback?.invoke(sessionId, fromDisplayName, from, toDisplayName, to, reason, code, sipMessage)
            }

            override fun onSubscriptionFailure(subscribeId: Long, statusCode: Int) {
                // The subscription id takes the single Long slot and the status code follows it,
                // with no check on the code.
                onSubscriptionFailureCallback?.invoke(subscribeId, statusCode)
            }

            override fun onSubscriptionTerminated(subscribeId: Long) {
                onSubscriptionTerminatedCallback?.invoke(subscribeId)
            }

            override fun onPlayAudioFileFinished(sessionId: Long, fileName: String) {
                onPlayAudioFileFinishedCallback?.invoke(sessionId, fileName)
            }

            override fun onPlayVideoFileFinished(sessionId: Long) {
                onPlayVideoFileFinishedCallback?.invoke(sessionId)
            }

            override fun onAudioDeviceChanged(audioDevice: PortSipEnumDefine.AudioDevice, devices: Set<PortSipEnumDefine.AudioDevice>) {
                // The set is passed on as received, without copying it into a new collection.
                onAudioDeviceChangedCallback?.invoke(audioDevice, devices)
            }

            override fun onRTPPacketCallback(
                sessionId: Long,
                mediaType: Int,
                payloadType: Int,
                data: ByteArray,
                dataLength: Int
            ) {
                // Media type and payload type are both Int and adjacent, so swapping them would
                // compile yet reach the handler wrongly.
                onRTPPacketCallbackCallback?.invoke(sessionId, mediaType, payloadType, data, dataLength)
            }

            override fun onAudioRawCallback(
                sessionId: Long,
                callbackType: Int,
                data: ByteArray,
                dataLength: Int,
                samplingFreqHz: Int
            ) {
                // The sampling rate comes last, after the buffer and length, matching
                // onAudioRawCallback's parameter order.
                onAudioRawCallbackCallback?.invoke(sessionId, callbackType, data, dataLength, samplingFreqHz)
            }

            override fun onVideoRawCallback(
                sessionId: Long,
                videoCallbackMode: Int,
                width: Int,
                height: Int,
                data: ByteArray,
                dataLength: Int
            ) {
                // The last override: like every other one, it returns as soon as the handler does,
                // and nothing runs after the forwarding call.
                onVideoRawCallbackCallback?.invoke(sessionId, videoCallbackMode, width, height, data, dataLength)
            }
        }
    }
}
