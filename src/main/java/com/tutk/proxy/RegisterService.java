/*
 * Runs a background Android service that keeps a peer-to-peer tunnel agent and a pdvp2pclient
 * connection alive, and reports their status to callers and bound components. onCreate may promote
 * the service to the foreground, creates the P2PTunnelAPIs instance with the service as its
 * callback, and starts one CTUTK_Connect_Check thread. That thread retries initTUTK until the
 * client starts, then idles until it is killed. The static fields mP2pClient, stat and
 * CTUTK_OK are written by that thread and read by the getters and the binder. On shutdown,
 * stopThread must signal the thread before it stops the client and deinitializes the agent.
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
import java.security.Key;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.conn.util.InetAddressUtils;

import tw.gigatech.sdk.Logger;
import tw.gigatech.sdk.Parameter;
import tw.gigatech.sdk.RenovaTUTK;
import tw.gigatech.sdk.SdkNotificationReceiver;
import tw.gigatech.sdk.portsip.util.Network;

public class RegisterService extends Service implements P2PTunnelAPIs.IP2PTunnelCallback {
	private Context mContext;
	Network mNetwork;
	/**
	 * Guards startThread and stopThread so that at most one checker thread runs and teardown
	 * happens only once per start.
	 */
	private boolean isRun = false;
	/**
	 * Foreground notification id used when RenovaTUTK.NOTIFICATION_KEEPALIVE is 0.
	 */
	static final int NOTIFICATION0 = 20000;
	private String Local_IP;
	private String SIP_IP;

    final int IOTC_ER_NoERROR = 0;
    /**
     * Result from P2PTunnelAgentInitialize that initTUTK treats as success, alongside
     * IOTC_ER_NoERROR.
     */
    final int TUNNEL_ER_ALREADY_INITIALIZED = -30007;

	/**
	 * Static, so it survives initTUTK retries and is shared by every accessor. stopThread sets it
	 * to null, and onDestroy waits on that.
	 */
	public static pdvp2pclient mP2pClient;
	private static P2PTunnelAPIs m_commApis;
	/**
	 * Last value returned by mP2pClient.start. onCreate resets it to -1, and any other value marks
	 * the connection as up.
	 */
	public static int stat = -1;
	private CTUTK_Connect_Check ctutk_connect_check;

	/**
	 * Set true by the checker thread once the client starts. stopThread and each initTUTK attempt
	 * set it false first.
	 */
	public static boolean CTUTK_OK = false;

    private static final String KEY_ALGORITHM = "AES";

    private static final String KeyAES = "AES_KEY_16_BYTES";
    private static final String IvAES = "1234567898765432";
    private static final String CBC_CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String ECB_CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";

    private static final String CBC_NOPADDING_CIPHER_ALGORITHM = "AES/CBC/NoPadding";
    private static final String ECB_NOPADDING_CIPHER_ALGORITHM = "AES/ECB/NoPadding";


	BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};


	public RegisterService() {}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId ) {
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Clears any start result left from an earlier instance, because the field is static.
		stat = -1;
		mContext = getApplicationContext();
		mNetwork = new Network(mContext);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String CHANNEL_ID = RegisterService.class.getPackage().getName() + "." + RegisterService.class.getSimpleName();

			Intent notificationIntent = new Intent(mContext, SdkNotificationReceiver.class);
			// Tapping the notification broadcasts to SdkNotificationReceiver instead of opening an
			// activity.
			PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Notification channels exist only from API 26, which is why this whole block is
			// version-gated.
			NotificationChannel chan = new NotificationChannel( CHANNEL_ID, RegisterService.class.getSimpleName(), NotificationManager.IMPORTANCE_LOW );
			NotificationManager manager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
			// If the notification manager is unavailable, the service still runs but never enters
			// the foreground.
			if (manager != null) {
				manager.createNotificationChannel( chan );
				NotificationCompat.Builder builder = new NotificationCompat.Builder( this, CHANNEL_ID );
				Notification notification = builder.setContentTitle( RenovaTUTK.APPNAME_ID )
						.setContentText(RenovaTUTK.g_KeepAliveMessage)
						.setAutoCancel(false)
						.setCategory(Notification.CATEGORY_SERVICE)
						.setOngoing(true)
						.setContentIntent(contentIntent)
						.setSmallIcon( RenovaTUTK.SMALL_ICON_ID )
						.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), RenovaTUTK.BIG_ICON_ID))
						.setPriority(NotificationCompat.PRIORITY_MAX)
						.build();
				// A zero keep-alive id means none was configured, so the local default of 20000 is
				// used.
				if (RenovaTUTK.NOTIFICATION_KEEPALIVE == 0) {
					startForeground(RegisterService.NOTIFICATION0, notification);
				} else {
					startForeground(RenovaTUTK.NOTIFICATION_KEEPALIVE, notification);
				}
			}

		}

		// The service registers itself as the tunnel callback, so tunnel status and session events
		// arrive in the two overrides at the end of this class.
		m_commApis = new P2PTunnelAPIs(this);
		Logger.i("### Comm_P2PTunnel ###", "Community Service Start...");

		SIP_IP = Parameter.g_TutkIP;

		System.out.println("*********************************");
		System.out.println("**** SIP_IP = " + SIP_IP);
		System.out.println("**** g_TutkIP = " + Parameter.g_TutkIP);
		System.out.println("*********************************");

		// Must come after m_commApis is created, because the checker thread's first initTUTK uses
		// it.
		startThread();

	}

	@Override
	public void onDestroy() {

		Logger.i("### Comm_P2PTunnel ###","onDestroy(111) ");

		super.onDestroy();
		Logger.i("### Comm_P2PTunnel ###","Community Service is Destroy！ ");
		// Stops the checker, the client and the agent, and sets mP2pClient to null before the wait
		// below.
		stopThread();
		Logger.i("### Comm_P2PTunnel ###","onDestroy(222) ");

		Logger.i("### Comm_P2PTunnel ###","onDestroy(333) ");
		// On API 26 and later the foreground notification is removed after a short pause.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			stopForeground(true);
			stopSelf();
		}

		Logger.e("### Comm_P2PTunnel ###","onDestroy(555) " + RegisterService.mP2pClient);
		// Blocks the main thread until mP2pClient is null. When stopThread ran with isRun true, it
		// has already set the field to null, so the loop falls through at once.
		while (RegisterService.mP2pClient != null) {
			Logger.e("### Comm_P2PTunnel ###","onDestroy(555) ");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		Logger.i("### Comm_P2PTunnel ###","onDestroy(444) ");
	}



	private void startThread() {
		// Repeated calls while a checker is running do nothing.
		if (!isRun) {
			ctutk_connect_check = new CTUTK_Connect_Check();
			ctutk_connect_check.setDaemon(true);
			// Daemon status lets the process exit without waiting for this retry loop.
			if (ctutk_connect_check != null) {
				ctutk_connect_check.start();
			}
			// Logging is posted to the main looper, so it runs after onCreate returns.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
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

	private void stopThread() {
		Logger.e("### stopThread ###", "stopThread() isRun = " + isRun);
		Logger.e("### stopThread ###", "stopThread() mP2pClient = " + mP2pClient);
		Logger.e("### stopThread ###", "stopThread() ctutk_connect_check = " + ctutk_connect_check);
		Logger.e("### stopThread ###", "stopThread() m_commApis = " + m_commApis);
		// Teardown runs only if startThread ran, so a second call is a no-op apart from the
		// logging.
		if (isRun) {

			// Cleared first so getTutkStat reports the connection as down for the rest of the
			// teardown.
			CTUTK_OK = false;
			Logger.e("### stopThread ###", "stopThread(1)");
			if (ctutk_connect_check != null) {
				// Only sets a flag, and the thread notices it after its current one-second sleep.
				ctutk_connect_check.kill();
			}
			Logger.e("### stopThread ###", "stopThread(2)");
			try {
				// Waits longer than one of the checker's one-second steps, giving it time to see
				// the flag before the client and agent are torn down underneath it.
				Thread.sleep(1100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				if (mP2pClient != null) {
					// Any exception from stopping the client is logged and ignored, so agent
					// cleanup still runs.
					mP2pClient.stop();
				}
				Logger.e("### stopThread ###", "stopThread(3)");
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (m_commApis != null) {
				// Ends the agent connection for pdvp2pclient.DevUID before the agent is
				// deinitialized.
				m_commApis.P2PTunnelAgent_Connect_Stop(pdvp2pclient.DevUID);
			}
			if ((m_commApis != null) && (m_commApis.P2PTunnelAgentDeInitialize() == IOTC_ER_NoERROR)) {
				Logger.e("### stopThread ###", "P2PTunnelAgentDeInitialize Success！");
			} else {
				Logger.e("### stopThread ###", "P2PTunnelAgentDeInitialize Error！");
			}
			Handler mainHandler = new Handler(Looper.getMainLooper());
			// The interconnect flag on RenovaTUTK is cleared on the main thread, after this method
			// has returned.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {

					Logger.e("### stopThread ###", "Community_TUTK Service Stoped！#############################");
					RenovaTUTK.CommunityCall_interconn = false;
					Logger.e("### stopThread ###", "Community_TUTK Service Stoped！");
					Logger.e("### stopThread ###", "Community_TUTK Service Stoped！");
					Logger.e("### stopThread ###", "Community_TUTK Service Stoped！");

				}
			});
			isRun = false;
			// Setting this to null releases the wait loop in onDestroy.
			mP2pClient = null;
			Logger.e("### stopThread ###", "stopThread(E) isRun = " + isRun);
			Logger.e("### stopThread ###", "stopThread(E) isRun = " + isRun);
			Logger.e("### stopThread ###", "stopThread(E) isRun = " + isRun);
		}


	}

	/**
	 * Returns 0 when no client exists; otherwise it returns the client's status for reg_number.
	 */
	public int Get_PdvSipStatus(int reg_number) {
		int Stat = 0;
		if (mP2pClient != null) {
			Stat = mP2pClient.getpdvsipstatus(reg_number);
			Logger.d("Get_PdvSipStatus", "###########################");
		}
		Logger.d("Get_PdvSipStatus", "###########################");
		Logger.d("Get_PdvSipStatus", "Stat = " + Stat);
		Logger.d("Get_PdvSipStatus", "###########################");
		return Stat;
	}

	/**
	 * Returns an empty string when no client exists.
	 */
	public String Get_Pdv410xStatus() {
		String Stat = "";
		if (mP2pClient != null) {
		    Stat = mP2pClient.getpdv410xstatus();
		}
		Logger.d("Get_Pdv410xStatus", "###########################");
		Logger.d("Get_Pdv410xStatus", Stat);
		Logger.d("Get_Pdv410xStatus", "###########################");
		return Stat;
	}

	public void Send_Pdv4100_Cmd(String CmdBody) {
		if (mP2pClient != null) {
			mP2pClient.send_pdv410x_cmd(CmdBody);
		}
	}

	public boolean getTutkStat() {
		return CTUTK_OK;
	}

	/**
	 * Returns -2 when no client exists, which sets that case apart from any value the client
	 * reports.
	 */
	public int Get_Tutk_Statu() {
		int Stat = -2;

		if (mP2pClient != null) {
		    Stat = mP2pClient.get_tutk_alive();
		}

		return Stat;
	}

	/**
	 * Binder returned to every bind. It gives direct access to the service and a coarse status
	 * check.
	 */
	public class MsgBinder extends Binder {
		public RegisterService getService() {
			return RegisterService.this;
		}
		/**
		 * Reports 0 if a client object exists and -1 otherwise. It does not read CTUTK_OK, unlike
		 * the service's getTutkStat.
		 */
		public int getTutkStat() {
			if (mP2pClient != null) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new MsgBinder();
	}

	/**
	 * Walks every interface and returns the first non-loopback address of the requested family, in
	 * upper case. It returns an empty string if there is none or if the enumeration throws.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						// Upper-casing has no effect on IPv4 dotted digits but normalises IPv6 hex
						// digits.
						String sAddr = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						if(useIPv4){
							if (isIPv4) return sAddr;
						}else{
							if(!isIPv4){
								// Strip the IPv6 zone index
								int delim = sAddr.indexOf('%');
								// For example, FE80::1%WLAN0 becomes FE80::1.
								return  delim < 0 ? sAddr : sAddr.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception e) { }
		return "";
	}

	/**
	 * Background worker owning the connection lifecycle. The first loop retries initTUTK about
	 * every six seconds: five one-second sleeps plus the sleep inside initTUTK. After success, the
	 * second loop only polls the kill flag once a second.
	 */
	private class CTUTK_Connect_Check extends Thread {

		/**
		 * Cleared by kill, and checked after each sleep so the thread exits within about one
		 * second.
		 */
		private volatile boolean bKeepRunning = true;

		@Override
		public void run() {

			while (true)
			{

				Logger.e("### CTUTK_Check ###", "CTUTK_OK - RegisterService ");

				initTUTK();

				// A successful start ends the retry loop, and the thread drops into the idle loop
				// below.
				if (CTUTK_OK == true)
				{
					Logger.e("### CTUTK_Check ###", "CTUTK_OK = " + CTUTK_OK);
					break;
				}

				Logger.e("### CTUTK_Check ###", "RegisterService 00 bKeepRunning = " + bKeepRunning);
				try {
					Thread.sleep(1000);

					// Checking after each of the five sleeps, instead of once per pass, keeps stop
					// latency near one second.
					if (!bKeepRunning) {
						Logger.e("### CTUTK_Check ###", "RegisterService 11 bKeepRunning = " + bKeepRunning);
						break;
					}
				}
				catch(InterruptedException e) {
					e.printStackTrace();
				}

				Logger.e("### CTUTK_Check ###", "RegisterService 00 bKeepRunning = " + bKeepRunning);
				try {
					Thread.sleep(1000);
					if (!bKeepRunning) {
						Logger.e("### CTUTK_Check ###", "RegisterService 11 bKeepRunning = " + bKeepRunning);
						break;
					}
				}
				catch(InterruptedException e) {
					e.printStackTrace();
				}
				Logger.e("### CTUTK_Check ###", "RegisterService 00 bKeepRunning = " + bKeepRunning);
				try {
					Thread.sleep(1000);
					if (!bKeepRunning) {
						Logger.e("### CTUTK_Check ###", "RegisterService 11 bKeepRunning = " + bKeepRunning);
						break;
					}
				}
				catch(InterruptedException e) {
					e.printStackTrace();
				}
				Logger.e("### CTUTK_Check ###", "RegisterService 00 bKeepRunning = " + bKeepRunning);
				try {
					Thread.sleep(1000);
					if (!bKeepRunning) {
						Logger.e("### CTUTK_Check ###", "RegisterService 11 bKeepRunning = " + bKeepRunning);
						break;
					}
				}
				catch(InterruptedException e) {
					e.printStackTrace();
				}
				Logger.e("### CTUTK_Check ###", "RegisterService 00 bKeepRunning = " + bKeepRunning);
				try {
					Thread.sleep(1000);
					if (!bKeepRunning) {
						Logger.e("### CTUTK_Check ###", "RegisterService 11 bKeepRunning = " + bKeepRunning);
						break;
					}
				}
				catch(InterruptedException e) {
					e.printStackTrace();
				}

			}

			// After a successful start nothing else happens here. The thread stays alive only so
			// that kill has something to end.
			while (bKeepRunning) {
				try {
					Thread.sleep(1000);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Logger.e("### CTUTK_Check ###", "RegisterService 00 bKeepRunning = " + bKeepRunning);
				if (!bKeepRunning) {
					Logger.e("### CTUTK_Check ###", "RegisterService 22 bKeepRunning = " + bKeepRunning);
					break;
				}

				try {
					Thread.sleep(1000);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Logger.e("### CTUTK_Check ###", "RegisterService 00 bKeepRunning = " + bKeepRunning);
				if (!bKeepRunning) {
					Logger.e("### CTUTK_Check ###", "RegisterService 22 bKeepRunning = " + bKeepRunning);
					break;
				}

				try {
					Thread.sleep(1000);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Logger.e("### CTUTK_Check ###", "RegisterService 00 bKeepRunning = " + bKeepRunning);
				if (!bKeepRunning) {
					Logger.e("### CTUTK_Check ###", "RegisterService 22 bKeepRunning = " + bKeepRunning);
					break;
				}

				try {
					Thread.sleep(1000);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Logger.e("### CTUTK_Check ###", "RegisterService 00 bKeepRunning = " + bKeepRunning);
				if (!bKeepRunning) {
					Logger.e("### CTUTK_Check ###", "RegisterService 22 bKeepRunning = " + bKeepRunning);
					break;
				}

				try {
					Thread.sleep(1000);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Logger.e("### CTUTK_Check ###", "RegisterService 00 bKeepRunning = " + bKeepRunning);
				if (!bKeepRunning) {
					Logger.e("### CTUTK_Check ###", "RegisterService 22 bKeepRunning = " + bKeepRunning);
					break;
				}

			}

		}

		/**
		 * One connection attempt. It always deinitializes the agent first so each attempt starts
		 * fresh, then initializes it, creates the client once, decrypts the alias and starts the
		 * client. CTUTK_OK is true on return only if start returned a value other than -1.
		 */
		private void initTUTK() {
			// Initialize Tutk
			Logger.e("### Comm_P2PTunnel ###","initTUTK() bKeepRunning = " + bKeepRunning);
			{
				// Cleared up front so a failed attempt never leaves an earlier success visible.
				CTUTK_OK = false;
				try {
				    // If a kill arrived before this attempt, only cleanup is done.
				    if (!bKeepRunning) {
						if (m_commApis != null) {
							m_commApis.P2PTunnelAgentDeInitialize();
						}
						Thread.sleep(1000);
						return;
					}
				} catch (Exception e) {

				}
				try {
					if (m_commApis != null) {
						// Deinitializes unconditionally. An agent still initialized from a
						// previous attempt would otherwise make the next initialize report
						// already-initialized.
						m_commApis.P2PTunnelAgentDeInitialize();
					}
					Thread.sleep(1000);
				} catch (Exception e) {

				}
				if (!bKeepRunning) {
					return;
				}
				try {
					int ret;
					if (m_commApis != null) {
						// With no API object, ret stays 0 and the attempt continues down the
						// success path.
						ret = m_commApis.P2PTunnelAgentInitialize(4);

					} else {
						ret = 0;
					}
					// A real error throws into the catch below, so this attempt ends with CTUTK_OK
					// still false and the outer loop retries.
					if(ret != IOTC_ER_NoERROR && ret != TUNNEL_ER_ALREADY_INITIALIZED) {
						Logger.e("### Comm_P2PTunnel ###","P2PTunnelAgentInitialize NG！");
						throw new Exception("P2PTunnelAgentInitialize Error, error code:" + ret);
					} else {
						Logger.i("### Comm_P2PTunnel ###","P2PTunnelAgentInitialize Success！");

						// The client is created only once and reused by later attempts, so its
						// constructor arguments are fixed at first success. None is created after
						// kill, as stopThread may already have cleared it.
						if (mP2pClient == null && bKeepRunning) {
							Logger.d("### Comm_P2PTunnel ###", "ReegaService.g_ReegaServiceIP = " + Parameter.g_ReegaServiceIP);
							mP2pClient = new pdvp2pclient(mContext, m_commApis, Parameter.g_ReegaServiceIP, 5062, "127.0.0.1", 8060);
						}

						int PortGo_PORT = 8060;
						Logger.e("### Comm_P2PTunnel ###", "PortGo_PORT = " + PortGo_PORT);
						Logger.e("### Comm_P2PTunnel ###", "UID = " + RenovaTUTK.RegisterLoginUID);
						Logger.e("### Comm_P2PTunnel ###", "Username = RegisterUser");
						Logger.e("### Comm_P2PTunnel ###", "Password = ********");
						String Alias = RenovaTUTK.RegisterLoginUID;

						// The login UID is stored encrypted; fall back to the raw value if it cannot be decrypted
						try {
							// Decrypts in CBC mode without padding and keeps the first 20
							// characters, which cuts off fill bytes left in the last block. A
							// Base64 failure, a cipher failure or a result shorter than 20
							// characters leaves the raw UID in place.
							Alias = AES_DECRYPT(RenovaTUTK.RegisterLoginUID, KeyAES, IvAES, "NoPadding").substring(0, 20);
						} catch (Exception e) {
							e.printStackTrace();
						}
						Logger.d("### Comm_P2PTunnel ###", "UID = " + Alias);
						if (mP2pClient != null) {
							// The last argument is 512 * 1024 = 524288.
							stat = mP2pClient.start(Alias, "RegisterUser", "YOUR_REGISTER_PASSWORD", 512 * 1024);
						}

						// Any result except -1 counts as success, including other negative values.
						if (stat != -1) {
							CTUTK_OK = true;
						}
					}

				}catch(Exception e) {
					Logger.e("### Comm_P2PTunnel ###","initTUTK Error：" + e.getMessage());
				}
				try {
					// If kill arrived during the attempt, the agent is deinitialized again so
					// nothing stays initialized after the thread leaves.
					if (!bKeepRunning) {
						if (m_commApis != null) {
							m_commApis.P2PTunnelAgentDeInitialize();
						}
						Thread.sleep(1000);
					}
				} catch (Exception e) {

				}
			}
		}

		/**
		 * Only clears the flag. The thread is not interrupted, so it stops after its current
		 * sleep.
		 */
		public void kill() {
			Logger.e("### CTUTK_Check ###", "CTUTK_OK ");
			bKeepRunning = false;
		}

		/**
		 * Wakes one thread blocked in doWait on this thread object's monitor.
		 */
		public void doNotify() {
			synchronized(this){
				this.notify();
			}
		}

		/**
		 * Blocks the caller on this object's monitor until notified. An interrupt ends the wait
		 * silently.
		 */
		public void doWait() {
			synchronized(this){
				try {
					this.wait();
				} catch (InterruptedException e) {	}
			}
		}
	}

	/**
	 * Encrypts with AES/CBC/NoPadding after padding the UTF-8-or-platform-encoded bytes with zeros
	 * to a block multiple. It returns Base64 text with newlines and spaces removed. Key and IV
	 * bytes come straight from the strings, so each must be a valid AES key length and 16 bytes
	 * respectively.
	 */
	public static String AES_CBC_ZEROPadding_ENCRYPT(String contentStr, String keyStr, String iv_aes)
			throws Exception {
		Cipher cipher = Cipher.getInstance(CBC_NOPADDING_CIPHER_ALGORITHM);
		int blockSize = cipher.getBlockSize();
		byte[] dataBytes = contentStr.getBytes();
		int plaintextLength = dataBytes.length;
		// Zero-pad the plaintext up to a whole number of blocks
		if (plaintextLength % blockSize != 0) {
		    // For example, 21 bytes with a 16-byte block becomes 21 + (16 - 5) = 32, so two blocks
		    // are encrypted.
		    plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
		}
		byte[] plaintext = new byte[plaintextLength];
		System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);
		Key secretKey = new SecretKeySpec(keyStr.getBytes(), KEY_ALGORITHM);
		IvParameterSpec iv = new IvParameterSpec(iv_aes.getBytes());
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
		byte[] encryptedBytes = cipher.doFinal(plaintext);
		// Base64.DEFAULT inserts line breaks, and stripping them yields a single-line token.
		return Base64.encodeToString(encryptedBytes, Base64.DEFAULT).replaceAll("\n", "").replaceAll(" ","");
	}

	/**
	 * Base64-decodes the input and decrypts it with a mode chosen by the IV and p_style. Only the
	 * exact text NoPadding selects the unpadded cipher; null or any other value keeps PKCS5
	 * padding.
	 */
	public static String AES_DECRYPT(String contentStr, String keyStr, String iv_aes,
									 String p_style) throws Exception {
		String str_cipher;
		IvParameterSpec ivSpec;

		// An empty IV selects ECB mode, otherwise CBC
		if(iv_aes.equals("")) {
			ivSpec = null;
			str_cipher = ECB_CIPHER_ALGORITHM;
			if (p_style != null) {
				if (p_style.equals("NoPadding")) {
					str_cipher = ECB_NOPADDING_CIPHER_ALGORITHM;
				}
			}
		}
		else {
			ivSpec = new IvParameterSpec(iv_aes.getBytes());
			str_cipher = CBC_CIPHER_ALGORITHM;
			if (p_style != null) {
				if (p_style.equals("NoPadding")) {
					str_cipher = CBC_NOPADDING_CIPHER_ALGORITHM;
				}
			}
		}

		// Malformed Base64 throws here, and callers such as initTUTK catch that and fall back.
		byte[] contentBytes = Base64.decode(contentStr, Base64.DEFAULT);
		byte[] keyBytes = keyStr.getBytes();
		Cipher cipher = Cipher.getInstance(str_cipher);

		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, KEY_ALGORITHM), ivSpec);

		byte[] decryptedBytes = cipher.doFinal(contentBytes);
		// With NoPadding, trailing fill bytes stay in the result, which is why initTUTK truncates
		// it.
		return new String(decryptedBytes);
	}


	/**
	 * Logs every tunnel status change. A non-zero error also broadcasts a community_message intent
	 * with the tunnel_link_fail command.
	 */
	@Override
	public void onTunnelStatusChanged(int error, int sid) {
		Logger.i("### Comm_P2PTunnel ###","TunnelStatusCB: SID["+ sid + "] ErrorCode["+ error +"]");
		if (error != 0) {
			Intent comm = new Intent("community_message");
			comm.putExtra("community_cmd", "tunnel_link_fail");
			sendBroadcast(comm);
		}
	}

	@Override
	public int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo stTunnelSession) {
		Logger.i("### Comm_P2PTunnel ###","TunnelSessionInfoCB: SID["+ stTunnelSession.getSID() + "] IP[" +
				stTunnelSession.getRemoteIP() + "] NAT["+ stTunnelSession.getNatType() +"]");
		int result = 0;
		if (m_commApis != null) {
			// Each new session gets a 500 * 1024 = 512000-byte buffer. The result is only logged.
			result = m_commApis.P2PTunnel_SetBufSize(stTunnelSession.getSID(), 500 * 1024);
		}

		Logger.i("### Comm_P2PTunnel ###","P2PTunnel_SetBufSize SID["+ stTunnelSession.getSID() + "], result=>" +result);

		// Always returns 0, whatever the buffer call returned.
		return 0;
	}

}
