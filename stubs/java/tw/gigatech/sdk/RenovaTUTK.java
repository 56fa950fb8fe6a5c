/*
 * Stand-in for the intercom maker's SDK part that holds the settings its caller gives it (not served
 * here): the keep-alive notification's text and icons, and each tunnel service's login. The caller
 * sets them before it starts a service; the services write CommunityCall_interconn.
 */
package tw.gigatech.sdk;

public class RenovaTUTK {
    public static CharSequence APPNAME_ID;
    public static CharSequence g_KeepAliveMessage;
    /** Resource ids of the notification's icons. */
    public static int SMALL_ICON_ID;
    public static int BIG_ICON_ID;
    /** The keep-alive notification's id; 0 lets each service use its own. */
    public static int NOTIFICATION_KEEPALIVE;
    public static boolean CommunityCall_interconn;

    public static String RegisterLoginUID = "";

    public static String CommunityCall_LoginUID = "";
    public static String CommunityCall_UserName = "";
    public static String CommunityCall_LoginPassword = "";

    public static String SysdoorLoginUID = "";
    public static String SysdoorLoginUser = "";
    public static String SysdoorLoginPassword = "";
}
