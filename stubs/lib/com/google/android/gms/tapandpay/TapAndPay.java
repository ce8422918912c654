/*
 * Stand-in for TapAndPay of Google's TapAndPay SDK (Google Pay push provisioning), which no public
 * Maven registry serves. Written from the app's callers only (wallet/googlepay): the constants the
 * app maps its server values onto, the data-change callback and the client factory.
 */
package com.google.android.gms.tapandpay;

import android.app.Activity;

public final class TapAndPay {

    public static final int TOKEN_PROVIDER_MASTERCARD = 3;
    public static final int TOKEN_PROVIDER_VISA = 4;
    public static final int CARD_NETWORK_MASTERCARD = 3;
    public static final int CARD_NETWORK_VISA = 4;
    /** The state of a card that has no token in the wallet. */
    public static final int TOKEN_STATE_UNTOKENIZED = 1;
    /** The state of a card whose token is in the wallet and can pay. */
    public static final int TOKEN_STATE_ACTIVE = 5;

    private TapAndPay() {
    }

    /** Told when the cards in the Google Pay wallet change. */
    public interface DataChangedListener {
        void onDataChanged();
    }

    public static TapAndPayClient getClient(Activity activity) {
        return new TapAndPayClient(activity);
    }
}
