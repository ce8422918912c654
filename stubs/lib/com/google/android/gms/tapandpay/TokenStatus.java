/*
 * Stand-in for TokenStatus of Google's TapAndPay SDK, which no public Maven registry serves.
 * The state of one token in the wallet and whether it is the wallet's default card.
 */
package com.google.android.gms.tapandpay;

public class TokenStatus {

    private final int tokenState;
    private final boolean selected;

    TokenStatus(int tokenState, boolean selected) {
        this.tokenState = tokenState;
        this.selected = selected;
    }

    public int getTokenState() {
        return tokenState;
    }

    public boolean isSelected() {
        return selected;
    }
}
