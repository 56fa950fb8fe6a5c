/*
 * Bridges a native P2P message library to the app: native code calls the static onNetStatus and
 * onMsgRecved, which keep per-channel connection flags, forward received media to the shared
 * StreamPlayer and, on disconnect or player failure, free the channel on a helper thread. All
 * state is static, so every instance shares one player, one set of flags and one pending release
 * thread. The constructor should run before callbacks arrive, since it installs the player and the
 * start time used for the first-frame latency log.
 */
package epic.life.via_intercom;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

public class P2PMsg {
    private static final int P2P_MAX_CNT = 5;

    /**
     * Indexed by the cookie passed to onNetStatus; only cookies from 0 to P2P_MAX_CNT - 1 are
     * recorded.
     */
    private static boolean[] bConnectArray = new boolean[P2P_MAX_CNT]; // P2P Channel isConnected flag
    private static int netStatus;

    public int getNetStatus() {
        return netStatus;
    }

    private static boolean isConnected = false;
    public boolean getIsConnected() {
        return isConnected;
    }

    static int p2pMaxCnt = P2P_MAX_CNT;
    static StreamPlayer mStreamPlayer = null;

    /**
     * Replaces the static player for all instances, so the most recently constructed P2PMsg
     * decides where media goes.
     */
    public P2PMsg(StreamPlayer player) {
        mStreamPlayer = player;
        mLiveStart = System.currentTimeMillis( );
    }

    public native int p2pMsgChannelCreate(String p2p);

    public native int p2pMsgChannelRun();

    public native int p2pMsgChannelFreeAll();

    public native int p2pMsgChannelSend(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, byte[] data, int length);

    /**
     * Static so the release thread can call it without an instance.
     */
    public static native int p2pMsgChannelFreeByIndex(int index);
    public native int p2pMsgChannelSendVideo(byte[] data, int length, long pts, int flag);
    public native int p2pMsgChannelSendAudio(byte[] data, int length, long pts);

    static {
        System.loadLibrary("p2pmsg");
    }

    public boolean isHaveConnectP2p() {
        for(int i = 0; i < p2pMaxCnt; i++) {
            if (bConnectArray[i])
                return true;
        }
        return false;
    }

    private static DisconnectThread disconnectThread = null;
    static long mLiveStart = 0;
    //监听回调
    public static void onNetStatus(int netStatus, int arg, int cookie) {
        Log.d("P2PMsg", "onNetStatus: status="+netStatus+", extra="+arg+", cookie="+cookie);

        // Status 3 with a valid cookie is handled as a disconnect: the app is notified before the
        // stopping decoder reports, playback stops, and the channel is freed unless a release is
        // already pending. Afterwards the channel's flag becomes true for status 2 and false for
        // any other status.
        if (netStatus == 3 && cookie >= 0 && cookie < p2pMaxCnt) {
            ViaIntercomPlugin.sendMessage("p2p_disconnected");
            if (mStreamPlayer != null)
                mStreamPlayer.stop();
            if (disconnectThread == null) {
                disconnectThread = new DisconnectThread();
                disconnectThread.index = cookie;
                new Thread(disconnectThread).start();
            }
        }

        // P2P Channel isConnected flag
        if (cookie >= 0 && cookie < p2pMaxCnt)
            bConnectArray[cookie] = (netStatus == 2);
    }

    private static long ptsLast = 0;

    public static void onMsgRecved(int type, byte[] data, long PTS, int cookie) {
        if (type == 1) {
            // Type-1 logging is throttled by integer division: with ptsLast 5,000,000, a PTS of
            // 14,999,999 gives 0 and stays silent, while 15,000,000 gives 1, logs and becomes the
            // new ptsLast.
            if ((PTS - ptsLast)/10000000 >= 1) {
                if (ptsLast == 0) {
                    Log.w("P2PMsg", "# P2P ----> First frame arrival take(ms): "+(System.currentTimeMillis( )-mLiveStart));
                }
                ptsLast = PTS;
                Log.d("P2PMsg","onMsgRecved, type=" + type +
                        ", pts=" + PTS +
                        ", cookie=" + cookie +
                        ", len=" + data.length);
            }
        }

        if (mStreamPlayer != null && data.length > 0) {
            // Only type 2 counts as audio; every other type is handed to the player as video.
            boolean isAudio = (type == 2);
            int errno = mStreamPlayer.onRecvData(data, data.length, isAudio, PTS);
            // a non-zero result means the player has stopped, so the channel is released
            if (errno != 0) {
                // The null check keeps at most one release thread pending; DisconnectThread resets it once
                // the channel is freed.
                if (disconnectThread == null) {
                    Log.w("P2PMsg", "# StreamPlayer stoped, need disconnect P2P ...");
                    disconnectThread = new DisconnectThread();
                    disconnectThread.index = cookie;
                    new Thread(disconnectThread).start();
                }
            }
        } else {
            Log.e("P2PMsg", "# NO StreamPlayer!");
        }
    }

    public static void writeFile(String filePath, byte[] byteArray, boolean append) {
        try {
            // The path is URL-decoded first, then missing parent directories and the file are
            // created; IO failures are only printed.
            filePath = URLDecoder.decode(filePath, "utf-8");
            File f = new File(filePath);
            File dir = f.getParentFile();
            if(!dir.exists()){
                dir.mkdirs();
            }
            if(!f.exists()){
                f.createNewFile();
            }
            try (FileOutputStream out = new FileOutputStream(filePath, append)) {
                out.write(byteArray);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits 100 ms, frees the channel at index and clears disconnectThread so a later disconnect
     * can start a new release. It is run by wrapping it in another Thread rather than started
     * directly.
     */
    public static class DisconnectThread extends Thread {
        int index = -1;

        @Override
        public void run() {
            try {
                sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            p2pMsgChannelFreeByIndex(index);
            disconnectThread = null;
        }
    }
}
