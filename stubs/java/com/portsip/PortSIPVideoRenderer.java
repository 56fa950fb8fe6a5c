/*
 * Stand-in for the PortSIP VoIP SDK's video renderer (the SDK is not served here): a plain View
 * that the SDK would draw the far end's video into.
 */
package com.portsip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PortSIPVideoRenderer extends View {
    public PortSIPVideoRenderer(Context context) {
        super(context);
    }

    public PortSIPVideoRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void release() {
        // Nothing to free: no video is drawn here.
    }
}
