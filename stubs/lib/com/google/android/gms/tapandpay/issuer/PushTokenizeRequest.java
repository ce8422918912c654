/*
 * Stand-in for issuer.PushTokenizeRequest of Google's TapAndPay SDK, which no public Maven registry
 * serves. Holds what the app hands to Google Pay when it adds a card (wallet/googlepay).
 */
package com.google.android.gms.tapandpay.issuer;

public class PushTokenizeRequest {

    private byte[] opaquePaymentCard;
    private int network;
    private int tokenServiceProvider;
    private String displayName;
    private String lastDigits;
    private UserAddress userAddress;

    private PushTokenizeRequest() {
    }

    public byte[] getOpaquePaymentCard() { return opaquePaymentCard; }
    public int getNetwork() { return network; }
    public int getTokenServiceProvider() { return tokenServiceProvider; }
    public String getDisplayName() { return displayName; }
    public String getLastDigits() { return lastDigits; }
    public UserAddress getUserAddress() { return userAddress; }

    public static final class Builder {
        private final PushTokenizeRequest request = new PushTokenizeRequest();

        public Builder setOpaquePaymentCard(byte[] opaquePaymentCard) { request.opaquePaymentCard = opaquePaymentCard; return this; }
        public Builder setNetwork(int network) { request.network = network; return this; }
        public Builder setTokenServiceProvider(int provider) { request.tokenServiceProvider = provider; return this; }
        public Builder setDisplayName(String displayName) { request.displayName = displayName; return this; }
        public Builder setLastDigits(String lastDigits) { request.lastDigits = lastDigits; return this; }
        public Builder setUserAddress(UserAddress userAddress) { request.userAddress = userAddress; return this; }

        public PushTokenizeRequest build() {
            return request;
        }
    }
}
