/*
 * Stand-in for the com.tutk.IOTC SDK's session API (the SDK is not served here; no P2P network is
 * reached). Sessions live in memory: P2PTunnelAPIs opens them, a channel must be turned on before
 * it carries data, and what the app writes on a channel the device side reads, and the reverse.
 * The device is the host's part: it reads, writes and closes through the device* methods.
 * Failures are negative, as in the SDK.
 */
package com.tutk.IOTC;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class IOTCAPIs {
    static final int IOTC_ER_NoERROR = 0;
    static final int IOTC_ER_INVALID_SID = -1;
    static final int IOTC_ER_TIMEOUT = -2;
    static final int IOTC_ER_CH_NOT_ON = -3;
    /** Sessions reach the device on this machine, so they are LAN sessions. */
    static final int MODE_LAN = 2;

    static class Session {
        final P2PTunnelAPIs owner;
        final String uid;
        final byte[] auth;
        final Set<Integer> channelsOn = new HashSet<>();
        final Map<Integer, BlockingQueue<byte[]>> toApp = new HashMap<>();
        final Map<Integer, BlockingQueue<byte[]>> toDevice = new HashMap<>();

        Session(P2PTunnelAPIs owner, String uid, byte[] auth) {
            this.owner = owner;
            this.uid = uid;
            this.auth = auth;
        }

        synchronized BlockingQueue<byte[]> queue(Map<Integer, BlockingQueue<byte[]>> queues, int channel) {
            return queues.computeIfAbsent(channel, c -> new LinkedBlockingQueue<>());
        }
    }

    private static final Map<Integer, Session> sessions = new HashMap<>();

    /** Opens a session in the lowest free slot and returns its id. */
    static synchronized int open(P2PTunnelAPIs owner, String uid, byte[] auth) {
        int sid = 0;
        while (sessions.containsKey(sid)) {
            sid++;
        }
        sessions.put(sid, new Session(owner, uid, auth));
        return sid;
    }

    static synchronized Session close(int sid) {
        return sessions.remove(sid);
    }

    static synchronized Session get(int sid) {
        return sessions.get(sid);
    }

    static synchronized void closeAll(P2PTunnelAPIs owner) {
        sessions.values().removeIf(session -> session.owner == owner);
    }

    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        if (get(sid) == null) {
            return IOTC_ER_INVALID_SID;
        }
        info.Mode = MODE_LAN;
        return IOTC_ER_NoERROR;
    }

    public static int IOTC_Session_Channel_ON(int sid, int channel) {
        Session session = get(sid);
        if (session == null) {
            return IOTC_ER_INVALID_SID;
        }
        synchronized (session) {
            session.channelsOn.add(channel);
        }
        return IOTC_ER_NoERROR;
    }

    public static int IOTC_Session_Channel_OFF(int sid, int channel) {
        Session session = get(sid);
        if (session == null) {
            return IOTC_ER_INVALID_SID;
        }
        synchronized (session) {
            session.channelsOn.remove(channel);
        }
        return IOTC_ER_NoERROR;
    }

    /** Reads the next packet the device sent on the channel, waiting up to timeoutMs; returns its length. */
    public static int IOTC_Session_Read(int sid, byte[] buf, int maxSize, int timeoutMs, int channel) {
        BlockingQueue<byte[]> queue;
        Session session = get(sid);
        if (session == null) {
            return IOTC_ER_INVALID_SID;
        }
        synchronized (session) {
            if (!session.channelsOn.contains(channel)) {
                return IOTC_ER_CH_NOT_ON;
            }
            queue = session.queue(session.toApp, channel);
        }
        try {
            byte[] packet = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (packet == null) {
                return get(sid) == session ? IOTC_ER_TIMEOUT : IOTC_ER_INVALID_SID;
            }
            int length = Math.min(packet.length, maxSize);
            System.arraycopy(packet, 0, buf, 0, length);
            return length;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return IOTC_ER_TIMEOUT;
        }
    }

    /** Sends a packet to the device on the channel; returns the length sent. */
    public static int IOTC_Session_Write_Reliable(int sid, byte[] buf, int size, int channel, int timeoutMs) {
        Session session = get(sid);
        if (session == null) {
            return IOTC_ER_INVALID_SID;
        }
        synchronized (session) {
            if (!session.channelsOn.contains(channel)) {
                return IOTC_ER_CH_NOT_ON;
            }
            byte[] packet = new byte[size];
            System.arraycopy(buf, 0, packet, 0, size);
            session.queue(session.toDevice, channel).add(packet);
        }
        return size;
    }

    /** Device side: the UID that session sid reached, or null when it is closed. */
    public static String deviceUid(int sid) {
        Session session = get(sid);
        return session == null ? null : session.uid;
    }

    /** Device side: the credentials the app connected with on session sid, or null when it is closed. */
    public static byte[] deviceAuth(int sid) {
        Session session = get(sid);
        return session == null ? null : session.auth.clone();
    }

    /** Device side: sends a packet to the app on the channel. */
    public static int deviceWrite(int sid, int channel, byte[] data) {
        Session session = get(sid);
        if (session == null) {
            return IOTC_ER_INVALID_SID;
        }
        session.queue(session.toApp, channel).add(data.clone());
        return data.length;
    }

    /** Device side: the next packet the app sent on the channel, waiting up to timeoutMs; null if none. */
    public static byte[] deviceRead(int sid, int channel, long timeoutMs) throws InterruptedException {
        Session session = get(sid);
        return session == null ? null : session.queue(session.toDevice, channel).poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Device side: the device port that the app's local port reaches on session sid, or -1 when unmapped. */
    public static int deviceMappedPort(int sid, int localPort) {
        Session session = get(sid);
        return session == null ? -1 : session.owner.mappedRemotePort(sid, localPort);
    }

    /** Device side: the device ends the session; the agent that opened it is told. */
    public static void deviceClose(int sid) {
        Session session = close(sid);
        if (session != null) {
            session.owner.onSessionClosed(sid);
        }
    }
}
