/*
 * Stand-in for the intercom maker's SDK part that receives a tap on a tunnel service's keep-alive
 * notification (not served here): it brings the app to the front.
 */
package tw.gigatech.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SdkNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
