/*
 * Stand-in for TapPay's card input form (the TapPay SDK is not served here): a plain layout with
 * fields for the card number, the due date (MM/YY) and the CCV. On every change it tells its
 * listener whether the entry is complete enough to ask for a prime.
 */
package tech.cherri.tpdirect.api;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

public class TPDForm extends LinearLayout {
    public interface OnFormUpdateListener {
        void onFormUpdated(Status status);
    }

    public static final class Status {
        private final boolean canGetPrime;

        Status(boolean canGetPrime) {
            this.canGetPrime = canGetPrime;
        }

        public boolean isCanGetPrime() {
            return canGetPrime;
        }
    }

    final EditText cardNumber;
    final EditText dueDate;
    final EditText ccv;
    private OnFormUpdateListener listener;

    public TPDForm(Context context) {
        this(context, null);
    }

    public TPDForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        cardNumber = addField("Card number");
        dueDate = addField("MM/YY");
        ccv = addField("CCV");
    }

    public void setOnFormUpdateListener(OnFormUpdateListener listener) {
        this.listener = listener;
        listener.onFormUpdated(new Status(canGetPrime()));
    }

    boolean canGetPrime() {
        return luhnValid(cardNumber.getText().toString())
                && dueDate.getText().toString().matches("(0[1-9]|1[0-2])/\\d{2}")
                && ccv.getText().toString().matches("\\d{3,4}");
    }

    private EditText addField(String hint) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onFormUpdated(new Status(canGetPrime()));
                }
            }
        });
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    private static boolean luhnValid(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }
}
