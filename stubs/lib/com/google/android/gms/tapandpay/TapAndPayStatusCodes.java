/*
 * Stand-in for TapAndPayStatusCodes of Google's TapAndPay SDK, which no public Maven registry serves.
 * Only the status codes the app tells apart (wallet/googlepay/GooglePayWalletManager.kt).
 */
package com.google.android.gms.tapandpay;

public final class TapAndPayStatusCodes {

    /** Google Pay is installed but holds no wallet yet. */
    public static final int TAP_AND_PAY_NO_ACTIVE_WALLET = 3002;
    /** Google Pay is not there (or the app may not use it). */
    public static final int TAP_AND_PAY_UNAVAILABLE = 3001;
    /** No token with the asked reference id. */
    static final int TAP_AND_PAY_TOKEN_NOT_FOUND = 3003;

    private TapAndPayStatusCodes() {
    }
}
