/*
 * Runs an Android service that keeps a peer-to-peer tunnel agent and a pdvp2pclient session alive
 * in the background, and exposes their status through a binder. onCreate promotes the service to
 * the foreground on Android O and later, builds the tunnel API with the service as its callback,
 * and starts a daemon thread. That thread repeatedly initialises the agent, creates the client
 * once, decrypts the login UID and starts the session, then polls the client every five seconds
 * until killed. Shared state lives in static fields (CTUTK_OK, stat, mP2pClient, m_commApis) that
 * the thread, the stop path and the status getters all read.
 */
package com.tutk.proxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.conn.util.InetAddressUtils;

import tw.gigatech.sdk.Logger;
import tw.gigatech.sdk.Parameter;
import tw.gigatech.sdk.RenovaTUTK;
import tw.gigatech.sdk.SdkNotificationReceiver;
import tw.gigatech.sdk.portsip.util.Network;

public class SoleService extends Service implements P2PTunnelAPIs.IP2PTunnelCallback {
    private static final String CBC_CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String CBC_NOPADDING_CIPHER_ALGORITHM = "AES/CBC/NoPadding";
    /**
     * Set true by initTUTK only when the client start does not return -1; cleared at the start of
     * every initTUTK and by stopThread, so it reflects the latest attempt.
     */
    public static boolean CTUTK_OK = false;
    private static final String ECB_CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";
    private static final String ECB_NOPADDING_CIPHER_ALGORITHM = "AES/ECB/NoPadding";
    /**
     * Sixteen characters, so getBytes yields the 16-byte IV that CBC mode requires; paired with
     * KeyAES when decrypting the login UID in initTUTK.
     */
    private static final String IvAES = "1234567898765432";
    private static final String KEY_ALGORITHM = "AES";
    private static final String KeyAES = "KEY_PLACEHOLDER_";
    static final int NOTIFICATION0 = 20000;
    /**
     * Created in onCreate with this service as the tunnel callback and shared with the client and
     * the connection thread through this static field.
     */
    private static P2PTunnelAPIs m_commApis = null;
    /**
     * Created at most once by initTUTK while the thread is running; stopThread nulls it, and
     * onDestroy polls this field until that happens.
     */
    public static pdvp2pclient mP2pClient = null;

    /**
     * Holds the last value returned by the client start call; -1 means the start failed, and it is
     * reset to -1 on each onCreate.
     */
    public static int stat = -1;

    private String Local_IP;
    private String SIP_IP;

    private CTUTK_Connect_Check ctutk_connect_check;
    private Context mContext;
    private boolean isRun = false;
    Network mNetwork;

    /**
     * Both constants are accepted as success by initTUTK, so re-initialising an agent that is
     * already up does not count as a failure.
     */
    final int IOTC_ER_NoERROR = 0;
    final int TUNNEL_ER_ALREADY_INITIALIZED = -30007;

    BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public SoleService() {
        ;
    }

    public void onCreate() {
        super.onCreate();

        // Clears any result left in the static field by an earlier instance of the service before
        // the new thread runs.
        stat = -1;
        mContext = getApplicationContext();
        mNetwork = new Network(mContext);

        // On Android O and later the service must show a notification and call startForeground to
        // keep running in the background; older versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent touchIntent = new Intent(mContext, SdkNotificationReceiver.class);
            PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, 0, touchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String NOTIFICATION_CHANNEL_ID = "com.tutk.proxy.SoleService";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "SoleService", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
                Notification notification = new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(RenovaTUTK.APPNAME_ID)
                    .setContentText(RenovaTUTK.g_KeepAliveMessage)
                    .setAutoCancel(false)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(RenovaTUTK.SMALL_ICON_ID)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), RenovaTUTK.BIG_ICON_ID))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build();
                // A zero NOTIFICATION_KEEPALIVE falls back to the fixed id 20000; any other value
                // is used directly as the notification id.
                if (RenovaTUTK.NOTIFICATION_KEEPALIVE == 0)
                    startForeground(NOTIFICATION0, notification);
                else
                    startForeground(RenovaTUTK.NOTIFICATION_KEEPALIVE,notification);
            }
        }

        // Passing this makes onTunnelStatusChanged and onTunnelSessionInfoChanged below receive
        // the agent's callbacks.
        m_commApis = new P2PTunnelAPIs(this);
        Logger.i("### Comm_P2PTunnel ###", "Community Service Start...");

        SIP_IP = Parameter.g_TutkIP;

        System.out.println("*********************************");
        System.out.println("**** SIP_IP = " + SIP_IP);
        System.out.println("*********************************");

        // Started last, so the thread finds m_commApis, mContext and SIP_IP already set when it
        // first runs initTUTK.
        startThread();
    }

    public void onDestroy() {
        Logger.i("### Comm_P2PTunnel ###", "onDestroy(111) ");
        super.onDestroy();

        Logger.i("### Comm_P2PTunnel ###", "Community Service is Destroy！ ");
        // stopThread only acts while isRun is true; it kills the thread, stops the client,
        // deinitialises the agent and nulls mP2pClient.
        stopThread();
        Logger.i("### Comm_P2PTunnel ###", "onDestroy(222) ");
        Logger.i("### Comm_P2PTunnel ###", "onDestroy(333) ");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            try {
                // The 500 ms pause comes before the foreground notification is removed with
                // stopForeground(true), which passes true to also take it off the screen.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            stopForeground(true);
            stopSelf();
        }

        Logger.e("### Comm_P2PTunnel ###", "onDestroy(555) " + mP2pClient);
        // Blocks onDestroy in 100 ms steps until mP2pClient is null; when stopThread ran its full
        // path it has already cleared the field, so the loop ends at once.
        while (mP2pClient != null) {
            Logger.e("### Comm_P2PTunnel ###", "onDestroy(555) ");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger.i("### Comm_P2PTunnel ###", "onDestroy(444) ");
    }

    /**
     * isRun guards against starting a second connection thread; stopThread resets it so a later
     * call can start a fresh one.
     */
    private void startThread() {
        if (isRun == false) {
            ctutk_connect_check = new CTUTK_Connect_Check();
            // A daemon thread does not keep the process alive on its own.
            ctutk_connect_check.setDaemon(true);

            if (ctutk_connect_check != null) {
                ctutk_connect_check.start();
            }

            android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
            //申明在主线程
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.d("### startThread ###", "Community_TUTK Service Started！");
                    Logger.d("### startThread ###", "Community_TUTK Service Started！");
                    Logger.d("### startThread ###", "Community_TUTK Service Started！");
                }
            });

            isRun = true;
        }
    }

    /**
     * Order matters here: the thread is flagged to stop first, then the client is stopped, then
     * the tunnel connection for pdvp2pclient.DevUID is stopped, and only then is the agent
     * deinitialised.
     */
    private void stopThread() {
        Logger.e("### stopThread ###", "stopThread() isRun = " + isRun);
        Logger.e("### stopThread ###", "stopThread() mP2pClient = " + mP2pClient);
        Logger.e("### stopThread ###", "stopThread() ctutk_connect_check = " + ctutk_connect_check);
        Logger.e("### stopThread ###", "stopThread() m_commApis = " + m_commApis);
        if (isRun == true) {
            CTUTK_OK = false;
            Logger.e("### stopThread ###", "stopThread(1)");
            if (ctutk_connect_check != null) {
                ctutk_connect_check.kill();
            }
            Logger.e("### stopThread ###", "stopThread(2)");
            try {
                // This 1100 ms pause comes after the kill flag is set and before the client is
                // stopped; the connection thread sleeps five seconds per loop, so it may still be
                // sleeping when the client stop runs.
                Thread.sleep(1100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                // Exceptions from stopping the client are only printed, so the agent is still
                // deinitialised below.
                if (mP2pClient != null)
                    mP2pClient.stop();
                Logger.e("### stopThread ###", "stopThread(3)");
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            if (m_commApis != null) {
                m_commApis.P2PTunnelAgent_Connect_Stop(pdvp2pclient.DevUID);
            }
            if (m_commApis != null && m_commApis.P2PTunnelAgentDeInitialize() == 0)
                Logger.e("### stopThread ###", "P2PTunnelAgentDeInitialize Success！");
            else
                Logger.e("### stopThread ###", "P2PTunnelAgentDeInitialize Error！");

            android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
            //申明在主线程
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.e("### stopThread ###", "Community_TUTK Service Stoped！#############################");
                    // Posted to the main looper, so the shared interconn flag is cleared on the UI
                    // thread rather than on whichever thread called stopThread.
                    RenovaTUTK.CommunityCall_interconn = false;
                    Logger.e("### stopThread ###", "Community_TUTK Service Stoped！");
                    Logger.e("### stopThread ###", "Community_TUTK Service Stoped！");
                    Logger.e("### stopThread ###", "Community_TUTK Service Stoped！");


                }
            });

            // Resetting isRun and nulling the client lets startThread run again and releases the
            // loop in onDestroy.
            isRun = false;
            mP2pClient = null;
            Logger.e("### stopThread ###", "stopThread(E) isRun = " + isRun);
            Logger.e("### stopThread ###", "stopThread(E) isRun = " + isRun);
            Logger.e("### stopThread ###", "stopThread(E) isRun = " + isRun);
        }
    }

    /**
     * Returns 0 when there is no client; otherwise it passes through whatever getpdvsipstatus
     * reports for the given id.
     */
    public int Get_PdvSipStatus(int Id) {
        int Stat = 0;

        if (mP2pClient != null) {
            Stat = mP2pClient.getpdvsipstatus(Id);
            Logger.d("Get_PdvSipStatus", "###########################");
        }

        Logger.d("Get_PdvSipStatus", "###########################");
        Logger.d("Get_PdvSipStatus", "Stat = " + Stat);
        Logger.d("Get_PdvSipStatus", "###########################");

        return Stat;
    }

    /**
     * Returns an empty string when there is no client.
     */
    public String Get_Pdv410xStatus() {
        String status = "";

        if (mP2pClient != null) {
            status = mP2pClient.getpdv410xstatus();
        }
        Logger.d("Get_Pdv410xStatus", "###########################");
        Logger.d("Get_Pdv410xStatus", status);
        Logger.d("Get_Pdv410xStatus", "###########################");

        return status;
    }

    public void Send_Pdv4100_Cmd(String cmd) {
        if (mP2pClient != null) {
            mP2pClient.send_pdv410x_cmd(cmd);
        }
    }

    public boolean getTutkStat() {
        return CTUTK_OK;
    }

    /**
     * -2 marks "no client", set apart from whatever get_tutk_alive returns for a live client.
     */
    public int Get_Tutk_Statu() {
        if (mP2pClient != null) {
            return mP2pClient.get_tutk_alive();
        }
        return -2;
    }

    /**
     * Returns the first non-loopback address of the requested family across all interfaces,
     * uppercased, or an empty string when none is found or enumeration throws.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface
                    .getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf
                        .getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                // strip the IPv6 zone suffix
                                int delim = sAddr.indexOf('%');
                                // Example: "fe80::1%wlan0" becomes "FE80::1%WLAN0" after
                                // uppercasing, then "FE80::1" once everything from the '%' onward
                                // is cut.
                                return delim < 0 ? sAddr : sAddr.substring(0,
                                        delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Background loop that owns the connection lifecycle; kill() only sets a volatile flag, so the
     * loop stops at its next check instead of being interrupted mid-call.
     */
    private class CTUTK_Connect_Check extends Thread {
        private volatile boolean bKeepRunning = true;

        CTUTK_Connect_Check() {
        }

        public void run() {

            while (true) {
                // Every pass re-runs the full initialisation, including deinitialising the agent,
                // so each retry starts from a fresh agent state.
                initTUTK();

                // All three login values must be non-empty; otherwise the service stops itself
                // through the else branch and this loop ends.
                if (RenovaTUTK.CommunityCall_LoginUID.length() != 0 && RenovaTUTK.CommunityCall_UserName.length() != 0 && RenovaTUTK.CommunityCall_LoginPassword.length() != 0) {
                    {
                        if (CTUTK_OK == false) {
                            // retry the initialisation until it succeeds or the thread is killed
                            try {
                                // Five-second back-off between failed attempts; an interrupt
                                // during the wait retries at once without checking the kill flag.
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                continue;
                            }

                            // While still running, a failed start retries from the top; once
                            // killed, control falls through, skips the polling loop and breaks
                            // below.
                            if (bKeepRunning == true) {
                                continue;
                            }
                        }

                        // Reached after a successful start: polls the client status every five
                        // seconds, discarding the result, until kill() clears the flag.
                        while (bKeepRunning) {

                            if (mP2pClient != null) {
                                mP2pClient.getpdv410xstatus();
                            }

                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (bKeepRunning == false) {
                                break;
                            }
                        }

                    }
                } else {
                    // With missing credentials the thread tears the service state down itself
                    // through stopThread, then sets its own flag so the outer loop exits.
                    stopThread();
                    bKeepRunning = false;
                }

                if (bKeepRunning == false) {
                    break;
                }
            }
        }

        /**
         * Any exception below, including the one thrown for a bad init code, is logged and leaves
         * CTUTK_OK false, which makes run() retry after five seconds.
         */
        private void initTUTK() {
            CTUTK_OK = false;
            try {
                if (m_commApis != null) {
                    m_commApis.P2PTunnelAgentDeInitialize();
                }
                // A one-second pause after deinitialising, before the agent is initialised again.
                Thread.sleep(1000);
            } catch (Exception e) {
            }

            try {
                int ret = 0;
                if (m_commApis != null) {
                    ret = m_commApis.P2PTunnelAgentInitialize(4);
                }
                if (ret != IOTC_ER_NoERROR && ret != TUNNEL_ER_ALREADY_INITIALIZED) {
                    throw new Exception("P2PTunnelAgentInitialize Error, error code:" + ret);
                }
                Logger.i("### Comm_P2PTunnel ###", "P2PTunnelAgentInitialize Success！");

                if (mP2pClient == null && bKeepRunning) {
                    Logger.d("### Comm_P2PTunnel ###", "ReegaService.g_ReegaServiceIP = " + Parameter.g_ReegaServiceIP);
                    Logger.d("### Comm_P2PTunnel ###", "SplashActivity.g_TutkIP = " + Parameter.g_TutkIP);
                    mP2pClient = new pdvp2pclient(mContext, m_commApis, Parameter.g_TutkIP, 5062, "127.0.0.1", 8060);
                }

	            Logger.e("### Comm_P2PTunnel ###", "PortGo_PORT = 8060");

                Logger.d("### Comm_P2PTunnel ###", "SplashActivity.CommunityCall_LoginUID = " + RenovaTUTK.CommunityCall_LoginUID);
                Logger.d("### Comm_P2PTunnel ###", "SplashActivity.CommunityCall_UserName = " + RenovaTUTK.CommunityCall_UserName);
                Logger.d("### Comm_P2PTunnel ###", "SplashActivity.CommunityCall_LoginPassword = ****");

                String UID = null;
                try {
                    // Decrypting with NoPadding keeps any padding bytes in the plaintext, so only
                    // the first 20 characters are used; if decryption or the substring fails, the
                    // stored value is used unchanged.
                    UID = SoleService.AES_DECRYPT(RenovaTUTK.CommunityCall_LoginUID, KeyAES, IvAES, "NoPadding");
                    UID = UID.substring(0, 20);
                } catch (Exception e) {
                    e.printStackTrace();
                    UID = RenovaTUTK.CommunityCall_LoginUID;
                }
                Logger.d("### Comm_P2PTunnel ###", "UID = " + UID);
                if (mP2pClient != null) {
                    // The last argument, 524288, is passed straight to the client start call.
                    stat = mP2pClient.start(UID, RenovaTUTK.CommunityCall_UserName, RenovaTUTK.CommunityCall_LoginPassword, 524288);
                }

                // Only -1 counts as failure; any other return, including other negative values,
                // sets CTUTK_OK.
                if (stat != -1) {
                    CTUTK_OK = true;
                }
            } catch (Exception e2) {
                Logger.e("### Comm_P2PTunnel ###", "initTUTK Error：" + e2.getMessage());
            }
        }

        public void kill() {
            this.bKeepRunning = false;
        }

        /**
         * doNotify and doWait use this thread object as the monitor; doWait blocks until another
         * thread calls doNotify on the same instance, and an interrupt simply ends the wait.
         */
        public void doNotify() {
            synchronized (this) {
                notify();
            }
        }

        public void doWait() {
            synchronized (this) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Returned by onBind so bound clients can reach this service instance directly.
     */
    public class MsgBinder extends Binder {
        public MsgBinder() {
        }

        public SoleService getService() {
            return SoleService.this;
        }

        /**
         * Reports only whether a client object exists (0) or not (-1), unlike the service's
         * getTutkStat, which returns the start result flag.
         */
        public int getTutkStat() {
            if (mP2pClient != null)
                return 0;
            else
                return -1;
        }

    }

    @Override
    public void onTunnelStatusChanged(int errorCode, int SID) {
        Logger.i("### Comm_P2PTunnel ###", "TunnelStatusCB: SID[ " + SID + "] ErrorCode[" + errorCode + "]");

        // Any non-zero error code is broadcast as "tunnel_link_fail" under the "community_message"
        // action; a zero code only logs.
        if (errorCode != 0) {
            sendBroadcast(new Intent("community_message").putExtra("community_cmd", "tunnel_link_fail"));
        }
    }

    @Override
    public int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sP2PTunnelSessionInfo) {
        int result = 0;
        Logger.i("### Comm_P2PTunnel ###", "TunnelSessionInfoCB: SID["+sP2PTunnelSessionInfo.getSID()+"] IP["+sP2PTunnelSessionInfo.getRemoteIP()+"] NAT["+sP2PTunnelSessionInfo.getNatType()+"]");
        if (m_commApis != null) {
            // Sets a 512000-byte buffer for each new session; the result is only logged, and the
            // callback always returns 0.
            result = m_commApis.P2PTunnel_SetBufSize(sP2PTunnelSessionInfo.getSID(), 512000);
        }

        Logger.i("### Comm_P2PTunnel ###", "P2PTunnel_SetBufSize SID["+sP2PTunnelSessionInfo.getSID()+"], result=>"+result);
        return 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created on every bind; all of them return the same service instance.
        return new MsgBinder();
    }

    /**
     * Zero-pads the plaintext to a multiple of 16 bytes before AES/CBC with no padding. Example:
     * 20 bytes gives 20 + (16 − 4) = 32; exactly 16 bytes stays 16 with no extra block. The key
     * and IV come from getBytes, so they must be 16, 24 or 32 bytes and 16 bytes respectively, or
     * init throws.
     */
    public static String AES_CBC_ZEROPadding_ENCRYPT(String sSrc, String sKey, String Iv) throws Exception {
        Cipher cipher = null;
        // AES 的分组长度为128bit
        final int blockSize = 16;
        // 加密方式：AES
        // 工作模式：CBC
        // 填充类型：补0
        cipher = Cipher.getInstance(CBC_NOPADDING_CIPHER_ALGORITHM);
        // 获得实际需要处理的长度
        int plainTextLength = sSrc.getBytes().length;
        if (plainTextLength % blockSize != 0) {
            // 若实际需要处理的长度不是16的倍数，则将其补齐为16的倍数
            plainTextLength =
                    plainTextLength + (blockSize - (plainTextLength % blockSize));
        }
        // 定义字节数组，并复制待处理内容
        byte[] plainText = new byte[plainTextLength];
        // Copies into the zero-filled array, so the bytes past the source length stay 0 and form
        // the padding.
        System.arraycopy(sSrc.getBytes(), 0, plainText, 0, sSrc.getBytes().length);
        SecretKeySpec keyspec = new SecretKeySpec(sKey.getBytes(), KEY_ALGORITHM);
        IvParameterSpec ivspec = new IvParameterSpec(Iv.getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        byte[] encrypted = cipher.doFinal(plainText);
        // Base64.DEFAULT wraps lines, so the newlines and spaces are removed to return one
        // continuous string.
        return Base64.encodeToString(encrypted, Base64.DEFAULT).replaceAll("\n", "").replaceAll(" ", "");
    }

    /**
     * AES 解密
     *
     * @param encrypt 待解密的内容
     * @param key     密钥
     * @param Iv      偏移量
     * @param type    加密时使用的填充模式
     * @return 解密后的内容
     */
    public static String AES_DECRYPT(String encrypt, String key, String Iv, String type) throws Exception {
        // A non-empty Iv selects CBC; an empty one selects ECB with a null IV spec. A type of
        // exactly "NoPadding" disables padding removal; any other value, or null, uses PKCS5. Iv
        // must not be null.
        IvParameterSpec iv = null;
        String algorithm = null;
        Cipher cipher = null;
        if (!Iv.equals("")) {
            iv = new IvParameterSpec(Iv.getBytes());
            if (type != null && type.equals("NoPadding")) {
                algorithm = "AES/CBC/NoPadding";
            } else {
                algorithm = "AES/CBC/PKCS5Padding";
            }
        } else {
            if (type != null && type.equals("NoPadding")) {
                algorithm = "AES/ECB/NoPadding";
            } else {
                algorithm = "AES/ECB/PKCS5Padding";
            }
        }

        // The input must be Base64; with NoPadding the decoded length must be a multiple of 16 or
        // doFinal throws.
        byte[] encryptedBytes = Base64.decode(encrypt, Base64.DEFAULT);
        cipher = Cipher.getInstance(algorithm);
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
        byte[] decryptedData = cipher.doFinal(encryptedBytes);
        // The bytes are decoded with the platform default charset; under NoPadding any trailing
        // pad bytes stay in the returned string.
        return new String(decryptedData);
    }
}
