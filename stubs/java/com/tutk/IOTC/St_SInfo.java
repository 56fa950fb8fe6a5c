/*
 * Stand-in for the com.tutk.IOTC SDK's session information (the SDK is not served here), filled by
 * IOTCAPIs.IOTC_Session_Check.
 */
package com.tutk.IOTC;

public class St_SInfo {
    /** 0 P2P, 1 relay, 2 LAN. */
    public int Mode;
}
