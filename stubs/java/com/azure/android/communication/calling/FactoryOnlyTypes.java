/*
 * Stand-in for the calling SDK's types that only ProjectedObjectFactory names (the SDK is not
 * served here): handle wrappers with their constructors and nothing more.
 */
package com.azure.android.communication.calling;

/**
 * CallAgent and CallClient are public classes with their own methods in the calling SDK; in this
 * stub they and every other class in this file are package-private and only hand their handle to
 * NativeObject.
 */
final class AcceptCallOptions extends NativeObject {
    AcceptCallOptions(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}

final class CallAgent extends NativeObject {
    CallAgent(long nativeHandle, boolean released, boolean restoreEvents) {
        super(nativeHandle, released);
    }
}

final class CallClient extends NativeObject {
    CallClient(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}

final class CallClientOptions extends NativeObject {
    CallClientOptions(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}

final class CallsUpdatedEvent extends NativeObject {
    CallsUpdatedEvent(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}

final class CreateViewOptions extends NativeObject {
    CreateViewOptions(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}

/**
 * DeviceManager has no camera list or listeners here, unlike the SDK's, which lists cameras and
 * reports their changes.
 */
final class DeviceManager extends NativeObject {
    DeviceManager(long nativeHandle, boolean released, boolean restoreEvents) {
        super(nativeHandle, released);
    }
}

final class DiagnosticOptions extends NativeObject {
    DiagnosticOptions(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}

final class GroupCallLocator extends NativeObject {
    GroupCallLocator(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}

final class HardwareBasedVideoFrame extends NativeObject {
    HardwareBasedVideoFrame(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}

final class IncomingCall extends NativeObject {
    IncomingCall(long nativeHandle, boolean released, boolean restoreEvents) {
        super(nativeHandle, released);
    }
}

final class InitializationOptions extends NativeObject {
    InitializationOptions(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}

final class InternalTokenProvider extends NativeObject {
    InternalTokenProvider(long nativeHandle, boolean released, boolean restoreEvents) {
        super(nativeHandle, released);
    }
}

final class JoinCallOptions extends NativeObject {
    JoinCallOptions(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}

final class OutboundVirtualVideoDevice extends NativeObject {
    OutboundVirtualVideoDevice(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}

final class OutboundVirtualVideoDeviceOptions extends NativeObject {
    OutboundVirtualVideoDeviceOptions(long nativeHandle, boolean released, boolean restoreEvents) {
        super(nativeHandle, released);
    }
}

final class PushNotificationInfo extends NativeObject {
    PushNotificationInfo(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}

final class VideoDeviceInfo extends NativeObject {
    VideoDeviceInfo(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}

final class VideoDevicesUpdatedEvent extends NativeObject {
    VideoDevicesUpdatedEvent(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}

final class VirtualDeviceFlowControlArgs extends NativeObject {
    VirtualDeviceFlowControlArgs(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}

final class VirtualDeviceIdentification extends NativeObject {
    VirtualDeviceIdentification(long nativeHandle, boolean released) {
        super(nativeHandle, released);
    }
}
