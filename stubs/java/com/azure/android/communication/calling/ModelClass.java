/*
 * Stand-in for the calling SDK's type tags (the SDK is not served here): one per wrapper class that
 * ProjectedObjectFactory builds; the in-memory engine also uses them as its objects' kinds.
 */
package com.azure.android.communication.calling;

enum ModelClass {
    AcceptCallOptions, AddPhoneNumberOptions, AudioOptions, CallAgent, CallAgentOptions, CallClient,
    CallClientOptions, CallEndReason, Call, CallInfo, CallerInfo, CallsUpdatedEvent, CreateViewOptions,
    DeviceManager, DiagnosticOptions, FrameConfirmation, GroupCallLocator, HangUpOptions,
    HardwareBasedVideoFrame, IncomingCall, InitializationOptions, InternalTokenProvider, JoinCallOptions,
    LocalVideoStream, LocalVideoStreamsUpdatedEvent, OutboundVirtualVideoDevice,
    OutboundVirtualVideoDeviceOptions, ParticipantsUpdatedEvent, PropertyChangedEvent, PushNotificationInfo,
    RecordingCallFeature, RemoteParticipant, RemoteVideoStream, RemoteVideoStreamsEvent,
    SoftwareBasedVideoFrame, StartCallOptions, TeamsMeetingCoordinatesLocator, TeamsMeetingLinkLocator,
    TranscriptionCallFeature, VideoDeviceInfo, VideoDevicesUpdatedEvent, VideoFormat, VideoOptions,
    VirtualDeviceFlowControlArgs, VirtualDeviceIdentification
}
