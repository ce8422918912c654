/*
 * Stand-in for issuer.UserAddress of Google's TapAndPay SDK, which no public Maven registry serves.
 * A plain value object with the builder and getters the app calls (wallet/addtowallet,
 * wallet/googlepay).
 */
package com.google.android.gms.tapandpay.issuer;

public class UserAddress {

    private String name;
    private String companyName;
    private String address1;
    private String address2;
    private String address3;
    private String address4;
    private String address5;
    private String postalCode;
    private String locality;
    private String administrativeArea;
    private String countryCode;
    private String phoneNumber;

    private UserAddress() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getName() { return name; }
    public String getCompanyName() { return companyName; }
    public String getAddress1() { return address1; }
    public String getAddress2() { return address2; }
    public String getAddress3() { return address3; }
    public String getAddress4() { return address4; }
    public String getAddress5() { return address5; }
    public String getPostalCode() { return postalCode; }
    public String getLocality() { return locality; }
    public String getAdministrativeArea() { return administrativeArea; }
    public String getCountryCode() { return countryCode; }
    public String getPhoneNumber() { return phoneNumber; }

    public static final class Builder {
        private final UserAddress address = new UserAddress();

        public Builder setName(String name) { address.name = name; return this; }
        public Builder setAddress1(String address1) { address.address1 = address1; return this; }
        public Builder setAddress2(String address2) { address.address2 = address2; return this; }
        public Builder setPostalCode(String postalCode) { address.postalCode = postalCode; return this; }
        public Builder setLocality(String locality) { address.locality = locality; return this; }
        public Builder setAdministrativeArea(String area) { address.administrativeArea = area; return this; }
        public Builder setCountryCode(String countryCode) { address.countryCode = countryCode; return this; }
        public Builder setPhoneNumber(String phoneNumber) { address.phoneNumber = phoneNumber; return this; }

        public UserAddress build() {
            return address;
        }
    }
}
