/*
 * Turns every OnPortSIPEvent callback into one debug log line, so the events of a SIP session can
 * be followed in logcat. No method reads or changes shared state, returns data or calls back into
 * the SIP library. Callbacks may therefore arrive in any order, and repeated or null arguments
 * only change the text logged. Null arguments print as "null" through string templates.
 */
package com.lordario.life.life_beer.telecom

import android.util.Log
import com.portsip.OnPortSIPEvent
import com.portsip.PortSipEnumDefine

/**
 * A Kotlin object is initialised once, on first access, so every place this listener is registered
 * shares the same instance.
 */
object OnPortSIPEventLogger : OnPortSIPEvent {

    /**
     * The tag is taken from the interface's class rather than this object, so these lines appear
     * under "OnPortSIPEvent" in logcat.
     */
    private val TAG = OnPortSIPEvent::class.java.simpleName

    /**
     * Logs only the bare values. For example, text "OK" with code 200 prints as
     * "onRegisterSuccess(OK, 200, ...)".
     */
    override fun onRegisterSuccess(statusText: String?, statusCode: Int, sipMessage: String?) {
        Log.d(TAG, "onRegisterSuccess($statusText, $statusCode, $sipMessage)")
    }

    /**
     * Each value is followed by literal type text, so a 403 "Forbidden" logs as
     * "onRegisterFailure(Forbidden: String?, 403: Int, ...)". The ": String?" is part of the
     * message, not syntax.
     */
    override fun onRegisterFailure(statusText: String?, statusCode: Int, sipMessage: String?) {
        Log.d(TAG, "onRegisterFailure($statusText: String?, $statusCode: Int, $sipMessage: String?)")
    }

    override fun onInviteIncoming(sessionId: Long, callerDisplayName: String?, caller: String?,
                                  calleeDisplayName: String?, callee: String?, audioCodecNames: String?,
                                  videoCodecNames: String?, existsAudio: Boolean, existsVideo: Boolean,
                                  sipMessage: String?) {
        // Uses name=value pairs and includes the whole SIP message text, so one line can be long
        // enough for logcat to truncate.
        Log.d(TAG, "onInviteIncoming(sessionId=$sessionId, callerDisplayName=$callerDisplayName, " +
                "caller=$caller, calleeDisplayName=$calleeDisplayName, callee=$callee, " +
                "audioCodecNames=$audioCodecNames, videoCodecNames=$videoCodecNames, " +
                "existsAudio=$existsAudio, existsVideo=$existsVideo, sipMessage=$sipMessage)")
    }

    /**
     * Only the session id is logged, and that id ties this line to later callbacks that take
     * sessionId.
     */
    override fun onInviteTrying(sessionId: Long) {
        Log.d(TAG, "onInviteTrying($sessionId: Long)")
    }

    override fun onInviteSessionProgress(sessionId: Long, audioCodecNames: String?,
                                         videoCodecNames: String?, existsEarlyMedia: Boolean,
                                         existsAudio: Boolean, existsVideo: Boolean, sipMessage: String?) {
        // Booleans print as true or false before ": Boolean", so a line with early media reads
        // "true: Boolean, true: Boolean, false: Boolean", and each value's meaning comes from its
        // position.
        Log.d(TAG, "onInviteSessionProgress($sessionId: Long, $audioCodecNames: String?, " +
                "$videoCodecNames: String?, $existsEarlyMedia: Boolean, $existsAudio: Boolean, " +
                "$existsVideo: Boolean, $sipMessage: String?)")
    }

    override fun onInviteRinging(sessionId: Long, statusText: String?, statusCode: Int, sipMessage: String?) {
        Log.d(TAG, "onInviteRinging($sessionId: Long, $statusText: String?, $statusCode: Int, $sipMessage: String?)")
    }

    override fun onInviteAnswered(sessionId: Long, callerDisplayName: String?, caller: String?,
                                  calleeDisplayName: String?, callee: String?, audioCodecNames: String?,
                                  videoCodecNames: String?, existsAudio: Boolean, existsVideo: Boolean,
                                  sipMessage: String?) {
        // Logs the same fields as onInviteIncoming but in the value-plus-type format, so the two
        // lines have to be matched by position, not by name.
        Log.d(TAG, "onInviteAnswered($sessionId: Long, $callerDisplayName: String?, $caller: String?, " +
                "$calleeDisplayName: String?, $callee: String?, $audioCodecNames: String?, " +
                "$videoCodecNames: String?, $existsAudio: Boolean, $existsVideo: Boolean, $sipMessage: String?)")
    }

    override fun onInviteFailure(sessionId: Long, statusText: String?, statusCode: Int, sipMessage: String?) {
        Log.d(TAG, "onInviteFailure($sessionId: Long, $statusText: String?, $statusCode: Int, $sipMessage: String?)")
    }

    /**
     * The p-named parameters are printed under their own names, in declaration order, without
     * interpretation.
     */
    override fun onInviteUpdated(p0: Long, p1: String?, p2: String?, p3: String?, p4: Boolean, p5: Boolean, p6: Boolean, p7: String?) {
        Log.d(TAG, "onInviteUpdated(p0=$p0, p1=$p1, p2=$p2, p3=$p3, p4=$p4, p5=$p5, p6=$p6, p7=$p7)")
    }

    override fun onInviteConnected(sessionId: Long) {
        Log.d(TAG, "onInviteConnected($sessionId: Long)")
    }

    /**
     * Carries no session id, so this line cannot be linked to a call from its own text.
     */
    override fun onInviteBeginingForward(forwardTo: String?) {
        Log.d(TAG, "onInviteBeginingForward($forwardTo: String?)")
    }

    /**
     * Uses "name: p0=..." with a colon instead of parentheses, a shape shared with the
     * message-result callbacks further down.
     */
    override fun onInviteClosed(p0: Long, p1: String?) {
        Log.d(TAG, "onInviteClosed: p0=$p0, p1=$p1")
    }

    override fun onDialogStateUpdated(callId: String?, dialogState: String?, remoteParty: String?, localParty: String?) {
        Log.d(TAG, "onDialogStateUpdated($callId: String?, $dialogState: String?, $remoteParty: String?, $localParty: String?)")
    }

    override fun onRemoteHold(sessionId: Long) {
        Log.d(TAG, "onRemoteHold: $sessionId")
    }

    /**
     * Pairs with onRemoteHold above, which logs only "onRemoteHold: <id>". Search both names for
     * the same id to see a hold period.
     */
    override fun onRemoteUnHold(sessionId: Long, audioCodecNames: String?, videoCodecNames: String?, existsAudio: Boolean, existsVideo: Boolean) {
        Log.d(TAG, "onRemoteUnHold($sessionId: Long, $audioCodecNames: String?, $videoCodecNames: String?, $existsAudio: Boolean, $existsVideo: Boolean)")
    }

    /**
     * The refer is only recorded here; nothing is done with it beyond logging.
     */
    override fun onReceivedRefer(sessionId: Long, referId: Long, to: String?, referFrom: String?, referSipMessage: String?) {
        Log.d(TAG, "onReceivedRefer($sessionId: Long, $referId: Long, $to: String?, $referFrom: String?, $referSipMessage: String?)")
    }

    override fun onReferAccepted(sessionId: Long) {
        Log.d(TAG, "onReferAccepted($sessionId: Long)")
    }

    override fun onReferRejected(sessionId: Long, reason: String?, code: Int) {
        Log.d(TAG, "onReferRejected($sessionId: Long, $reason: String?, $code: Int)")
    }

    override fun onTransferTrying(sessionId: Long) {
        Log.d(TAG, "onTransferTrying($sessionId: Long)")
    }

    override fun onTransferRinging(sessionId: Long) {
        Log.d(TAG, "onTransferRinging($sessionId: Long)")
    }

    override fun onACTVTransferSuccess(sessionId: Long) {
        Log.d(TAG, "onACTVTransferSuccess($sessionId: Long)")
    }

    override fun onACTVTransferFailure(sessionId: Long, reason: String?, code: Int) {
        Log.d(TAG, "onACTVTransferFailure($sessionId: Long, $reason: String?, $code: Int)")
    }

    override fun onReceivedSignaling(sessionId: Long, signaling: String?) {
        Log.d(TAG, "onReceivedSignaling($sessionId: Long, $signaling: String?)")
    }

    override fun onSendingSignaling(sessionId: Long, signaling: String?) {
        Log.d(TAG, "onSendingSignaling($sessionId: Long, $signaling: String?)")
    }

    /**
     * The counts print in declaration order (urgent new, urgent old, new, old), so 1, 0, 3, 5
     * reads "1: Int, 0: Int, 3: Int, 5: Int". onWaitingFaxMessage uses the same layout.
     */
    override fun onWaitingVoiceMessage(messageAccount: String?, urgentNewMessageCount: Int,
                                       urgentOldMessageCount: Int, newMessageCount: Int, oldMessageCount: Int) {
        Log.d(TAG, "onWaitingVoiceMessage($messageAccount: String?, $urgentNewMessageCount: Int, " +
                "$urgentOldMessageCount: Int, $newMessageCount: Int, $oldMessageCount: Int)")
    }

    override fun onWaitingFaxMessage(messageAccount: String?, urgentNewMessageCount: Int,
                                     urgentOldMessageCount: Int, newMessageCount: Int, oldMessageCount: Int) {
        Log.d(TAG, "onWaitingFaxMessage($messageAccount: String?, $urgentNewMessageCount: Int, " +
                "$urgentOldMessageCount: Int, $newMessageCount: Int, $oldMessageCount: Int)")
    }

    /**
     * tone is logged as the raw Int received, with no mapping to a key character.
     */
    override fun onRecvDtmfTone(sessionId: Long, tone: Int) {
        Log.d(TAG, "onRecvDtmfTone($sessionId: Long, $tone: Int)")
    }

    override fun onRecvOptions(optionsMessage: String?) {
        Log.d(TAG, "onRecvOptions($optionsMessage: String?)")
    }

    override fun onRecvInfo(infoMessage: String?) {
        Log.d(TAG, "onRecvInfo($infoMessage: String?)")
    }

    override fun onRecvNotifyOfSubscription(sessionId: Long, notifyMessage: String?,
                                            messageData: ByteArray?, messageDataLength: Int) {
        // Interpolating a ByteArray prints the JVM default toString, a type marker and hash such
        // as "[B@1a2b3c", not the bytes. Only messageDataLength shows the payload size.
        Log.d(TAG, "onRecvNotifyOfSubscription($sessionId: Long, $notifyMessage: String?, " +
                "$messageData: ByteArray?, $messageDataLength: Int)")
    }

    override fun onPresenceRecvSubscribe(subscribeId: Long, fromDisplayName: String?,
                                         from: String?, subject: String?) {
        Log.d(TAG, "onPresenceRecvSubscribe($subscribeId: Long, $fromDisplayName: String?, $from: String?, $subject: String?)")
    }

    override fun onPresenceOnline(fromDisplayName: String?, from: String?, stateText: String?) {
        Log.d(TAG, "onPresenceOnline($fromDisplayName: String?, $from: String?, $stateText: String?)")
    }

    override fun onPresenceOffline(fromDisplayName: String?, from: String?) {
        Log.d(TAG, "onPresenceOffline($fromDisplayName: String?, $from: String?)")
    }

    override fun onRecvMessage(sessionId: Long, mimeType: String?, subMimeType: String?,
                               messageData: ByteArray?, messageDataLength: Int) {
        // As with notifications, only the array identity and messageDataLength are logged, so
        // message bodies never reach the log.
        Log.d(TAG, "onRecvMessage($sessionId: Long, $mimeType: String?, $subMimeType: String?, $messageData: ByteArray?, $messageDataLength: Int)")
    }

    override fun onRecvOutOfDialogMessage(fromDisplayName: String?, from: String?,
                                          toDisplayName: String?, to: String?, mimeType: String?,
                                          subMimeType: String?, messageData: ByteArray?,
                                          messageDataLength: Int, sipMessage: String?) {
        Log.d(TAG, "onRecvOutOfDialogMessage($fromDisplayName: String?, $from: String?, " +
                "$toDisplayName: String?, $to: String?, $mimeType: String?, " +
                "$subMimeType: String?, $messageData: ByteArray?, " +
                "$messageDataLength: Int, $sipMessage: String?)")
    }

    /**
     * The send-result callbacks keep their p-named parameters and print them as p0=..., p1=..., in
     * order.
     */
    override fun onSendMessageSuccess(p0: Long, p1: Long, p2: String?) {
        Log.d(TAG, "onSendMessageSuccess: p0=$p0, p1=$p1, p2=$p2")
    }

    override fun onSendMessageFailure(p0: Long, p1: Long, p2: String?, p3: Int, p4: String?) {
        Log.d(TAG, "onSendMessageFailure: p0=$p0, p1=$p1, p2=$p2, p3=$p3, p4=$p4")
    }

    override fun onSendOutOfDialogMessageSuccess(p0: Long, p1: String?, p2: String?, p3: String?, p4: String?, p5: String?) {
        Log.d(TAG, "onSendOutOfDialogMessageSuccess: p0=$p0, p1=$p1, p2=$p2, p3=$p3, p4=$p4, p5=$p5")
    }

    override fun onSendOutOfDialogMessageFailure(p0: Long, p1: String?, p2: String?, p3: String?, p4: String?, p5: String?, p6: Int, p7: String?) {
        Log.d(TAG, "onSendOutOfDialogMessageFailure: p0=$p0, p1=$p1, p2=$p2, p3=$p3, p4=$p4, p5=$p5, p6=$p6, p7=$p7")
    }

    override fun onSubscriptionFailure(subscribeId: Long, statusCode: Int) {
        Log.d(TAG, "onSubscriptionFailure($subscribeId: Long, $statusCode: Int)")
    }

    override fun onSubscriptionTerminated(subscribeId: Long) {
        Log.d(TAG, "onSubscriptionTerminated($subscribeId: Long)")
    }

    override fun onPlayAudioFileFinished(sessionId: Long, fileName: String?) {
        Log.d(TAG, "onPlayAudioFileFinished($sessionId: Long, $fileName: String?)")
    }

    override fun onPlayVideoFileFinished(sessionId: Long) {
        Log.d(TAG, "onPlayVideoFileFinished($sessionId: Long)")
    }

    override fun onAudioDeviceChanged(audioDevice: PortSipEnumDefine.AudioDevice?,
                                      devices: MutableSet<PortSipEnumDefine.AudioDevice>?) {
        // The devices set is labelled "p1=" in the text, and it prints through its toString, such
        // as "[A, B]", in iteration order.
        Log.d(TAG, "onAudioDeviceChanged: audioDevice=$audioDevice, p1=$devices")
    }

    override fun onRTPPacketCallback(p0: Long, p1: Int, p2: Int, p3: ByteArray?, p4: Int) {
        // Logs on every invocation with no sampling, so there is one line per callback received.
        // p3 shows only the array identity.
        Log.d(TAG, "onRTPPacketCallback: p0=$p0, p1=$p1, p2=$p2, p3=$p3, p4=$p4")
    }

    override fun onAudioRawCallback(sessionId: Long, callbackType: Int, data: ByteArray?,
                                    dataLength: Int, samplingFreqHz: Int) {
        // The audio buffer is logged by identity only. dataLength and samplingFreqHz give its size
        // and rate.
        Log.d(TAG, "onAudioRawCallback($sessionId: Long, $callbackType: Int, " +
                "$data: ByteArray?, $dataLength: Int, $samplingFreqHz: Int)")
    }

    override fun onVideoRawCallback(sessionId: Long, videoCallbackMode: Int, width: Int,
                                    height: Int, data: ByteArray?, dataLength: Int) {
        // For a 640 by 480 frame the line carries "640: Int, 480: Int" ahead of the buffer
        // identity and dataLength.
        Log.d(TAG, "onVideoRawCallback($sessionId: Long, $videoCallbackMode: Int, $width: Int, " +
                "$height: Int, $data: ByteArray?, $dataLength: Int)")
    }
}
