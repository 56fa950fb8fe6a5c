/*
 * Stand-in for the com.portsip SDK's enum holder (the SDK is not served here): the audio device
 * type that onAudioDeviceChanged names, and the transport and log level the app sets up with.
 */
package com.portsip;

public class PortSipEnumDefine {
    public static final int ENUM_TRANSPORT_UDP = 0;
    public static final int ENUM_LOG_LEVEL_NONE = -1;

    public enum AudioDevice {
    }
}
