/*
 * Stand-in for the com.tutk.IOTC SDK's tunnel session information (the SDK is not served here),
 * handed to IP2PTunnelCallback.onTunnelSessionInfoChanged when a session opens.
 */
package com.tutk.IOTC;

public class sP2PTunnelSessionInfo {
    private final int sid;
    private final String remoteIP;
    private final int natType;

    sP2PTunnelSessionInfo(int sid, String remoteIP, int natType) {
        this.sid = sid;
        this.remoteIP = remoteIP;
        this.natType = natType;
    }

    public int getSID() {
        return sid;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public int getNatType() {
        return natType;
    }

    @Override
    public String toString() {
        return "sP2PTunnelSessionInfo[SID=" + sid + ", IP=" + remoteIP + ", NAT=" + natType + "]";
    }
}
