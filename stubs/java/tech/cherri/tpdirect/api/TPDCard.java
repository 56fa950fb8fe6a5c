/*
 * Stand-in for TapPay's card prime request (TapPay is a payment service, not rebuilt here). It
 * answers unpaid by default: getPrime reports a failure with an error status and message. Only
 * code among the tests may set `answersPaid`; the request then succeeds with a fresh prime, the
 * card's bin code and last four digits, an identifier derived from the card number and no
 * merchant affiliate codes. Either answer comes on the main thread, after the call returns.
 */
package tech.cherri.tpdirect.api;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class TPDCard {
    public static final int STATUS_UNPAID = -1;

    /** Set by test code alone; false (unpaid) otherwise. */
    public static volatile boolean answersPaid = false;

    public interface SuccessCallback {
        void onSuccess(String prime, CardInfo cardInfo, String cardIdentifier,
                MerchantReferenceInfo merchantReferenceInfo);
    }

    public interface FailureCallback {
        void onFailure(int status, String reportMsg);
    }

    public static final class CardInfo {
        private final String binCode;
        private final String lastFour;

        CardInfo(String binCode, String lastFour) {
            this.binCode = binCode;
            this.lastFour = lastFour;
        }

        public String getBinCode() {
            return binCode;
        }

        public String getLastFour() {
            return lastFour;
        }
    }

    public static final class MerchantReferenceInfo {
        private final List<String> affiliateCodes;

        MerchantReferenceInfo(List<String> affiliateCodes) {
            this.affiliateCodes = affiliateCodes;
        }

        public List<String> getAffiliateCodes() {
            return affiliateCodes;
        }
    }

    private final TPDForm form;
    private SuccessCallback successCallback;
    private FailureCallback failureCallback;

    public TPDCard(TPDForm form) {
        this.form = form;
    }

    public TPDCard onSuccessCallback(SuccessCallback callback) {
        successCallback = callback;
        return this;
    }

    public TPDCard onFailureCallback(FailureCallback callback) {
        failureCallback = callback;
        return this;
    }

    public void getPrime() {
        String number = form.cardNumber.getText().toString();
        boolean valid = form.canGetPrime();
        boolean paid = answersPaid;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!valid) {
                failureCallback.onFailure(STATUS_UNPAID, "The card entry is incomplete");
            } else if (!paid) {
                failureCallback.onFailure(STATUS_UNPAID, "Unpaid: the payment service is not available");
            } else {
                successCallback.onSuccess(UUID.randomUUID().toString().replace("-", ""),
                        new CardInfo(number.substring(0, 6), number.substring(number.length() - 4)),
                        sha256(number), new MerchantReferenceInfo(Collections.emptyList()));
            }
        });
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
