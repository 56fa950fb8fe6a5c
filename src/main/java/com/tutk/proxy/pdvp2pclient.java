/*
 * Sets up a peer-to-peer tunnel session to one remote device and the local port mappings and
 * helper threads that run over it. start() polls on the caller's thread while a Tutkconnect thread
 * logs in. On success that thread turns on session channels 1 and 2, starts a loopback UDP control
 * listener and a channel-1 reader, and maps the web port. Control datagrams and channel-1 packets
 * then add or remove SIP command, audio, video and TCP RTSP mappings, whose indices are kept in
 * shared fields. stop() undoes this and leaves the instance unusable, since start() returns -1
 * once m_commApis is null.
 */
package com.tutk.proxy;

import android.content.Context;
import android.content.Intent;

import com.cloudbees.syslog.Facility;
import com.cloudbees.syslog.MessageFormat;
import com.cloudbees.syslog.Severity;
import com.cloudbees.syslog.sender.UdpSyslogMessageSender;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.St_SInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

import tw.gigatech.libpdvp2prtpclient.pdvp2prtpclient;
import tw.gigatech.sdk.Logger;

public class pdvp2pclient
{
	/**
	 * Shared by every instance. It is created in start() only after a valid session exists and is
	 * cleared by init_proc() and stop(), so most callers check it for null first.
	 */
	static public pdvp2prtpclient p2pclient = null;
	
	private String LOG_TAG = "#####<<<<< PdvP2pClient >>>>>#####";
	
	private Tutkconnect connect_thread;
	private UDPCmdPort udpCmdPort;
	private TUTK_WATCHDOG tutkWatchdog;
	private DatagramSocket socket_a;
	/**
	 * Set to 1 when a new connect attempt may begin, either at first or after a stalled attempt
	 * was aborted; only start()'s loop touches it.
	 */
	private int connect_breakflg;
	/**
	 * Shared between start()'s loop and the Tutkconnect thread. connectflg is 1 while the connect
	 * call is pending, loginflg is 1 until that thread finishes its setup, and retsid holds the
	 * session id or a negative error.
	 */
	private volatile int connectflg,loginflg,connect_cnt,nbufsize,retsid;
	
	static public String DevUID;
	
	private P2PTunnelAPIs m_commApis = null;
	/**
	 * nStart is the live session id or -1. Each mapping index is -1 when no mapping is active, and
	 * the del_ methods test this before stopping one.
	 */
	private int nStart = -1, m_nMapP2pCmd = -1, m_nMapWeb = -1;
    private int m_nMapP2pSipCmd = -1, m_nMapP2pSipAudio = -1, m_nMapP2pSipVideo = -1 ,m_nMapP2pTcpRtspCmd = -1;
	private int sipcmdremote,tcprtspcmdremote;
    
    /**
     * Remote id digit last reported on channel 1; -1 until the first such packet arrives after a
     * connect, and again after stop().
     */
    private int remote_SID = -1;

	final int IOTC_ER_NoERROR = 0;
	final String INIFILE = "/sdcard/pdvp2prtpclient.ini";
	
	private String dest_ip,sysserverip = null;;
	private int dest_port,src_port,PVer = -1;
	private String src_ip;
	static public String TunnelType = "";
	
	private Context mContext;

	/**
	 * Only stores the addresses for the RTP client built later; no connection is made until
	 * start().
	 */
	public pdvp2pclient(Context context,P2PTunnelAPIs commApis,String src_ip,int src_port,String dest_ip,int dest_port)
	{
		mContext = context;
		this.src_ip = src_ip;
		this.dest_ip = dest_ip;
		this.src_port = src_port;
		this.dest_port = dest_port;
		init_proc(commApis);
	};
	
	private void init_proc(P2PTunnelAPIs m_commApis)
	{
		Logger.i(LOG_TAG, "pdvP2pClient init.....");
		p2pclient = null;
		udpCmdPort = null;
		tutkWatchdog = null;
		this.m_commApis = m_commApis;
	}
	
	/**
	 * Blocks until one attempt returns or the retry budget runs out. It returns the session id on
	 * success and -1 on failure, including when the instance was already stopped.
	 */
	public int start(String strUID, String username, String password, int length)
	{
		nStart = -1;

		Logger.d(LOG_TAG, "=================== p2pclient start ============================= start, nStart = " + nStart);
        
        if( m_commApis == null ){        	
        	return nStart;
        }

        DevUID = strUID;
        
        connect_cnt = 13;
		connectflg = 0;
		connect_breakflg = 1;

		// Poll every 110 ms; a connect attempt is started at tick 13 of each 64-tick cycle
		// and aborted at tick 0 if it is still pending.
		while(connectflg!=0 || connect_breakflg!=0)
		{
			
			try {
				Thread.sleep(110);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			// connect_cnt starts at 13, so the first attempt launches on the very first tick;
			// ticks with tmpcnt 0 fall at counts 64, 128 and 192.
			int tmpcnt = connect_cnt&0x003f;
			connect_cnt++;
			if(tmpcnt ==0)
			{
				// A connect still pending at tick 0 is stopped, and connect_breakflg lets tick 13
				// of the next cycle try again.
				if(connectflg==1)
				{
					if(m_commApis!=null)
    				{
    					m_commApis.P2PTunnelAgent_Connect_Stop(strUID);
    				}
					connect_breakflg = 1;
				}
				continue;
			}
			// The loginflg test keeps a new attempt from starting while the previous Tutkconnect
			// thread is still finishing.
			if(tmpcnt ==13 && connectflg==0 && (loginflg==0 && connect_breakflg == 1))
			{	
				// Attempts start at counts 13, 77 and 141; at 205 the counter has become 206,
				// above 182, so after three stalled tries retsid is -10. A connect that returns a
				// negative id ends the loop at once without retrying.
				if(connect_cnt >182)
				{
					retsid = -10;
					break;
				}
				connect_breakflg = 0;
				connectflg = 1;
				loginflg = 1;
				connect_thread = new Tutkconnect(strUID,username,password,length);
				connect_thread.start();
			}			
			
		}

		// retsid was written before connectflg was cleared, so the value read here is final. The
		// connect thread may still be turning on channels and starting helpers at this point.
		nStart = retsid;
		
		if(nStart<0)
		{
			Logger.e(LOG_TAG, "=================== p2pclient start ============================= end ss, nStart = " + nStart);
		    return -1;
		}
		getIPAddress(true);
		// The RTP client is built only for a valid session; the phone id given to it is the
		// unpadded username.
		p2pclient = new pdvp2prtpclient(this.src_ip ,this.src_port,this.dest_ip,this.dest_port);
		p2pclient.setPhoneID(username);
		
		try 
		{
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Logger.d(LOG_TAG, "=================== p2pclient start ============================= end, nStart = " + nStart);
		
		return nStart;
	}

	/**
	 * Teardown order matters: the RTP client and device are told first while the session is still
	 * open, then channels and mappings are closed, then the session is aborted and disconnected,
	 * and last the helper threads are awaited.
	 */
	public void stop()
	{
		TunnelType = "";
		
		Logger.d(LOG_TAG, "=================== p2pclient stop ============================= start, nStart = " + nStart);
        if( p2pclient != null )
        {
        	 // Sends the delete request to the local event loop on its own thread, so stop() does
        	 // not wait for it.
        	 Libevent_cmd cmd = new pdvp2pclient.Libevent_cmd("{\"action\":\"del_sipav_tunnel\"}");
 			cmd.start();
        	 p2pclient.sendtutkdisconnect();
        	 p2pclient.delsipcmdtunnel();
        	 if(udpCmdPort!=null)
        	 {
        		 // The UDP listener leaves its loop only on the "stopUDPCmdPort" datagram or a
        		 // socket error; the wait loop below polls for that.
        		 p2pclient.sendstopUDPCmdPortp();
        	 }
        	 if(tutkWatchdog!=null)
        	 {
        		 // kill() only clears the loop flag. The reader leaves once its current read
        		 // returns.
        		 tutkWatchdog.kill();
        	 }
        	 // del_sipav_tunnel writes to nStart, so it must run before nStart is reset below.
        	 del_sipcmd_tunnel();
        	 del_sipav_tunnel();
        }
              
		try
		{
			Logger.d(LOG_TAG, "=================== p2pclient stop ============================= nStart = " + nStart);
			
			if( nStart >= 0 )
			{
				// Channels 1 and 2 were turned on by Tutkconnect and are turned off before the
				// session is aborted.
				int errno = IOTCAPIs.IOTC_Session_Channel_OFF(nStart,1);
				if(errno!=IOTC_ER_NoERROR)
				{
					Logger.i(LOG_TAG, "IOTC_Session_Channel_OFF-1(WATCHDOG_CHANNEL) Error");
					sendSyslog(sysserverip,"IOTC_Session_Channel_OFF-1(WATCHDOG_CHANNEL) Error");
					
				} else {
					Logger.i(LOG_TAG, "IOTC_Session_Channel_OFF-1(WATCHDOG_CHANNEL) OK");
					sendSyslog(sysserverip,"IOTC_Session_Channel_OFF-1(WATCHDOG_CHANNEL) OK");
				}
				 
				errno = IOTCAPIs.IOTC_Session_Channel_OFF(nStart,2);
				if(errno!=IOTC_ER_NoERROR)
				{
					Logger.i(LOG_TAG, "IOTC_Session_Channel_OFF-2(TUTKAUDIO_CHANNEL) Error");
					sendSyslog(sysserverip,"IOTC_Session_Channel_OFF-2(TUTKAUDIO_CHANNEL) Error");
				} else {
					Logger.i(LOG_TAG, "IOTC_Session_Channel_OFF-2(TUTKAUDIO_CHANNEL) OK");
					sendSyslog(sysserverip,"IOTC_Session_Channel_OFF-2(TUTKAUDIO_CHANNEL) OK");
				}
				 
				if( m_nMapWeb >= 0 )
				{
					if(m_commApis!=null)
					{
						m_commApis.P2PTunnelAgent_StopPortMapping(m_nMapWeb);	
					}
					Logger.i(LOG_TAG, "WEB P2PTunnelAgent_StopPortMapping(8001, 8008)="+m_nMapWeb);
					m_nMapWeb = -1;
				}
        		if(m_commApis!=null)
				{
					m_commApis.P2PTunnelAgent_Abort(nStart);
				}
        		Logger.i(LOG_TAG, "P2PTunnelAgent_Abort("+nStart+")");
        		if(m_commApis!=null)
				{
					m_commApis.P2PTunnelAgent_Disconnect(nStart);	
				}
        		Logger.i(LOG_TAG, "P2PTunnelAgent_Disconnect("+nStart+")");
        		remote_SID = -1;
				nStart = -1;
			}
			
		} catch( Exception ex )
		{
			ex.printStackTrace();
		}
		if(udpCmdPort!=null)
		{
			// Waits up to 60 polls of 50 ms, about 3 s. If the listener still reports running, the
			// reference is kept and teardown continues anyway.
			for(int j=0;j<60;j++)
			{
				boolean stat = udpCmdPort.checkUDPCmdPortStat();
				if (!stat) {
					udpCmdPort = null;
					Logger.i(LOG_TAG,"UDPcmdPort class Relase");
					sendSyslog(sysserverip,"UDPcmdPort class Relase");
					break;
				}
				Logger.i(LOG_TAG,"UDPcmdPort class Relase Fail");
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {			
					e.printStackTrace();
				}
			}	
		}
		if(tutkWatchdog!=null)
		{
			// The reader's bRunflg starts true and goes false only when its loop exits, so this
			// waits for the real end of the thread.
			for(int j=0;j<60;j++)
			{
				boolean stat = tutkWatchdog.checkWatchdogStat();
				if (!stat) {
					tutkWatchdog = null;
					Logger.i(LOG_TAG,"tutkWatchdog class Relase");
					sendSyslog(sysserverip,"tutkWatchdog class Relase");
					break;
				}
				Logger.i(LOG_TAG,"tutkWatchdog class Relase Fail");
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {			
					e.printStackTrace();
				}
			}	
		}
		if(p2pclient!=null)
		{
			p2pclient.stop();
			p2pclient = null;
		}
		// With m_commApis cleared, later start(), add_ and del_ calls return early.
		m_commApis = null;
		nStart = -1;
        m_nMapP2pCmd = -1;
        m_nMapP2pSipCmd = -1;	
	    m_nMapP2pSipAudio = -1;
	    m_nMapP2pSipVideo = -1;

		Logger.d(LOG_TAG, "=================== p2pclient stop ============================= end\n");	
	}

	/**
	 * Performs one connect attempt and reports back only through retsid, connectflg and loginflg,
	 * which start() polls.
	 */
	private class Tutkconnect extends Thread {
        private String name;
    	private String strUID;
		private String username;
		private String password;
		private int nsize;
		
		public Tutkconnect(String strUID,String username,String password,int size) {
	    	this.strUID = strUID;
	    	this.username = username;
	    	this.password = password;
	    	this.nsize = size;
	    }
		public void run()
		{
	        // A fixed substitute for null credentials keeps length() and concatenation below from
	        // failing.
	        String placeholder = "FUCK";
	        
	        if( strUID == null )
	        	strUID = new String(placeholder);
	        
	        if( username == null )
	        	username = new String(placeholder);
	        
	        if( password == null )
	        	password = new String(placeholder);

	        Logger.i(LOG_TAG, strUID+", "+username+", "+nsize);
	        Logger.i(LOG_TAG, "==== PhoneID : " + username + " ======");	        
	        
            // Username and password are each NUL-padded to 64 characters
            if( username.length() < 64 )
            {
            	while( username.length() < 64 )
            		username += "\0";
            }
            
            if( password.length() < 64 )
            {
            	while( password.length() < 64 )
            		password += "\0";
            }
            
            // Longer values are not cut, so the buffer is 128 bytes only when both fit in 64
            // characters and encode as one byte each; "abc" plus "xyz" gives 64 + 64 = 128.
            byte[] user = (username+password).getBytes();
            int[] ret = new int[1];
            
            int abortRet = -1;
            
            if( m_commApis != null )
            	abortRet = m_commApis.P2PTunnelAgent_Abort(0);
            
			Logger.i(LOG_TAG, "Start Community P2PTunnelAgent_Connect["+abortRet+"]........");
			sendSyslog(sysserverip,"Start Community P2PTunnelAgent_Connect["+abortRet+"]........");
            int sid = -1;
            if( m_commApis != null )
            	sid = m_commApis.P2PTunnelAgent_Connect(strUID, user, user.length, ret);
	            
            // retsid is set before connectflg is cleared, because start() reads retsid as soon as
            // it sees connectflg at 0.
            retsid = sid;
            connectflg =0;
            
            Logger.i(LOG_TAG, "P2PTunnelAgent_Connect(.)=" + sid );
            sendSyslog(sysserverip,"P2PTunnelAgent_Connect(.)=" + sid );
            Logger.i(LOG_TAG, "P2PTunnelAgent_Connect(.) Error Message = " + ret[0] );
            sendSyslog(sysserverip,"P2PTunnelAgent_Connect(.) Error Message = " + ret[0] );

            if( sid >= 0 )
            {
            	// Cleared so the first channel-1 id packet of this session sets up the SIP command
            	// mapping again.
            	remote_SID = -1;
            	int re = abortRet;
            	if(m_commApis != null)
            	{
                	re = m_commApis.P2PTunnel_SetBufSize(sid, nsize); 
                	
            	}                	
                Logger.i(LOG_TAG, "P2PTunnel_SetBufSize SID["+sid+"], result=>" + re);
                sendSyslog(sysserverip,"P2PTunnel_SetBufSize SID["+sid+"], result=>" + re);
                
   				String type ="";
				St_SInfo SInfo = new St_SInfo();
				IOTCAPIs.IOTC_Session_Check(sid, SInfo);
				System.out.println("info.Mode==>" + SInfo.Mode);
				// Modes 0, 1 and 2 are reported as P2P, Relay and LAN; any other mode leaves
				// TunnelType empty.
				switch (SInfo.Mode) {
				case 0:	type = "P2P"; break;
				case 1: type = "Relay"; break;
				case 2:	type = "LAN"; break;
				}
				Logger.i("Tunnel type", type);
				TunnelType = type;
				

                int errno = IOTCAPIs.IOTC_Session_Channel_ON(sid,1);
				
				if(errno!=IOTC_ER_NoERROR)
				{
					Logger.i(LOG_TAG, "IOTC_Session_Channel_ON-1(WATCHDOG_CHANNEL) Error");
					sendSyslog(sysserverip,"IOTC_Session_Channel_ON-1(WATCHDOG_CHANNEL) Error");
				} else {
					Logger.i(LOG_TAG, "IOTC_Session_Channel_ON-1(WATCHDOG_CHANNEL) OK");
					sendSyslog(sysserverip,"IOTC_Session_Channel_ON-1(WATCHDOG_CHANNEL) OK");
				}
				
				errno = IOTCAPIs.IOTC_Session_Channel_ON(sid,2);
				
				if(errno!=IOTC_ER_NoERROR)
				{
					Logger.i(LOG_TAG, "IOTC_Session_Channel_ON-2(TUTKAUDIO_CHANNEL) Error");
					sendSyslog(sysserverip,"IOTC_Session_Channel_ON-2(TUTKAUDIO_CHANNEL) Error");
				} else {
					Logger.i(LOG_TAG, "IOTC_Session_Channel_ON-2(TUTKAUDIO_CHANNEL) OK");
					sendSyslog(sysserverip,"IOTC_Session_Channel_ON-2(TUTKAUDIO_CHANNEL) OK");
				}
                
                // The helpers start only on a successful connect. Their fields are set from this
                // thread and read later by stop().
                udpCmdPort = new UDPCmdPort();
                udpCmdPort.start();
                tutkWatchdog = new TUTK_WATCHDOG();
                tutkWatchdog.start();
                
                                
           		if( m_commApis != null )		         
           			m_nMapWeb = m_commApis.P2PTunnelAgent_PortMapping(sid, pdvp2pclientdefine.WEB_MAPPING_LOCAL_PORT, pdvp2pclientdefine.WEB_MAPPING_REMOTE_PORT);
           		Logger.i(LOG_TAG, "WEB P2PTunnelAgent_PortMapping(8001, 8008)=" + m_nMapWeb);
           		sendSyslog(sysserverip,"WEB P2PTunnelAgent_PortMapping(8001, 8008)=" + m_nMapWeb);
            }
            // Cleared last on both success and failure; start() will not launch another attempt
            // until it is 0.
            loginflg = 0;
            Logger.i(LOG_TAG, "Tutkconnect run over ret vale="+retsid);
            sendSyslog(sysserverip,"Tutkconnect run over ret vale="+retsid);
		}

    }
	
	/**
	 * Listens on loopback CMD_PROXY_PORT and matches each whole datagram against fixed command
	 * words. Unknown words are ignored.
	 */
	private class UDPCmdPort extends Thread
    {        
        private boolean bKeepRunning = true;
        private boolean bRunflg = false;
        
        public void run()
        {
        	   try 
        	   {
               String cmdstr;
                
                   socket_a = new DatagramSocket(pdvp2pclientdefine.CMD_PROXY_PORT, InetAddress.getByName("127.0.0.1"));
                   Logger.i("UDP_Proxy_Ctrl", "UDP Proxy Ctrl Port Start");
                   sendSyslog(sysserverip,"UDP_Proxy_Ctrl UDP Proxy Ctrl Port Start");
                   // Set only after the bind succeeds. If binding fails it stays false, so stop()
                   // stops waiting at once.
                   bRunflg=true;
                   while (bKeepRunning) {                    
                       // Each datagram is read into a 1500-byte buffer; anything longer is cut.
                       byte[] buf = new byte[1500];
                       DatagramPacket dp = new DatagramPacket(buf, 1500);
                       socket_a.receive(dp);

                       // Only the received bytes are copied, so commands must match exactly with
                       // no trailing newline or padding.
                       byte[] cmdbuf = new byte[dp.getLength()];
                       System.arraycopy(dp.getData(),dp.getOffset(),cmdbuf,0,dp.getLength());

                       cmdstr = new String(cmdbuf);
                       Logger.i("UDP_Proxy_Ctrl", "Proxy Ctrl Cmd : "+cmdstr);
                       
                       if(cmdstr.equals("tutkcmdon"))
                       {
                    	   Logger.i("UDP_Proxy_Ctrl", "TUTK CMD Port ON"); 
                       }
                       else if(cmdstr.equals("tutkcmdoff"))
                       {
                    	   Logger.i("UDP_Proxy_Ctrl", "TUTK CMD Port OFF");
                      
                           del_tutkcmd_tunnel();
                       }
                       else if(cmdstr.equals("sipcmd1on"))
                       {
                           Logger.i("UDP_Proxy_Ctrl", "SIP CMD1 Port ON");
                           
                           // sipcmd1on to sipcmd4on map to tunnel ids 0 to 3.
                           add_sipcmd_tunnel(0);
                       }                       
                       else if(cmdstr.equals("sipcmd2on"))
                       {
                    	   Logger.i("UDP_Proxy_Ctrl", "SIP CMD2 Port ON");
                           
                           add_sipcmd_tunnel(1);
                       }
                       else if(cmdstr.equals("sipcmd3on"))
                       {   
                    	   Logger.i("UDP_Proxy_Ctrl", "SIP CMD3 Port ON");
                   
                           add_sipcmd_tunnel(2);
                       }
                       else if(cmdstr.equals("sipcmd4on"))
                       {
                    	   Logger.i("UDP_Proxy_Ctrl", "SIP CMD4 Port ON");
                  
                           add_sipcmd_tunnel(3);
                       }
                       else if(cmdstr.equals("sipcmdoff"))
                       {
                    	   Logger.i("UDP_Proxy_Ctrl", "SIP CMD Port OFF");
                   
                           del_sipcmd_tunnel();
                       }                      
                       else if(cmdstr.equals("sipavon"))
                       {
                    	   Logger.i("UDP_Proxy_Ctrl", "SIP A/V Port ON");
                    	   
                    	   add_sipav_tunnel();
                       }
                       else if(cmdstr.equals("sipavoff"))
                       {
                    	   Logger.i("UDP_Proxy_Ctrl", "SIP A/V Port OFF");
                       }
                       else if(cmdstr.equals("stopUDPCmdPort"))
                       {
                    	   Logger.i("UDP_Proxy_Ctrl", "stopUDPCmdPort Stop");
                    	   
                    	   // The loop ends after this datagram; the socket is then closed below.
                    	   bKeepRunning = false;
                       }
                       else if(cmdstr.equals("tunnel_link_fail"))
                       {
                    	   Logger.i( "UDP_Proxy_Ctrl", "tunnel_link_fail message");
                    	   
                    	   // Forwarded to the app as a "community_message" broadcast whose
                    	   // "community_cmd" extra is "tunnel_link_fail".
                    	   Intent i = new Intent("community_message");
                    	   i.putExtra("community_cmd", "tunnel_link_fail");
                    	   mContext.sendBroadcast(i);
                       }
                   }

           }catch (Throwable e) {
               e.printStackTrace();
           }
           // Closing frees the port for the next session, and clearing bRunflg releases stop()'s
           // wait.
           if (socket_a != null) {
        	   socket_a.close();
               socket_a = null;
			   bRunflg=false;           
			}
           Logger.i("UDP_Proxy_Ctrl", "UDP Proxy Ctrl Port Stop");
           sendSyslog(sysserverip,"UDP_Proxy_Ctrl UDP Proxy Ctrl Port Stop");
        }
        boolean checkUDPCmdPortStat()
    	{
    		return bRunflg;
    	}
    }
	/**
	 * Reads channel 1 of the session. Short packets starting with '[' carry the remote id and
	 * protocol version; all other data goes to the RTP client's parser.
	 */
	private class TUTK_WATCHDOG extends Thread
	{	
	    private volatile boolean bKeepRunning = true;
	    private boolean bRunflg = true;

	    private int channel = 1;
	    private int bufLength = 1388;
        private byte[] buf = new byte[bufLength];
        
	    public void run()
	    {
	        Logger.i("WATCHDOG CMD", "Watchdog cmd reader Start?" );
	        
	        while(bKeepRunning)
	        {
	        	// The reader is started before start() copies retsid into nStart, so it may first
	        	// see -1 and wait in 1 s steps.
	        	if(nStart <0 ) 
	        	{
	        		 try 
	        		 {
	      				Thread.sleep(1000);
	      				} catch (InterruptedException e) {
	      				e.printStackTrace();
	      				}
	        		continue ;
	        	}
	        	try {	        		
		        	int ret = IOTCAPIs.IOTC_Session_Read(nStart, buf, bufLength, 1500, channel);
				     	if(ret>0)
				     	{   
				     		if(p2pclient!=null)					     		
				     		{
				     			// Short packets starting with '[' carry the remote SID digit and protocol version
				     			if(buf[0]==(byte)'[' && ret <=16)
				     			{
				     				byte[] tmpwdcmd = new byte[ret];
				     				System.arraycopy(buf, 0, tmpwdcmd, 0, ret);
				     				String sWdCmd = new String(tmpwdcmd);
				     				// The second byte is an ASCII digit, so "[2" gives 2 because
				     				// '2' is 0x32 and 0x32 - 0x30 = 2.
				     				int sid = tmpwdcmd[1]-0x30;
				     				Logger.i(LOG_TAG, "===>>>Watchdog cmd["+sid+"] : " + sWdCmd );
				     				
				     				// The first id sets up the SIP command mapping; a different id
				     				// stops it and maps the new one, and a repeated id changes
				     				// nothing.
				     				if(remote_SID == -1)
				                    {
				     					remote_SID = sid;
				     					add_sipcmd_tunnel(remote_SID); 				                   
				                    }                        
				                    else if(remote_SID != sid)
				                    {
				                    	del_sipcmd_tunnel();
				                    	remote_SID = sid;
				                    	add_sipcmd_tunnel(remote_SID); 
				                    }
				     				
				     				// A third byte of ')' selects protocol version 1 and anything
				     				// else version 0, for example "[2)" gives version 1. The value
				     				// is stored in PVer and passed to the RTP client with the
				     				// session id.
				     				if(tmpwdcmd[2]==(byte)')')
				     				{
				     					Logger.i(LOG_TAG, "===>>> Device support V2 protocol" );
				     					PVer = 1;
				     					p2pclient.set_protocol_ver(1, nStart);
    				     			}
				     				else
				     				{
				     					PVer = 0;
				     					p2pclient.set_protocol_ver(0, nStart);
				     				}
				     			}
				     			else
				     			{
				     				p2pclient.parser_IOTC_data(buf,ret);
				     			}
				     				
				     				
				     		}
				     	}
	        	}catch (Exception e1) {
        			// Read or parse errors are printed and the loop keeps running.
        			System.err.println(e1);
	        	}
	        	
	        }
	        // Cleared only after the loop exits; checkWatchdogStat() reports this to stop().
	        bRunflg = false;
	        Logger.i("WATCHDOG CMD", "Watchdog cmd reader Stop");	
	    }
	    
	    public void kill()
	    {
	    	bKeepRunning = false;	    	
	    }

	    boolean checkWatchdogStat()
    	{
    		return bRunflg;
    	}
	}
	
	public void add_tutkcmd_tunnel()
	{ 
    	if( m_commApis == null )
			return;
		
		// Needs a live session in nStart; the returned index is kept so del_tutkcmd_tunnel can
		// stop the same mapping.
		m_nMapP2pCmd = m_commApis.P2PTunnelAgent_PortMapping(nStart, pdvp2pclientdefine.CMD_MAPPING_LOCAL_PORT, pdvp2pclientdefine.CMD_MAPPING_REMOTE_PORT);
		Logger.i(LOG_TAG, "P2PTunnelAgent_PortMapping(19002, 53506)=" + m_nMapP2pCmd);
		sendSyslog(sysserverip,"P2PTunnelAgent_PortMapping(19002, 53506)=" + m_nMapP2pCmd);
		if( p2pclient != null )
       	 p2pclient.addtutkcmdtunnel();
	}
	
	public void del_tutkcmd_tunnel()
	{
		if( m_commApis == null )
			return;
		
		// Guarded by the index, so repeated calls do nothing after the first.
		if( m_nMapP2pCmd >= 0 )
		{
			m_commApis.P2PTunnelAgent_StopPortMapping(m_nMapP2pCmd);
			m_nMapP2pCmd = -1;
			Logger.i(LOG_TAG, "P2PTunnelAgent_StopPortMapping(19002, 53506)=" + m_nMapP2pCmd);
			sendSyslog(sysserverip,"P2PTunnelAgent_StopPortMapping(19002, 53506)=" + m_nMapP2pCmd);
		}		
	}
	

	public void add_sipcmd_tunnel(int id)
	{
		if( m_commApis == null )
			return;

        // The id offsets each remote port. For id 5 the command and RTSP ports are base + 5, audio
        // is SIP_AUDIO_MAPPING_REMOTE_PORT1 + 1 and video is that audio port + 4. For ids below 4,
        // audio uses the first base. The 55052 starting value is always replaced.
        int port = pdvp2pclientdefine.SIP_CMD_MAPPING_REMOTE_PORT + id ;
        int tcpRtspPort = pdvp2pclientdefine.TCPRTSP_CMD_MAPPING_REMOTE_PORT + id ;
        int audioPort = 55052 + id ;

        if(id<4)
        {
        	audioPort  = pdvp2pclientdefine.SIP_AUDIO_MAPPING_REMOTE_PORT + id ;
        }
        else
        {
        	audioPort  = pdvp2pclientdefine.SIP_AUDIO_MAPPING_REMOTE_PORT1 + (id-4) ;
        }

        int videoPort = audioPort + 4 ;

        // Each call replaces the four stored indices, so del_sipcmd_tunnel and del_sipav_tunnel
        // can stop only the latest mappings.
        m_nMapP2pSipCmd = m_commApis.P2PTunnelAgent_PortMapping(nStart, pdvp2pclientdefine.SIP_CMD_MAPPING_LOCAL_PORT, port);
        Logger.i(LOG_TAG, "[" + id + "]SIP CMD P2PTunnelAgent_PortMapping(19004, "+port+")=" + m_nMapP2pSipCmd);
        sendSyslog(sysserverip,"[" + id + "]SIP CMD P2PTunnelAgent_PortMapping(19004, "+port+")=" + m_nMapP2pSipCmd);

        m_nMapP2pSipAudio = m_commApis.P2PTunnelAgent_PortMapping(nStart, pdvp2pclientdefine.SIP_AUDIO_MAPPING_LOCAL_PORT, audioPort);
        Logger.i(LOG_TAG, "[" + id + "]Audio P2PTunnelAgent_PortMapping(19012, "+audioPort+")=" + m_nMapP2pSipAudio);
        sendSyslog(sysserverip,"[" + id + "]Audio P2PTunnelAgent_PortMapping(19012, "+audioPort+")=" + m_nMapP2pSipAudio);

        m_nMapP2pSipVideo = m_commApis.P2PTunnelAgent_PortMapping(nStart, pdvp2pclientdefine.SIP_VIDEO_MAPPING_LOCAL_PORT, videoPort);
        Logger.i(LOG_TAG, "[" + id + "]Video P2PTunnelAgent_PortMapping(19014, "+videoPort+")=" + m_nMapP2pSipVideo);
        sendSyslog(sysserverip,"[" + id + "]Video P2PTunnelAgent_PortMapping(19014, "+videoPort+")=" + m_nMapP2pSipVideo);

        m_nMapP2pTcpRtspCmd = m_commApis.P2PTunnelAgent_PortMapping(nStart, pdvp2pclientdefine.TCPRTSP_CMD_MAPPING_LOCAL_PORT, tcpRtspPort);
        Logger.i(LOG_TAG, "[" + id + "]TCP RTSP P2PTunnelAgent_PortMapping(55441, "+tcpRtspPort+")=" + m_nMapP2pTcpRtspCmd);
        sendSyslog(sysserverip,"[" + id + "]TCP RTSP P2PTunnelAgent_PortMapping(55441, "+tcpRtspPort+")=" + m_nMapP2pTcpRtspCmd);
       
        if(p2pclient!=null)
    	{
        	// The RTP client is switched into SIP command mode before its command tunnel is added.
        	p2pclient.setSipcmdtm(1);
    	}
		// Kept only for the log lines in del_sipcmd_tunnel.
		sipcmdremote = port;
		tcprtspcmdremote = tcpRtspPort;
		
        if(p2pclient!=null)
    	{
        	p2pclient.addsipcmdtunnel();
		}
	}

	
	public void del_sipcmd_tunnel()
	{
		if( m_commApis == null )
			return;
		
        if( m_nMapP2pSipCmd >= 0 )
        {
        	// The field is cleared before the RTP client is told, and the copied index is used to
        	// stop the mapping. Audio and video mappings are left to del_sipav_tunnel.
        	int mapIndex = m_nMapP2pSipCmd;
        	m_nMapP2pSipCmd = -1;
        	if( p2pclient != null )
        		p2pclient.delsipcmdtunnel();
        	m_commApis.P2PTunnelAgent_StopPortMapping(mapIndex);
        	Logger.i(LOG_TAG, "SIP CMD P2PTunnelAgent_StopPortMapping(19004, "+sipcmdremote+")=" + m_nMapP2pSipCmd);
        	sendSyslog(sysserverip,"SIP CMD P2PTunnelAgent_StopPortMapping(19004, "+sipcmdremote+")=" + m_nMapP2pSipCmd);
            if(p2pclient!=null)
        	{
            	p2pclient.setSipcmdtm(0);
        	}
        }
        if( m_nMapP2pTcpRtspCmd >= 0 )
        {
        	m_commApis.P2PTunnelAgent_StopPortMapping(m_nMapP2pTcpRtspCmd);
        	m_nMapP2pTcpRtspCmd = -1;
        	Logger.i(LOG_TAG, "TCP RTSP CMD P2PTunnelAgent_StopPortMapping(55441, "+tcprtspcmdremote+")=" + m_nMapP2pTcpRtspCmd);
        	sendSyslog(sysserverip,"TCP RTSP CMD P2PTunnelAgent_StopPortMapping(19004, "+tcprtspcmdremote+")=" + m_nMapP2pTcpRtspCmd);
        }       
	}
	
	
	public void add_sipav_tunnel()
	{
		    	
		if(p2pclient!=null)
    	{
			p2pclient.addsipavtunnel();
    	}
		
	}
	
	public void del_sipav_tunnel()
	{
		// Tells the device on channel 1 with a reliable write before the mappings are stopped;
		// this runs even when m_commApis is null.
		IOTCAPIs.IOTC_Session_Write_Reliable(nStart, "del_sipav_tunnel".getBytes(), "del_sipav_tunnel".getBytes().length, 1, 2000);
		
		if( m_commApis == null )
			return;
		
        // Each mapping is stopped only if its index is set, so a second call stops nothing.
        if( m_nMapP2pSipAudio >= 0 )
        {
        	m_commApis.P2PTunnelAgent_StopPortMapping(m_nMapP2pSipAudio);
        	m_nMapP2pSipAudio = -1;
        	Logger.i(LOG_TAG, "Audio P2PTunnelAgent_StopPortMapping(19012, 55048)=" + m_nMapP2pSipAudio);
        	sendSyslog(sysserverip,"Audio P2PTunnelAgent_StopPortMapping(19012, 55048)=" + m_nMapP2pSipAudio);
        }
        if( m_nMapP2pSipVideo >= 0 )
        {
        	m_commApis.P2PTunnelAgent_StopPortMapping(m_nMapP2pSipVideo);
        	m_nMapP2pSipVideo = -1;
        	Logger.i(LOG_TAG, "Video P2PTunnelAgent_StopPortMapping(19014, 55052)=" + m_nMapP2pSipVideo);
        	sendSyslog(sysserverip,"Video P2PTunnelAgent_StopPortMapping(19014, 55052)=" + m_nMapP2pSipVideo);
        }         
	}

	public void send_pdv410x_cmd(String cmd)
	{
		// Commands are dropped without notice when no RTP client exists.
		if(p2pclient!=null)
    	{
			p2pclient.sendpdv4100cmd(cmd);
    	}
	}
	
	public int get_tutk_alive()
	{
		// -1 means no RTP client exists; otherwise the client's own value is returned.
		if( p2pclient != null )
			return p2pclient.checktutkalive();
			
		return -1;
	}
	
	/**
	 * Must be called only between a successful start() and stop(), while p2pclient is set.
	 */
	public String getpdv410xstatus()
	{
		return p2pclient.getPDV410XStatus();
	}
	
	/**
	 * Same rule as above: requires the RTP client created by a successful start().
	 */
	public int getpdvsipstatus(int i)
	{
		return p2pclient.getSipInviteStatus(i);
	}
	
	/**
	 * Returns the first non-loopback address of the requested family in enumeration order,
	 * upper-cased. An IPv6 zone is stripped, so "FE80::1%WLAN0" becomes "FE80::1". It returns an
	 * empty string when none is found or on any error.
	 */
	public static String getIPAddress(boolean useIPv4) {
    try {
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface intf : interfaces) {
            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
            for (@SuppressWarnings("hiding")
			InetAddress addr : addrs) {
                if (!addr.isLoopbackAddress()) {
                    String sAddr = addr.getHostAddress().toUpperCase();
                    boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                    if (useIPv4) {
                        if (isIPv4)
                        {
                            return sAddr;
                        }
                    } else {
                        if (!isIPv4) {
                            int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                            return delim<0 ? sAddr : sAddr.substring(0, delim);
                        }
                    }
                }
            }
        }
        return "";
    } catch (Exception ex) {
    } // for now eat exceptions
    return "";
 }
	/**
	 * Does nothing when no server is set. Otherwise each message gets its own thread, so logging
	 * never blocks the caller on the network.
	 */
	public void sendSyslog(String serverip,String servermessage)
	{
		if (serverip==null)
		{
			return ;
		}
		if (serverip.equals(""))
		{
			return ;
		}
		SyslogClient sl_cl = new SyslogClient(serverip, servermessage);
		sl_cl.start();
	}
	/**
	 * Sends one RFC 3164 message over UDP to the default syslog port with facility USER and
	 * severity informational.
	 */
	public class SyslogClient extends Thread
	{
		String serverip,servermessage;

		public SyslogClient(String serverip,String servermessage)
		{
			this.serverip = serverip;
			this.servermessage = servermessage;
		}

		@Override
		public void run() {
			UdpSyslogMessageSender messageSender = new UdpSyslogMessageSender();
			messageSender.setDefaultMessageHostname("sender.example");
			messageSender.setDefaultAppName("ProxyApp");
			messageSender.setDefaultFacility(Facility.USER);
			messageSender.setDefaultSeverity(Severity.INFORMATIONAL);
			messageSender.setSyslogServerHostname(serverip);
			messageSender.setSyslogServerPort(UdpSyslogMessageSender.DEFAULT_SYSLOG_PORT);
			messageSender.setMessageFormat(MessageFormat.RFC_3164);
			try 
			{
				messageSender.sendMessage(servermessage);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends one datagram with the given command text from a new local socket to the local event
	 * loop at UDP_LIBEVENT_CMD_PORT on loopback.
	 */
	public class Libevent_cmd extends Thread {

		byte[] buf;        
		DatagramSocket socket_a;

		public Libevent_cmd(String cmd){
			buf = cmd.getBytes();
		}
        
		public void run(){
			try {
                          
				socket_a = new DatagramSocket();
                
				try {
					String cmdstr = new String(buf);
					Logger.i(LOG_TAG, "libevent_ctrl_cmd : " + cmdstr);	
                    
                    DatagramPacket dp = new DatagramPacket(buf, buf.length,
                        InetAddress.getByName("127.0.0.1"), pdvp2pclientdefine.UDP_LIBEVENT_CMD_PORT);
					socket_a.send(dp);
                                    
					socket_a.close();
                                
				} catch (Exception ex) {
					System.err.println(ex);
				}
                      
			} catch (SocketException e1) {                         
				e1.printStackTrace();
			}
                  
		}
   	}
}
