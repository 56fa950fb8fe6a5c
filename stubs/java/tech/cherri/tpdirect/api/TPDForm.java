/*
 * Stand-in for TapPay's card input form (the TapPay SDK is not served here): a plain layout that
 * the card screen holds.
 */
package tech.cherri.tpdirect.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TPDForm extends LinearLayout {
    public TPDForm(Context context) {
        super(context);
    }

    public TPDForm(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
