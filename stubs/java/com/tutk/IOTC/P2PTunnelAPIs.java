/*
 * Stand-in for the com.tutk.IOTC SDK's tunnel agent (the SDK is not served here; no P2P network is
 * reached). The agent is one per process, as the SDK's tunnel module is: whichever instance
 * initialises it, a second initialise returns -30007 until it is deinitialised. Once initialised,
 * it opens a session to any device UID it is asked to connect to, tells the callback about it, and
 * keeps the port mappings made on each session in memory (no port is opened). Deinitialising ends
 * its sessions and mappings. Failures are negative.
 */
package com.tutk.IOTC;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class P2PTunnelAPIs {
    static final int TUNNEL_ER_NOT_INITIALIZED = -4;
    static final int TUNNEL_ER_ALREADY_INITIALIZED = -30007;
    static final int TUNNEL_ER_INVALID_ARG = -5;
    static final int TUNNEL_ER_PORT_IN_USE = -6;
    /** Reported to onTunnelStatusChanged when the device ends a session. */
    static final int TUNNEL_ER_REMOTE_CLOSED = -7;

    public interface IP2PTunnelCallback {
        void onTunnelStatusChanged(int errorCode, int sid);

        int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sessionInfo);
    }

    private final IP2PTunnelCallback callback;
    private static volatile boolean initialized;
    /** Mapping index to {sid, local port, remote port}. */
    private final Map<Integer, int[]> mappings = new HashMap<>();
    private int nextMapping = 0;

    public P2PTunnelAPIs(IP2PTunnelCallback callback) {
        this.callback = callback;
    }

    public int P2PTunnelAgentInitialize(int maxConnections) {
        synchronized (P2PTunnelAPIs.class) {
            if (initialized) {
                return TUNNEL_ER_ALREADY_INITIALIZED;
            }
            initialized = true;
            return 0;
        }
    }

    public synchronized int P2PTunnelAgentDeInitialize() {
        synchronized (P2PTunnelAPIs.class) {
            if (!initialized) {
                return TUNNEL_ER_NOT_INITIALIZED;
            }
            IOTCAPIs.closeAll(this);
            mappings.clear();
            initialized = false;
            return 0;
        }
    }

    /** Opens a session to the device and returns its id; err[0] gets the error code. */
    public int P2PTunnelAgent_Connect(String uid, byte[] auth, int authLength, int[] err) {
        int sid;
        synchronized (this) {
            if (!initialized) {
                sid = TUNNEL_ER_NOT_INITIALIZED;
            } else if (uid == null || uid.isEmpty() || auth == null || authLength > auth.length) {
                sid = TUNNEL_ER_INVALID_ARG;
            } else {
                sid = IOTCAPIs.open(this, uid, Arrays.copyOf(auth, authLength));
            }
        }
        err[0] = Math.min(sid, 0);
        if (sid >= 0) {
            callback.onTunnelSessionInfoChanged(new sP2PTunnelSessionInfo(sid, "127.0.0.1", 0));
        }
        return sid;
    }

    /** Stops a connect still under way to the UID; connects here finish at once, so none is. */
    public void P2PTunnelAgent_Connect_Stop(String uid) {
    }

    public int P2PTunnelAgent_Abort(int sid) {
        return P2PTunnelAgent_Disconnect(sid);
    }

    public synchronized int P2PTunnelAgent_Disconnect(int sid) {
        if (!initialized) {
            return TUNNEL_ER_NOT_INITIALIZED;
        }
        IOTCAPIs.Session session = IOTCAPIs.get(sid);
        if (session == null || session.owner != this) {
            return IOTCAPIs.IOTC_ER_INVALID_SID;
        }
        IOTCAPIs.close(sid);
        mappings.values().removeIf(mapping -> mapping[0] == sid);
        return 0;
    }

    /** Maps a local port to a remote port of the device on the session; returns the mapping's index. */
    public synchronized int P2PTunnelAgent_PortMapping(int sid, int localPort, int remotePort) {
        if (!initialized) {
            return TUNNEL_ER_NOT_INITIALIZED;
        }
        if (IOTCAPIs.get(sid) == null) {
            return IOTCAPIs.IOTC_ER_INVALID_SID;
        }
        for (int[] mapping : mappings.values()) {
            if (mapping[1] == localPort) {
                return TUNNEL_ER_PORT_IN_USE;
            }
        }
        int index = nextMapping++;
        mappings.put(index, new int[] {sid, localPort, remotePort});
        return index;
    }

    public synchronized void P2PTunnelAgent_StopPortMapping(int index) {
        mappings.remove(index);
    }

    public synchronized int P2PTunnel_SetBufSize(int sid, int size) {
        if (IOTCAPIs.get(sid) == null) {
            return IOTCAPIs.IOTC_ER_INVALID_SID;
        }
        return size > 0 ? 0 : TUNNEL_ER_INVALID_ARG;
    }

    synchronized int mappedRemotePort(int sid, int localPort) {
        for (int[] mapping : mappings.values()) {
            if (mapping[0] == sid && mapping[1] == localPort) {
                return mapping[2];
            }
        }
        return -1;
    }

    void onSessionClosed(int sid) {
        synchronized (this) {
            mappings.values().removeIf(mapping -> mapping[0] == sid);
        }
        callback.onTunnelStatusChanged(TUNNEL_ER_REMOTE_CLOSED, sid);
    }
}
