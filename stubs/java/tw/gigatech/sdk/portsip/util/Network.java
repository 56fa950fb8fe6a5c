/*
 * Stand-in for the intercom maker's SDK part that watches the device's network (not served here).
 * The tunnel services only create it.
 */
package tw.gigatech.sdk.portsip.util;

import android.content.Context;

public class Network {
    public Network(Context context) {
    }
}
