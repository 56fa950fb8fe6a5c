/*
 * Builds a new Java wrapper around a native handle, choosing the wrapper class from the ModelClass
 * tag with one switch case per type. Each case passes the handle and the released flag straight to
 * that class's constructor. The constructor then does the reference bookkeeping and cache
 * registration, as RemoteParticipant shows. Types that raise events get a third argument of true.
 * That argument makes their constructor replay listeners saved in
 * ProjectedObjectEventHandlerCache, so a wrapper rebuilt for a handle gets the listeners stored
 * for it.
 */
package com.azure.android.communication.calling;

abstract class ProjectedObjectFactory {
	/**
	 * released tells the wrapper whether the caller already hands over a native reference. In
	 * RemoteParticipant, false makes the constructor add its own reference, while true adopts the
	 * existing one; finalize gives back the reference in both cases.
	 */
	static Object create(long nativeHandle, ModelClass projectedClass, boolean released) {
		// Stays null for any ModelClass value with no case below, and that null is what the caller
		// receives.
		Object projectedObject = null;
		switch (projectedClass) {
		case AcceptCallOptions: {
			projectedObject = new AcceptCallOptions(nativeHandle, released);
			break;
		}
		case AddPhoneNumberOptions: {
			projectedObject = new AddPhoneNumberOptions(nativeHandle, released);
			break;
		}
		case AudioOptions: {
			projectedObject = new AudioOptions(nativeHandle, released);
			break;
		}
		case CallAgent: {
			// The trailing true is passed for CallAgent, Call, DeviceManager, IncomingCall,
			// InternalTokenProvider, OutboundVirtualVideoDeviceOptions, RecordingCallFeature,
			// RemoteParticipant, RemoteVideoStream and TranscriptionCallFeature. In
			// RecordingCallFeature and RemoteParticipant it makes the constructor call
			// restoreEventHandlers.
			projectedObject = new CallAgent(nativeHandle, released, true);
			break;
		}
		case CallAgentOptions: {
			projectedObject = new CallAgentOptions(nativeHandle, released);
			break;
		}
		case CallClient: {
			projectedObject = new CallClient(nativeHandle, released);
			break;
		}
		case CallClientOptions: {
			projectedObject = new CallClientOptions(nativeHandle, released);
			break;
		}
		case CallEndReason: {
			projectedObject = new CallEndReason(nativeHandle, released);
			break;
		}
		case Call: {
			projectedObject = new Call(nativeHandle, released, true);
			break;
		}
		case CallInfo: {
			projectedObject = new CallInfo(nativeHandle, released);
			break;
		}
		case CallerInfo: {
			projectedObject = new CallerInfo(nativeHandle, released);
			break;
		}
		case CallsUpdatedEvent: {
			projectedObject = new CallsUpdatedEvent(nativeHandle, released);
			break;
		}
		case CreateViewOptions: {
			projectedObject = new CreateViewOptions(nativeHandle, released);
			break;
		}
		case DeviceManager: {
			projectedObject = new DeviceManager(nativeHandle, released, true);
			break;
		}
		case DiagnosticOptions: {
			projectedObject = new DiagnosticOptions(nativeHandle, released);
			break;
		}
		case FrameConfirmation: {
			projectedObject = new FrameConfirmation(nativeHandle, released);
			break;
		}
		case GroupCallLocator: {
			projectedObject = new GroupCallLocator(nativeHandle, released);
			break;
		}
		case HangUpOptions: {
			projectedObject = new HangUpOptions(nativeHandle, released);
			break;
		}
		case HardwareBasedVideoFrame: {
			projectedObject = new HardwareBasedVideoFrame(nativeHandle, released);
			break;
		}
		case IncomingCall: {
			projectedObject = new IncomingCall(nativeHandle, released, true);
			break;
		}
		case InitializationOptions: {
			projectedObject = new InitializationOptions(nativeHandle, released);
			break;
		}
		case InternalTokenProvider: {
			projectedObject = new InternalTokenProvider(nativeHandle, released, true);
			break;
		}
		case JoinCallOptions: {
			projectedObject = new JoinCallOptions(nativeHandle, released);
			break;
		}
		case LocalVideoStream: {
			projectedObject = new LocalVideoStream(nativeHandle, released);
			break;
		}
		case LocalVideoStreamsUpdatedEvent: {
			projectedObject = new LocalVideoStreamsUpdatedEvent(nativeHandle, released);
			break;
		}
		case OutboundVirtualVideoDevice: {
			projectedObject = new OutboundVirtualVideoDevice(nativeHandle, released);
			break;
		}
		case OutboundVirtualVideoDeviceOptions: {
			projectedObject = new OutboundVirtualVideoDeviceOptions(nativeHandle, released, true);
			break;
		}
		case ParticipantsUpdatedEvent: {
			projectedObject = new ParticipantsUpdatedEvent(nativeHandle, released);
			break;
		}
		case PropertyChangedEvent: {
			projectedObject = new PropertyChangedEvent(nativeHandle, released);
			break;
		}
		case PushNotificationInfo: {
			projectedObject = new PushNotificationInfo(nativeHandle, released);
			break;
		}
		case RecordingCallFeature: {
			projectedObject = new RecordingCallFeature(nativeHandle, released, true);
			break;
		}
		case RemoteParticipant: {
			// Example: a RemoteParticipant built here with released false first adds a native
			// reference and puts itself in ProjectedObjectCache. It then re-adds every cached
			// StateChanged, IsMutedChanged, IsSpeakingChanged, DisplayNameChanged and
			// VideoStreamsUpdated listener.
			projectedObject = new RemoteParticipant(nativeHandle, released, true);
			break;
		}
		case RemoteVideoStream: {
			projectedObject = new RemoteVideoStream(nativeHandle, released, true);
			break;
		}
		case RemoteVideoStreamsEvent: {
			projectedObject = new RemoteVideoStreamsEvent(nativeHandle, released);
			break;
		}
		case SoftwareBasedVideoFrame: {
			projectedObject = new SoftwareBasedVideoFrame(nativeHandle, released);
			break;
		}
		case StartCallOptions: {
			projectedObject = new StartCallOptions(nativeHandle, released);
			break;
		}
		case TeamsMeetingCoordinatesLocator: {
			projectedObject = new TeamsMeetingCoordinatesLocator(nativeHandle, released);
			break;
		}
		case TeamsMeetingLinkLocator: {
			projectedObject = new TeamsMeetingLinkLocator(nativeHandle, released);
			break;
		}
		case TranscriptionCallFeature: {
			projectedObject = new TranscriptionCallFeature(nativeHandle, released, true);
			break;
		}
		case VideoDeviceInfo: {
			projectedObject = new VideoDeviceInfo(nativeHandle, released);
			break;
		}
		case VideoDevicesUpdatedEvent: {
			projectedObject = new VideoDevicesUpdatedEvent(nativeHandle, released);
			break;
		}
		case VideoFormat: {
			projectedObject = new VideoFormat(nativeHandle, released);
			break;
		}
		case VideoOptions: {
			projectedObject = new VideoOptions(nativeHandle, released);
			break;
		}
		case VirtualDeviceFlowControlArgs: {
			projectedObject = new VirtualDeviceFlowControlArgs(nativeHandle, released);
			break;
		}
		case VirtualDeviceIdentification: {
			projectedObject = new VirtualDeviceIdentification(nativeHandle, released);
			break;
		}
		}
		// Returns a newly constructed object every time; this method does no lookup of its own for
		// an existing wrapper with the same handle.
		return projectedObject;
	}
}
