/*
 * Stand-in for the com.portsip SDK's event listener (the SDK is not served here). A Java
 * interface, as the SDK's is: the app's listeners override it with both String and String?
 * parameters. It holds the events the app's dispatcher forwards.
 */
package com.portsip;

import java.util.Set;

public interface OnPortSIPEvent {
    void onRegisterSuccess(String statusText, int statusCode, String sipMessage);
    void onRegisterFailure(String statusText, int statusCode, String sipMessage);
    void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo, String sipMessage);
    void onInviteTrying(long sessionId);
    void onInviteSessionProgress(long sessionId, String audioCodecNames, String videoCodecNames, boolean existsEarlyMedia, boolean existsAudio, boolean existsVideo, String sipMessage);
    void onInviteRinging(long sessionId, String statusText, int statusCode, String sipMessage);
    void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo, String sipMessage);
    void onInviteFailure(long sessionId, String reason, int code, String sipMessage);
    void onInviteUpdated(long sessionId, String audioCodecs, String videoCodecs, String screenCodecs, boolean existsAudio, boolean existsVideo, boolean existsScreen, String sipMessage);
    void onInviteConnected(long sessionId);
    void onInviteBeginingForward(String forwardTo);
    void onInviteClosed(long sessionId, String sipMessage);
    void onDialogStateUpdated(String dialogState, String callId, String localTag, String remoteTag);
    void onRemoteHold(long sessionId);
    void onRemoteUnHold(long sessionId, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo);
    void onReceivedRefer(long sessionId, long referId, String to, String referFrom, String referSipMessage);
    void onReferAccepted(long sessionId);
    void onReferRejected(long sessionId, String reason, int code);
    void onTransferTrying(long sessionId);
    void onTransferRinging(long sessionId);
    void onACTVTransferSuccess(long sessionId);
    void onACTVTransferFailure(long sessionId, String reason, int code);
    void onReceivedSignaling(long sessionId, String signaling);
    void onSendingSignaling(long sessionId, String signaling);
    void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount);
    void onWaitingFaxMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount);
    void onRecvDtmfTone(long sessionId, int tone);
    void onRecvOptions(String optionsMessage);
    void onRecvInfo(String infoMessage);
    void onRecvNotifyOfSubscription(long sessionId, String notifyMessage, byte[] messageData, int messageDataLength);
    void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject);
    void onPresenceOnline(String fromDisplayName, String from, String stateText);
    void onPresenceOffline(String fromDisplayName, String from);
    void onRecvMessage(long sessionId, String mimeType, String subMimeType, byte[] messageData, int messageDataLength);
    void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to, String mimeType, String subMimeType, byte[] messageData, int messageDataLengthsipMessage, String sipMessage);
    void onSendMessageSuccess(long sessionId, long messageId, String sipMessage);
    void onSendMessageFailure(long sessionId, long messageId, String reason, int code, String sipMessage);
    void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String sipMessage);
    void onSendOutOfDialogMessageFailure(long sessionId, String fromDisplayName, String from, String toDisplayName, String to, String reason, int code, String sipMessage);
    void onSubscriptionFailure(long subscribeId, int statusCode);
    void onSubscriptionTerminated(long subscribeId);
    void onPlayAudioFileFinished(long sessionId, String fileName);
    void onPlayVideoFileFinished(long sessionId);
    void onAudioDeviceChanged(PortSipEnumDefine.AudioDevice audioDevice, Set<PortSipEnumDefine.AudioDevice> devices);
    void onRTPPacketCallback(long sessionId, int mediaType, int payloadType, byte[] data, int dataLength);
    void onAudioRawCallback(long sessionId, int callbackType, byte[] data, int dataLength, int samplingFreqHz);
    void onVideoRawCallback(long sessionId, int enum_videoCallbackMode, int width, int height, byte[] data, int dataLength);
}
