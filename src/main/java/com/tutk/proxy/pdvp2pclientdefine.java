/*
 * Holds fixed port numbers for the proxy: pairs of local and remote ports for tunnel mappings of
 * the command channel, SIP control, RTSP over TCP, SIP audio and SIP video, plus a device UDP
 * command port and a pair of web ports.
 */
package com.tutk.proxy;

public interface pdvp2pclientdefine {
    public static final int CMD_MAPPING_LOCAL_PORT = 19002;
    public static final int CMD_MAPPING_REMOTE_PORT = 53506;
    public static final int CMD_PROXY_PORT = 19032;


	/**
	 * SIP
	 */
	
	//SIP controll
	public static final int SIP_CMD_MAPPING_LOCAL_PORT = 19004;
	public static final int SIP_CMD_MAPPING_REMOTE_PORT = 55040;
	
	public static final int TCPRTSP_CMD_MAPPING_LOCAL_PORT = 55441;
	public static final int TCPRTSP_CMD_MAPPING_REMOTE_PORT = 54784;
	
	//SIP Audio
	public static final int SIP_AUDIO_MAPPING_LOCAL_PORT = 19012;
	/**
	 * Audio and video each have a second remote port (the constants ending in 1) but only one
	 * local port.
	 */
	public static final int SIP_AUDIO_MAPPING_REMOTE_PORT = 55048;
	public static final int SIP_AUDIO_MAPPING_REMOTE_PORT1 = 55056;
	
	//SIP Video
	public static final int SIP_VIDEO_MAPPING_LOCAL_PORT = 19014;
	public static final int SIP_VIDEO_MAPPING_REMOTE_PORT = 55052;
	public static final int SIP_VIDEO_MAPPING_REMOTE_PORT1 = 55060;
	


	/**
	 * 设备监听的端口
	 */
	
	//设备UDP控制端口
	public static final int UDP_LIBEVENT_CMD_PORT = 19001;
	
	//WEB端口
	public static final int WEB_MAPPING_LOCAL_PORT     = 8001;    
	public static final int WEB_MAPPING_REMOTE_PORT  = 8008;

}
