/*
 * Stand-in for the tw.gigatech SDK's SIP/RTP relay client (not served here; no SIP or
 * RTP is relayed). It keeps the tunnel and command state the tunnel client tells it and answers
 * status from that state. Commands for the device go over the com.tutk.IOTC session's command channel
 * once the device has announced its protocol; what the device sends back on that channel is the
 * device status. Stopping the UDP command port sends "stopUDPCmdPort" to the client's control
 * port on this machine.
 */
package tw.gigatech.libpdvp2prtpclient;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import tw.gigatech.sdk.Logger;

public class pdvp2prtpclient {
    private static final String TAG = "pdvp2prtpclient";
    /** The TUTK channel that carries commands and status. */
    private static final int COMMAND_CHANNEL = 1;
    /** The tunnel client's UDP control port on this machine. */
    private static final int CONTROL_PORT = 19032;

    private String phoneId;
    private int protocolVersion = -1;
    private int sid = -1;
    private boolean tutkCmdTunnel, sipCmdTunnel, sipAvTunnel, tutkDisconnected, stopped;
    private int sipCmdTm;
    private String deviceStatus = "";

    public pdvp2prtpclient(String srcIp, int srcPort, String destIp, int destPort) {
        Logger.i(TAG, "relay " + srcIp + ":" + srcPort + " <-> " + destIp + ":" + destPort);
    }

    public synchronized void setPhoneID(String phoneId) {
        this.phoneId = phoneId;
    }

    public synchronized void set_protocol_ver(int version, int sid) {
        this.protocolVersion = version;
        this.sid = sid;
    }

    public synchronized void addtutkcmdtunnel() {
        tutkCmdTunnel = true;
    }

    public synchronized void addsipcmdtunnel() {
        sipCmdTunnel = true;
    }

    public synchronized void delsipcmdtunnel() {
        sipCmdTunnel = false;
        sipAvTunnel = false;
    }

    public synchronized void addsipavtunnel() {
        sipAvTunnel = true;
    }

    public synchronized void setSipcmdtm(int value) {
        sipCmdTm = value;
    }

    /** Sends a command to the device; dropped until the device has announced its protocol. */
    public void sendpdv4100cmd(String command) {
        int target;
        synchronized (this) {
            target = stopped || tutkDisconnected || protocolVersion < 0 ? -1 : sid;
        }
        if (target < 0) {
            Logger.e(TAG, "sendpdv4100cmd: no device session, dropped " + command);
            return;
        }
        byte[] bytes = command.getBytes();
        int sent = IOTCAPIs.IOTC_Session_Write_Reliable(target, bytes, bytes.length, COMMAND_CHANNEL, 2000);
        Logger.d(TAG, "sendpdv4100cmd(" + command + ")=" + sent);
    }

    /** Takes a packet the device sent on the command channel as its status. */
    public synchronized void parser_IOTC_data(byte[] data, int length) {
        deviceStatus = new String(data, 0, length);
    }

    public synchronized String getPDV410XStatus() {
        return deviceStatus;
    }

    /** 1 while the device's session is open and not disconnected, else 0. */
    public int checktutkalive() {
        int target;
        synchronized (this) {
            target = stopped || tutkDisconnected ? -1 : sid;
        }
        return target >= 0 && IOTCAPIs.IOTC_Session_Check(target, new St_SInfo()) >= 0 ? 1 : 0;
    }

    /** 1 while the SIP command and A/V tunnels are up for a call, else 0; one relay serves one phone. */
    public synchronized int getSipInviteStatus(int index) {
        return sipCmdTunnel && sipCmdTm == 1 && sipAvTunnel ? 1 : 0;
    }

    public synchronized void sendtutkdisconnect() {
        tutkDisconnected = true;
    }

    public void sendstopUDPCmdPortp() {
        byte[] command = "stopUDPCmdPort".getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(command, command.length, InetAddress.getLoopbackAddress(), CONTROL_PORT));
        } catch (Exception e) {
            Logger.e(TAG, "sendstopUDPCmdPortp: " + e);
        }
    }

    public synchronized void stop() {
        stopped = true;
        tutkCmdTunnel = false;
        sipCmdTunnel = false;
        sipAvTunnel = false;
    }
}
