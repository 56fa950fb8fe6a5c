/*
 * Stand-in for the com.portsip SDK's enum holder (the SDK is not served here). The app names
 * only the audio device type, in onAudioDeviceChanged, and no device of it.
 */
package com.portsip;

public class PortSipEnumDefine {
    public enum AudioDevice {
    }
}
