/*
 * Stand-in for the intercom maker's SDK part that holds its server addresses (not served here).
 * Both point at this machine unless the SDK's caller sets them.
 */
package tw.gigatech.sdk;

public class Parameter {
    /** The tunnel server's address. */
    public static String g_TutkIP = "127.0.0.1";
    /** The SIP service's address that the register tunnel relays from. */
    public static String g_ReegaServiceIP = "127.0.0.1";
}
