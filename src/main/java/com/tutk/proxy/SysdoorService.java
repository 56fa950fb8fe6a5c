/*
 * Runs a long-lived Android service that brings up a peer-to-peer tunnel agent and a pdvp2pclient
 * over it, and keeps them up until the service is destroyed. onCreate puts the service in the
 * foreground on Android O and later, creates the P2PTunnelAPIs object with this service as its
 * callback, and starts a daemon CTUTK_Connect_Check thread. That thread retries initTUTK until the
 * static CTUTK_OK flag is set, then idles in one-second steps until kill clears its running flag.
 * onDestroy calls stopThread, which kills the thread, waits, stops the client and deinitializes
 * the agent, then blocks until mP2pClient is null. The static mP2pClient, stat and CTUTK_OK are
 * shared between the worker thread, the status methods and bound clients reached through
 * MsgBinder.
 */
package com.tutk.proxy;

import android.annotation.SuppressLint;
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

@SuppressLint("NewApi")
public class SysdoorService extends Service implements P2PTunnelAPIs.IP2PTunnelCallback{
	
	/**
	 * Foreground notification id used when RenovaTUTK.NOTIFICATION_KEEPALIVE is 0.
	 */
	static final int NOTIFICATION0 = 20000;
	final int IOTC_ER_NoERROR = 0;
	/**
	 * initTUTK treats this return code from P2PTunnelAgentInitialize as success, so finding the
	 * agent already initialized does not fail the attempt.
	 */
	final int TUNNEL_ER_ALREADY_INITIALIZED = -30007;
	
	private Context mContext = null;
	/**
	 * Makes startThread and stopThread each do their work once per start/stop cycle; it is set
	 * true only after the checker thread has been started, and false at the end of stopThread.
	 */
	private boolean isRun = false;
	/**
	 * Last result of mP2pClient.start, where -1 means failure; onCreate resets it to -1 so a
	 * recreated service does not report an earlier result.
	 */
	public static int stat=-1;
	/**
	 * Set by the checker thread only when start returns something other than -1; it is cleared at
	 * the start of every initTUTK attempt and by stopThread.
	 */
	public static boolean CTUTK_OK = false;
	
    Network mNetwork;
	/**
	 * Shared client, created lazily in initTUTK only when null, so retries reuse the same object;
	 * stopThread sets it back to null, which is what onDestroy waits for.
	 */
	public static pdvp2pclient  mP2pClient = null;
	/**
	 * Recreated on every onCreate; initTUTK, stopThread and the session callback all check it for
	 * null before use.
	 */
	private static P2PTunnelAPIs m_commApis = null;
	private CTUTK_Connect_Check ctutk_connect_check;
	
	/**
	 * Copied from Parameter.g_TutkIP in onCreate and only printed; initTUTK reads
	 * Parameter.g_TutkIP directly.
	 */
	private String  SIP_IP;
	private String  Local_IP;
	
	@Override
	public void onCreate() {
		// 创建Service时调用
		super.onCreate();
		
		stat=-1;
		
		
		mContext = this.getApplicationContext();
        mNetwork = new Network(mContext);

        
        // On Android O and later, a started service has to call startForeground, so this builds a
        // low-importance channel and an ongoing notification; if the NotificationManager is null,
        // startForeground is never called.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{

			Intent it = new Intent(mContext, SdkNotificationReceiver.class);
	        // Tapping the notification sends a broadcast to SdkNotificationReceiver;
	        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
	        // request code.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);

	        NotificationChannel notificationChannel = new NotificationChannel("com.tutk.proxy.RegisterService", "RegisterService", NotificationManager.IMPORTANCE_LOW);
	        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        if(notificationManager != null)
	        {
	        	notificationManager.createNotificationChannel(notificationChannel);
		        Notification notification = new NotificationCompat.Builder(this, "com.tutk.proxy.RegisterService")
		                .setContentTitle(RenovaTUTK.APPNAME_ID)
		                .setContentText(RenovaTUTK.g_KeepAliveMessage)
		                .setAutoCancel(false)
		                .setCategory(Notification.CATEGORY_SERVICE)
		                .setOngoing(true)
		                .setContentIntent(pendingIntent)
		                .setSmallIcon(RenovaTUTK.SMALL_ICON_ID)
		                .setLargeIcon(BitmapFactory.decodeResource(getResources(),RenovaTUTK. BIG_ICON_ID))
		                .setPriority(NotificationCompat.PRIORITY_MAX)
		                .build();
		        // A nonzero configured id overrides the default NOTIFICATION0.
		        if(RenovaTUTK.NOTIFICATION_KEEPALIVE==0)
		        	startForeground(NOTIFICATION0, notification);
		        else
		        	startForeground(RenovaTUTK.NOTIFICATION_KEEPALIVE, notification);
	        }
		}
		
        // This must exist before startThread, because the checker thread's initTUTK uses it;
        // passing this registers the service for tunnel status and session callbacks.
        m_commApis = new P2PTunnelAPIs(this);    
		Logger.i("### Comm_P2PTunnel ###", "Community Service Start...");
		

        SIP_IP = Parameter.g_TutkIP;

       
        System.out.println("*********************************");
        System.out.println("**** SIP_IP = " + SIP_IP);
        System.out.println("**** g_TutkIP = " + Parameter.g_TutkIP);
        System.out.println("*********************************");
        
    	// The checker thread is started last, once the context and the API object are in place.
    	startThread();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		
	    // The intent is not examined; the base class's default restart mode is returned.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// 销毁Service时调用
		 Logger.i("### Comm_P2PTunnel ###", "onDestroy(111) ");
		super.onDestroy();
		 Logger.i("### Comm_P2PTunnel ###", "Community Service is Destroy！ ");
		// stopThread blocks for at least 1.1 s, and it clears mP2pClient only if the thread was
		// running.
		stopThread();
		 Logger.i("### Comm_P2PTunnel ###", "onDestroy(222) ");
		 Logger.i("### Comm_P2PTunnel ###", "onDestroy(333) ");
		 
		 	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
		        try {
					// A short pause before leaving the foreground state; on older versions the
					// service never entered it.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

		        stopForeground(true);
		        stopSelf();
			}
		 	
		 	
			Logger.e("### Comm_P2PTunnel ###", "onDestroy(555) "+mP2pClient);
			
			// Polls every 100 ms on the calling thread until mP2pClient is null, which stopThread
			// sets when it runs its shutdown.
			while (mP2pClient != null){
				Logger.e("### Comm_P2PTunnel ###", "onDestroy(555) ");
				try {
	    			Thread.sleep(100);
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    		}
			}

			 Logger.i("### Comm_P2PTunnel ###", "onDestroy(444) ");
	}

	
	private void startThread()
	{
		// A repeated call while the thread is running does nothing.
		if(isRun == true)
			return;
		
		//tutk check
	    	ctutk_connect_check = new CTUTK_Connect_Check();
	    	// As a daemon, the checker thread does not keep the process's VM alive by itself.
	    	ctutk_connect_check.setDaemon(true);
	    	if(ctutk_connect_check != null)
	    		ctutk_connect_check.start();
	    	
	    	
		// Posting to the main looper makes the log lines run on the UI thread after this method
		// returns.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
			    Logger.d("### startThread ###", "Community_TUTK Service Started！");
			    Logger.d("### startThread ###", "Community_TUTK Service Started！");
			    Logger.d("### startThread ###", "Community_TUTK Service Started！");
			}
		});

		isRun = true;
		
	}
	
	private void stopThread()
	{
    	Logger.e("### stopThread ###", "stopThread() isRun = " + isRun);
    	Logger.e("### stopThread ###", "stopThread() mP2pClient = " + mP2pClient);
    	Logger.e("### stopThread ###", "stopThread() ctutk_connect_check = " + ctutk_connect_check);
    	Logger.e("### stopThread ###", "stopThread() m_commApis = " + m_commApis);
		
		// If the service never started the thread, nothing is torn down, and mP2pClient keeps its
		// current value.
		if(isRun == false)
			return;

		// Cleared first so that getTutkStat reports the link as down during the shutdown.
		CTUTK_OK = false;
    	
    	Logger.e("### stopThread ###", "stopThread(1)");
    	
    	
		//tutk check
	    	if(ctutk_connect_check != null)
	    		ctutk_connect_check.kill();
		
	    	// kill only sets a flag; the thread notices it after its current one-second sleep or
	    	// init attempt.
	    	Logger.e("### stopThread ###", "stopThread(2)");
	    	
	    	try {
    			// Waits a little longer than the thread's one-second check interval, so the loop
    			// can see the flag before the client is stopped.
    			Thread.sleep(1100);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
	    	

    		
    		try{
    			// An exception from stop is printed and does not stop the agent shutdown below.
    			if(mP2pClient != null)
    				mP2pClient.stop();
    			Logger.e("### stopThread ###", "stopThread(3)");
    		} catch (Exception e) {
		   		    	e.printStackTrace();
		   		  }
    		
    		if(m_commApis != null)
    			m_commApis.P2PTunnelAgent_Connect_Stop(pdvp2pclient.DevUID);
    		
    		// A return value of 0 counts as success; a null m_commApis also falls through to the
    		// error log.
    		if(m_commApis!=null&&m_commApis.P2PTunnelAgentDeInitialize()==IOTC_ER_NoERROR)
    			Logger.e("### stopThread ###", "P2PTunnelAgentDeInitialize Success！");
    		else
    			Logger.e("### stopThread ###", "P2PTunnelAgentDeInitialize Error！");
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
			    Logger.e("### stopThread ###", "Community_TUTK Service Stoped！#############################");
			    // The interconnect flag is cleared on the main thread, after this method has
			    // returned.
			    RenovaTUTK.CommunityCall_interconn = false;
				Logger.e("### stopThread ###", "Community_TUTK Service Stoped！");
			    Logger.e("### stopThread ###", "Community_TUTK Service Stoped！");
			    Logger.e("### stopThread ###", "Community_TUTK Service Stoped！");
			}
		});

		isRun = false;
		// Setting the shared client to null releases onDestroy's wait loop and makes the next
		// initTUTK build a new client.
		mP2pClient = null;

		Logger.e("### stopThread ###", "stopThread(E) isRun = " + isRun);
		Logger.e("### stopThread ###", "stopThread(E) isRun = " + isRun);
		Logger.e("### stopThread ###", "stopThread(E) isRun = " + isRun);
		
	}
	

	
	
	/**
	 * Returns the client's SIP status for the channel, or 0 when no client exists; the local stat
	 * hides the static field of the same name.
	 */
	public int Get_PdvSipStatus(int CHANNEL_NO)
	{
		int stat=0;
		if(mP2pClient != null)
		{
			stat=mP2pClient.getpdvsipstatus(CHANNEL_NO);
			Logger.d("Get_PdvSipStatus", "###########################");
		}
		Logger.d("Get_PdvSipStatus", "###########################");
		Logger.d("Get_PdvSipStatus", "Stat = " + stat);
		Logger.d("Get_PdvSipStatus", "###########################");
		return stat;
	}
	
	/**
	 * Returns an empty string when no client exists.
	 */
	public String Get_Pdv410xStatus()
	{
		String stat_str="";
		if(mP2pClient != null)
		{
			stat_str=mP2pClient.getpdv410xstatus();
		}
		Logger.d("Get_Pdv410xStatus", "###########################");
		Logger.d("Get_Pdv410xStatus", stat_str);
		Logger.d("Get_Pdv410xStatus", "###########################");
		return stat_str;
	}	
	
	/**
	 * The command is dropped without notice when no client exists.
	 */
	public void Send_Pdv4100_Cmd(String Cmd_str)
	{
		if (mP2pClient != null) mP2pClient.send_pdv410x_cmd(Cmd_str);
	}	
	

	
	/**
	 * True only between a successful start and the next init attempt or stopThread.
	 */
	public boolean getTutkStat()
	{
		return CTUTK_OK;
	}

	/**
	 * -2 means there is no client; any other value comes from the client.
	 */
	public int Get_Tutk_Statu()
	{
		if(mP2pClient != null)
		{
			return mP2pClient.get_tutk_alive();
		}else
			return -2;
	}

	/**
	 * KEY_ALGORITHM names the key type for SecretKeySpec; the transformation constants below are
	 * the ones AES_DECRYPT can choose from.
	 */
	private static final String KEY_ALGORITHM = "AES";
    /**
     * Key and IV that initTUTK uses to decrypt SysdoorLoginUID; key.getBytes() must be 16, 24 or
     * 32 bytes long and the IV 16 bytes, or cipher init throws.
     */
    private final static String KeyAES = "REPLACE_WITH_KEY";
    private final static String IvAES = "1234567898765432";
    private static final String ECB_NOPADDING_CIPHER_ALGORITHM = "AES/ECB/NoPadding";
    private static final String ECB_CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";
    private static final String CBC_CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String CBC_NOPADDING_CIPHER_ALGORITHM = "AES/CBC/NoPadding";
	
	
	/**
	 * Encrypts with AES-CBC and pads by hand with zero bytes, because NoPadding only accepts whole
	 * blocks. With a 16-byte block, a 20-byte input has remainder 4 and grows to 32 bytes, while a
	 * 32-byte input stays at 32 with no extra block. The key and IV use their platform-charset
	 * bytes. Base64.DEFAULT adds line breaks, which are removed so the result is one line.
	 */
	public static String AES_CBC_ZEROPadding_ENCRYPT(String sSrc, String key, String iv) throws Exception 
	{ 
	    Cipher cipher = Cipher.getInstance(CBC_NOPADDING_CIPHER_ALGORITHM); 
	    int blockSize = cipher.getBlockSize();
	    byte[] dataBytes = sSrc.getBytes();
	    int plaintextLength = dataBytes.length;
	    int remainder = plaintextLength % blockSize;
	    // pad with zero bytes up to a multiple of the block size
	    byte[] plaintext = new byte[remainder != 0 ? plaintextLength + (blockSize - remainder) : plaintextLength];
	    System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);
	    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), KEY_ALGORITHM), new IvParameterSpec(iv.getBytes())); 
	    byte[] result = cipher.doFinal(plaintext); 
	    return Base64.encodeToString(result, Base64.DEFAULT).replaceAll("\n", "").replaceAll(" ", "");	    
	}
	
	
	
	/**
	 * An empty iv selects ECB, otherwise CBC with the IV's bytes; a padding value of "NoPadding"
	 * selects the unpadded variant, and any other value, null included, selects PKCS5. The message
	 * is Base64-decoded first. With NoPadding, the ciphertext must be a whole number of 16-byte
	 * blocks or doFinal throws, and any zero padding stays in the returned string.
	 */
	public static String AES_DECRYPT(String message, String key, String iv, String padding) throws Exception {
        String transformation;
        IvParameterSpec ivParam =null;
        
        if(iv.equals("")){
            if(padding != null && padding.equals("NoPadding"))
                transformation = ECB_NOPADDING_CIPHER_ALGORITHM;
            else
                transformation = ECB_CIPHER_ALGORITHM;
        }
        else{
            ivParam = new IvParameterSpec(iv.getBytes());
            if(padding != null && padding.equals("NoPadding"))
                transformation = CBC_NOPADDING_CIPHER_ALGORITHM;
            else
                transformation = CBC_CIPHER_ALGORITHM;
        }

        byte[] encryptedBytes = Base64.decode(message, Base64.DEFAULT);

        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), KEY_ALGORITHM), ivParam);
        byte[] result = cipher.doFinal(encryptedBytes);

        return new String(result);

    }
	

    @SuppressWarnings("deprecation")
    public static String getIPAddress(boolean useIPv4) {
        try {
            List< NetworkInterface > interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List< InetAddress > addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
                        if (useIPv4) {
                            if (isIPv4) 
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone index suffix
                                return delim<0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { } // exceptions are ignored
        return "";
    }

    @Override
    public void onTunnelStatusChanged(int errorCode, int SID) {
    	// Called by the tunnel library with a session id and an error code; a nonzero code is
    	// treated as a failed link.
    	Logger.i("### Comm_P2PTunnel ###", "TunnelStatusCB: SID[ "+ SID +"] " + "ErrorCode[" + errorCode + "]");
        if(errorCode != 0)
        {
        	final Intent intent = new Intent("community_message");
        	intent.putExtra("community_cmd", "tunnel_link_fail");
        	sendBroadcast(intent);

        }
    }

    @Override
    public int onTunnelSessionInfoChanged(final sP2PTunnelSessionInfo tunnelSessionInfo) {
    	Logger.i("### Comm_P2PTunnel ###", "TunnelSessionInfoCB: SID[" + tunnelSessionInfo.getSID() + "] " + "IP[" +
                tunnelSessionInfo.getRemoteIP() + "] " + "NAT[" + tunnelSessionInfo.getNatType() + "]");
          		
    	int result = 0;
    	if(m_commApis != null)
    		result = m_commApis.P2PTunnel_SetBufSize(tunnelSessionInfo.getSID(), 512000);
        Logger.i("### Comm_P2PTunnel ###", "P2PTunnel_SetBufSize SID[" + tunnelSessionInfo.getSID() + "], result=>" + result);
        return 0;
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new MsgBinder, but every MsgBinder points to the same service instance.
		return new MsgBinder();
	}

	    /**
	     * 创建内部类MsgBinder继承自Binder，实现绑定服务的接口
	     */
	    public class MsgBinder extends Binder{
	        /**
	         * Returns the service object itself, so the cast to MsgBinder only works for clients
	         * in the same process.
	         */
	        public SysdoorService getService(){
	            return SysdoorService.this;
	        }
	        
	        /**
	         * Reports 0 whenever a client object exists, even before it has started; this differs
	         * from the outer getTutkStat, which reports CTUTK_OK.
	         */
	        public int getTutkStat()
	        {
	        	if(mP2pClient != null)
	        		return 0;
	        	else
	        		return -1;
	        }
	    }



		/**
		 * Worker thread with two phases: it retries initTUTK until an attempt succeeds or kill is
		 * called, then waits until kill.
		 */
		private class CTUTK_Connect_Check extends Thread {
			/**
			 * Cleared only by kill; every wait step and every stage of initTUTK checks it.
			 */
			private volatile boolean bKeepRunning = true;


			public void run() {

		        // After each failed attempt, the thread sleeps five times for one second and
		        // checks the flag after each sleep. Any break leaves this loop, and then the idle
		        // loop below ends at once because the flag is false. Together with the one-second
		        // pause inside initTUTK, failed attempts are at least six seconds apart.
		        while(true){

		        	Logger.e("### CTUTK_Check ###", "CTUTK_OK - SysdoorService ");
		        	initTUTK();	//tutk


		        	if(CTUTK_OK)
		        	{	

			        	Logger.e("### CTUTK_Check ###", "CTUTK_OK = "+ CTUTK_OK);
		        		break;
		        	}
		        	else
		        	{
			        	Logger.e("### CTUTK_Check ###", "SysdoorService 00 bKeepRunning = "+ bKeepRunning);

	    	        	try {
	    	        		Thread.sleep(1000);
	    	        		if(!bKeepRunning)
	    	        		{
	    	    	        	Logger.e("### CTUTK_Check ###", "SysdoorService 11 bKeepRunning = "+ bKeepRunning);
	    	        			break;
	    	        		}
	    	            } catch (InterruptedException e) {
	    	                e.printStackTrace();
	    	            }	    		           

			        	Logger.e("### CTUTK_Check ###", "SysdoorService 00 bKeepRunning = "+ bKeepRunning);

	    	        	try {
	    	        		Thread.sleep(1000);
	    	        		if(!bKeepRunning)
	    	        		{
	    	    	        	Logger.e("### CTUTK_Check ###", "SysdoorService 11 bKeepRunning = "+ bKeepRunning);
	    	        			break;
	    	        		}
	    	            } catch (InterruptedException e) {
	    	                e.printStackTrace();
	    	            }	     
			        	
			        	Logger.e("### CTUTK_Check ###", "SysdoorService 00 bKeepRunning = "+ bKeepRunning);

	    	        	try {
	    	        		Thread.sleep(1000);
	    	        		if(!bKeepRunning)
	    	        		{
	    	    	        	Logger.e("### CTUTK_Check ###", "SysdoorService 11 bKeepRunning = "+ bKeepRunning);
	    	        			break;
	    	        		}
	    	            } catch (InterruptedException e) {
	    	                e.printStackTrace();
	    	            }	     
			        	
			        	Logger.e("### CTUTK_Check ###", "SysdoorService 00 bKeepRunning = "+ bKeepRunning);

	    	        	try {
	    	        		Thread.sleep(1000);
	    	        		if(!bKeepRunning)
	    	        		{
	    	    	        	Logger.e("### CTUTK_Check ###", "SysdoorService 11 bKeepRunning = "+ bKeepRunning);
	    	        			break;
	    	        		}
	    	            } catch (InterruptedException e) {
	    	                e.printStackTrace();
	    	            }	  	        	
			        	
			        	Logger.e("### CTUTK_Check ###", "SysdoorService 00 bKeepRunning = "+ bKeepRunning);

	    	        	try {
	    	        		Thread.sleep(1000);
	    	        		if(!bKeepRunning)
	    	        		{
	    	    	        	Logger.e("### CTUTK_Check ###", "SysdoorService 11 bKeepRunning = "+ bKeepRunning);
	    	        			break;
	    	        		}
	    	            } catch (InterruptedException e) {
	    	                e.printStackTrace();
	    	            }	  		        	

			        }

		        }

	        	
		        // Idle phase: it holds the thread until kill and does not check the client's
		        // health or retry.
		        while(bKeepRunning)
		        {

		        	try {
		        		Thread.sleep(1000);
		            } catch (InterruptedException e) {
		                e.printStackTrace();
		            }
		    				
		        	Logger.e("### CTUTK_Check ###", "SysdoorService 00 bKeepRunning = "+ bKeepRunning);
		    		if(!bKeepRunning)
		    		{
			        	Logger.e("### CTUTK_Check ###", "SysdoorService 22 bKeepRunning = "+ bKeepRunning);
		    			break;
		    		}		        	

		    		
		        	try {
		        		Thread.sleep(1000);
		            } catch (InterruptedException e) {
		                e.printStackTrace();
		            }
		    				
		        	Logger.e("### CTUTK_Check ###", "SysdoorService 00 bKeepRunning = "+ bKeepRunning);
		    		if(!bKeepRunning)
		    		{
			        	Logger.e("### CTUTK_Check ###", "SysdoorService 22 bKeepRunning = "+ bKeepRunning);
		    			break;
		    		}
		    		
		    		
		        	try {
		        		Thread.sleep(1000);
		            } catch (InterruptedException e) {
		                e.printStackTrace();
		            }
		    				
		        	Logger.e("### CTUTK_Check ###", "SysdoorService 00 bKeepRunning = "+ bKeepRunning);
		    		if(!bKeepRunning)
		    		{
			        	Logger.e("### CTUTK_Check ###", "SysdoorService 22 bKeepRunning = "+ bKeepRunning);
		    			break;
		    		}
		    		
		    		
		        	try {
		        		Thread.sleep(1000);
		            } catch (InterruptedException e) {
		                e.printStackTrace();
		            }
		    				
		        	Logger.e("### CTUTK_Check ###", "SysdoorService 00 bKeepRunning = "+ bKeepRunning);
		    		if(!bKeepRunning)
		    		{
			        	Logger.e("### CTUTK_Check ###", "SysdoorService 22 bKeepRunning = "+ bKeepRunning);
		    			break;
		    		}
		    		
		    		
		        	try {
		        		Thread.sleep(1000);
		            } catch (InterruptedException e) {
		                e.printStackTrace();
		            }
		    				
		        	Logger.e("### CTUTK_Check ###", "SysdoorService 00 bKeepRunning = "+ bKeepRunning);
		    		if(!bKeepRunning)
		    		{
			        	Logger.e("### CTUTK_Check ###", "SysdoorService 22 bKeepRunning = "+ bKeepRunning);
		    			break;
		    		}
		    		
		        } //while


		    		
		    }
			
		    
		    private void initTUTK()
		    {
		    	
		    	Logger.e("### Comm_P2PTunnel ###", "initTUTK() bKeepRunning = "+ bKeepRunning);
		    	// Cleared first so readers see a failure while the attempt is running, and after
		    	// it if the attempt throws.
		    	CTUTK_OK = false;
		    	try{
		    	// If kill has already happened, this only tears the agent down and returns.
		    	if(!bKeepRunning)
		    	{
		    	    	if(m_commApis != null)
		    	    		m_commApis.P2PTunnelAgentDeInitialize();
		    	    	Thread.sleep(1000);
		    			return;
		    	}
	    		} catch (Exception err) {
		    	}
		    	
		    	// Each attempt deinitializes the agent and waits a second, so initialization
		    	// always starts fresh.
		    	try{
		    	    	if(m_commApis != null)
		    	    		m_commApis.P2PTunnelAgentDeInitialize();
		    	    	Thread.sleep(1000);
	    		} catch (Exception err) {
		    	}
		    	
		    	if(!bKeepRunning)
		    		return;
		    	
		    	
		    	//tutk login
		    	try
		    	{
		    		
		    		
	    			int ret = 0;
	    		
					if(m_commApis != null)
						ret=  m_commApis.P2PTunnelAgentInitialize(4);
					// Any code other than success or already-initialized throws into the catch
					// below, which leaves CTUTK_OK false so the thread retries.
					if (ret != IOTC_ER_NoERROR && ret != TUNNEL_ER_ALREADY_INITIALIZED) 
	                {
	                    throw new Exception("P2PTunnelAgentInitialize Error, error code:" + ret);
	                }
	                Logger.i("### Comm_P2PTunnel ###", "P2PTunnelAgentInitialize Success！");
	                
	                
	                		                
	                // The client is built only once, with the value of Parameter.g_TutkIP at that
	                // moment; a later change to that value takes effect only after stopThread
	                // clears the client. None is built after kill, as stopThread may already
	                // have cleared it.
	                if (mP2pClient == null && bKeepRunning)
	                    mP2pClient = new pdvp2pclient(mContext, m_commApis, Parameter.g_TutkIP, 5062, "127.0.0.1", 8060);
	                

	                Logger.e("### Comm_P2PTunnel ###", "PortGo_PORT = 8060");
	                Logger.d("### Comm_P2PTunnel ###", "UID = " + RenovaTUTK.SysdoorLoginUID);
	                Logger.d("### Comm_P2PTunnel ###", "Username = " + RenovaTUTK.SysdoorLoginUser);
	                Logger.d("### Comm_P2PTunnel ###", "Password = ******");

	                
	                String UID = "";

	                // The stored UID is decrypted with NoPadding and cut to its first 20
	                // characters; if decryption throws or the result is shorter than 20
	                // characters, the stored value is used as it is.
	                try {
						UID = AES_DECRYPT(RenovaTUTK.SysdoorLoginUID, KeyAES, IvAES, "NoPadding");

						UID = UID.substring(0, 20);
	                } catch (Exception e) {
	                	e.printStackTrace();
	                	// fall back to the UID as stored
	                	UID = RenovaTUTK.SysdoorLoginUID;
	                }

					
	                Logger.d("### Comm_P2PTunnel ###", "UID = " + UID);
	                
	                if (mP2pClient != null)
	                	stat = mP2pClient.start(UID, RenovaTUTK.SysdoorLoginUser, RenovaTUTK.SysdoorLoginPassword, 524288);
	                
					// Any result other than -1 counts as connected, and this ends the retry loop
					// in run.
					if(stat != -1)
					{
					    CTUTK_OK = true;
					}

		    	}
		    	catch (Exception e) {
	                Logger.e("### Comm_P2PTunnel ###", "initTUTK Error：" + e.getMessage());
	                
	            } 

		    		try{
		    			// If kill arrived during the attempt, the agent is torn down here even
		    			// when start succeeded.
		    			if(!bKeepRunning)
		    			{
		    	    	if(m_commApis != null)
		    	    		m_commApis.P2PTunnelAgentDeInitialize();
		    	    	Thread.sleep(1000);
		    			}
		    		} catch (Exception err) {
		    	
		    		}
		    	
		    		
		    }
		    
			
			/**
			 * Does not interrupt the thread, so it stops only at its next flag check.
			 */
			public void kill(){
				
				bKeepRunning = false;
			
			}
			
		    
		    /**
		     * Wakes one thread that is blocked in doWait on this object's monitor.
		     */
		    public void doNotify()
		    {
				synchronized(this) {        
				        notify();    
				  }   
		    } 
		    
		    /**
		     * Blocks until doNotify is called on the same object; an interrupt ends the wait
		     * without being reported.
		     */
		    public void doWait()
		    {
				synchronized(this) {        
					try {
						wait();
					} catch (InterruptedException e) {
					}  
				}   
		    } 
		    
		}   
		
		 
	    BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() 
	    {  
            @Override    
            public void onReceive(final Context context, final Intent intent) {    
            	
	            }
            
        };  
		 
}
