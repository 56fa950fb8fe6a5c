/*
 * Stand-in for the com.portsip SDK's engine (a SIP engine, not rebuilt; the SDK is not served
 * here). It keeps the listener and the call sessions it is given, with the calls the app makes;
 * like the SDK, a call returns 0 on success and a negative value on failure. The far end (the
 * door phone) is the host's part: it delivers an INVITE or a remote close through
 * receiveInvite and closeByRemote, which raise the events on the registered listener.
 */
package com.portsip;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class PortSipSdk {
    public static final int ERROR_INVALID_SESSION = -1;

    /** A call session's state; mute flags and video window as the app last set them. */
    public static class Session {
        public final long id;
        public boolean answered;
        public boolean muteIncomingAudio, muteOutgoingAudio, muteIncomingVideo, muteOutgoingVideo;
        public PortSIPVideoRenderer remoteVideoWindow;

        Session(long id) {
            this.id = id;
        }
    }

    private final Map<Long, Session> sessions = new LinkedHashMap<>();
    private long lastSessionId = 0;
    private OnPortSIPEvent listener;
    public String localIP;
    public int localSIPPort;

    public synchronized void setOnPortSIPEvent(OnPortSIPEvent listener) {
        this.listener = listener;
    }

    /** Readies the engine for a context; the stand-in needs nothing from it. */
    public void CreateCallManager(Context context) {
    }

    /**
     * Sets the engine up to take calls on the local address; the address and port it keeps are
     * where the door phone's SIP reaches it.
     */
    public synchronized int initialize(int transport, String localIP, int localSIPPort, int logLevel,
                                       String logFilePath, int maxCallLines, String sipAgent,
                                       int audioDeviceLayer, int videoDeviceLayer,
                                       String tlsCertificatesRootPath, String tlsCipherList,
                                       boolean verifyTLSCertificate, String dnsServers) {
        if (localIP == null || localSIPPort <= 0 || maxCallLines <= 0) {
            return ERROR_INVALID_SESSION;
        }
        this.localIP = localIP;
        this.localSIPPort = localSIPPort;
        return 0;
    }

    /** Answers an incoming call; once it is up, the listener hears onInviteConnected. */
    public int answerCall(long sessionId, boolean videoCall) {
        OnPortSIPEvent target;
        synchronized (this) {
            Session session = sessions.get(sessionId);
            if (session == null || session.answered) {
                return ERROR_INVALID_SESSION;
            }
            session.answered = true;
            target = listener;
        }
        if (target != null) {
            target.onInviteConnected(sessionId);
        }
        return 0;
    }

    public synchronized int rejectCall(long sessionId, int code) {
        Session session = sessions.get(sessionId);
        if (session == null || session.answered) {
            return ERROR_INVALID_SESSION;
        }
        sessions.remove(sessionId);
        return 0;
    }

    public synchronized int hangUp(long sessionId) {
        return sessions.remove(sessionId) == null ? ERROR_INVALID_SESSION : 0;
    }

    public synchronized int muteSession(long sessionId, boolean muteIncomingAudio, boolean muteOutgoingAudio,
                                        boolean muteIncomingVideo, boolean muteOutgoingVideo) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return ERROR_INVALID_SESSION;
        }
        session.muteIncomingAudio = muteIncomingAudio;
        session.muteOutgoingAudio = muteOutgoingAudio;
        session.muteIncomingVideo = muteIncomingVideo;
        session.muteOutgoingVideo = muteOutgoingVideo;
        return 0;
    }

    public synchronized int setRemoteVideoWindow(long sessionId, PortSIPVideoRenderer renderer) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return ERROR_INVALID_SESSION;
        }
        session.remoteVideoWindow = renderer;
        return 0;
    }

    /** Ends every call the engine holds and forgets its set-up. */
    public synchronized void DeleteCallManager() {
        sessions.clear();
        localIP = null;
        localSIPPort = 0;
    }

    /** The session with this id, or null once it has ended. */
    public synchronized Session getSession(long sessionId) {
        return sessions.get(sessionId);
    }

    /** Host side: the door phone calls. Opens a session and tells the listener; returns its id. */
    public long receiveInvite(String callerDisplayName, String caller, String callee, boolean existsVideo) {
        OnPortSIPEvent target;
        long sessionId;
        synchronized (this) {
            sessionId = ++lastSessionId;
            sessions.put(sessionId, new Session(sessionId));
            target = listener;
        }
        String sipMessage = "INVITE sip:" + callee + " SIP/2.0\r\nFrom: \"" + callerDisplayName + "\" <sip:" + caller
                + ">\r\nTo: <sip:" + callee + ">\r\n\r\n";
        if (target != null) {
            target.onInviteIncoming(sessionId, callerDisplayName, caller, "", callee, "PCMU",
                    existsVideo ? "H264" : "", true, existsVideo, sipMessage);
        }
        return sessionId;
    }

    /** Host side: the door phone hangs up. Ends the session and tells the listener. */
    public void closeByRemote(long sessionId) {
        OnPortSIPEvent target;
        synchronized (this) {
            if (sessions.remove(sessionId) == null) {
                return;
            }
            target = listener;
        }
        if (target != null) {
            target.onInviteClosed(sessionId, "BYE");
        }
    }
}
