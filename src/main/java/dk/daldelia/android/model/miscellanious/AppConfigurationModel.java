/*
 * App-wide settings delivered by the REST API: bank identity, links and phone numbers, a minimum
 * required Android version, feature switches, a marketing banner, a country, a payment ceiling and
 * a list of disabled widgets. Each value is a plain field behind a getter and setter with no
 * validation. Two fields start non-empty: bankConfiguration gets a fresh instance and
 * requiredMinVersionAndroid starts at -1. Every other reference is null and every boolean false
 * until set.
 */
package dk.daldelia.android.model.miscellanious;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.Country;
import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

public class AppConfigurationModel implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String bankRegistrationNumber;
    /**
     * Created eagerly, so getBankConfiguration returns an object even when the payload omits it.
     * Only setBankConfiguration(null) makes it null.
     */
    private BankConfiguration bankConfiguration = new BankConfiguration();
    private String signUpUrl;
    /**
     * -1 marks that no minimum version was supplied, so any real version number compares above it.
     */
    private int requiredMinVersionAndroid = -1;
    private String updateLinkAndroid;
    private String siteId;
    private boolean enableDisplayClearingChoice;
    private boolean enableThirdPartyMenu;
    private boolean enableCardBlock;
    private String phoneNets;
    private String bannerLink;
    private String phoneHotline;
    private boolean enableGooglePay;
    /**
     * May be null. When present, BankMarketing.isActive tells whether the current time lies inside
     * its start and end window.
     */
    private BankMarketing bankMarketing;
    private Country country;
    /**
     * Null until set, and the Amount is stored as given with no range check here.
     */
    private Amount maxPaymentLimit;
    private boolean enableDisplayMyAdvisor;
    private boolean enableDisplayMyAdvisorPic;
    private boolean enableBiometricLogon;
    /**
     * Null when not supplied, not an empty list, so callers must check for null before iterating.
     * The getter returns the stored list itself, so changes made through it alter this model.
     */
    private ArrayList<String> disabledWidgets;

    public String getBankRegistrationNumber() {
        return bankRegistrationNumber;
    }

    public void setBankRegistrationNumber(String bankRegistrationNumber) {
        this.bankRegistrationNumber = bankRegistrationNumber;
    }

    public String getSignUpUrl() {
        return signUpUrl;
    }

    public void setSignUpUrl(String signUpUrl) {
        this.signUpUrl = signUpUrl;
    }

    public int getRequiredMinVersionAndroid() {
        return requiredMinVersionAndroid;
    }

    public void setRequiredMinVersionAndroid(int requiredMinVersionAndroid) {
        this.requiredMinVersionAndroid = requiredMinVersionAndroid;
    }

    public String getUpdateLinkAndroid() {
        return updateLinkAndroid;
    }

    public void setUpdateLinkAndroid(String updateLinkAndroid) {
        this.updateLinkAndroid = updateLinkAndroid;
    }

    /**
     * Read-only: there is no setSiteId, so no shown code assigns siteId after construction.
     */
    public String getSiteId() {
        return siteId;
    }

    public boolean isEnableDisplayClearingChoice() {
        return enableDisplayClearingChoice;
    }

    public void setEnableDisplayClearingChoice(boolean enableDisplayClearingChoice) {
        this.enableDisplayClearingChoice = enableDisplayClearingChoice;
    }

    public boolean isEnableThirdPartyMenu() {
        return enableThirdPartyMenu;
    }

    public void setEnableThirdPartyMenu(boolean enableThirdPartyMenu) {
        this.enableThirdPartyMenu = enableThirdPartyMenu;
    }

    public boolean isEnableCardBlock() {
        return enableCardBlock;
    }

    public void setEnableCardBlock(boolean enableCardBlock) {
        this.enableCardBlock = enableCardBlock;
    }

    public String getPhoneNets() {
        return phoneNets;
    }

    public void setPhoneNets(String phoneNets) {
        this.phoneNets = phoneNets;
    }

    public String getBannerLink() {
        return bannerLink;
    }

    public void setBannerLink(String bannerLink) {
        this.bannerLink = bannerLink;
    }

    public boolean isEnableGooglePay() {
        return enableGooglePay;
    }

    public void setEnableGooglePay(boolean enableGooglePay) {
        this.enableGooglePay = enableGooglePay;
    }

    public BankMarketing getBankMarketing() {
        return bankMarketing;
    }

    public void setBankMarketing(BankMarketing bankMarketing) {
        this.bankMarketing = bankMarketing;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public BankConfiguration getBankConfiguration() {
        return bankConfiguration;
    }

    public void setBankConfiguration(BankConfiguration bankConfiguration) {
        this.bankConfiguration = bankConfiguration;
    }

    public Amount getMaxPaymentLimit() {
        return maxPaymentLimit;
    }

    public void setMaxPaymentLimit(Amount maxPaymentLimit) {
        this.maxPaymentLimit = maxPaymentLimit;
    }

    public boolean isEnableDisplayMyAdvisor() {
        return enableDisplayMyAdvisor;
    }

    public void setEnableDisplayMyAdvisor(boolean enableDisplayMyAdvisor) {
        this.enableDisplayMyAdvisor = enableDisplayMyAdvisor;
    }

    public boolean isEnableDisplayMyAdvisorPic() {
        return enableDisplayMyAdvisorPic;
    }

    public void setEnableDisplayMyAdvisorPic(boolean enableDisplayMyAdvisorPic) {
        this.enableDisplayMyAdvisorPic = enableDisplayMyAdvisorPic;
    }

    public boolean isEnableBiometricLogon() {
        return enableBiometricLogon;
    }

    public void setEnableBiometricLogon(boolean enableBiometricLogon) {
        this.enableBiometricLogon = enableBiometricLogon;
    }

    public String getPhoneHotline() {
        return phoneHotline;
    }

    public void setPhoneHotline(String phoneHotline) {
        this.phoneHotline = phoneHotline;
    }

    public ArrayList<String> getDisabledWidgets() {
        return disabledWidgets;
    }

    /**
     * Stores the caller's list by reference, so later changes to that list show through
     * getDisabledWidgets.
     */
    public void setDisabledWidgets(ArrayList<String> disabledWidgets) {
        this.disabledWidgets = disabledWidgets;
    }
}
