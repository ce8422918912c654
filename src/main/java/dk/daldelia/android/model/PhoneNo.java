/*
 * Holds a phone number and a separately set localized form. setNumber may prefix the configured
 * MSISDN country code, while the one-argument constructor stores its number directly without that
 * step, so the two paths can leave different values for the same input.
 */
package dk.daldelia.android.model;

import android.text.TextUtils;

import dk.daldelia.android.MobilebankConfiguration;

public class PhoneNo implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String number;
    private String localizedNumber;

    public PhoneNo(String number) {
        super();
        this.number = number;
    }

    public PhoneNo() {
        super();
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String phoneNo) {
        // Numbers of a configured special length without a '+' get the country code prefixed
        if (!TextUtils.isEmpty(phoneNo) && MobilebankConfiguration.getInstance()
                .specialTelephoneNumberLengthRequirements().contains(Integer.valueOf(phoneNo.length()))
                && !phoneNo.startsWith("+"))
            phoneNo = MobilebankConfiguration.getInstance().getMsisdnCountryCode() + phoneNo;
        // Null, empty or already '+'-prefixed input is stored as given; for example, when 8 is a
        // configured length, an 8-character number becomes the country code followed by those 8
        // characters.
        this.number = phoneNo;
    }

    public String getLocalizedNumber() {
        return localizedNumber;
    }

    public void setLocalizedNumber(String localizedNumber) {
        this.localizedNumber = localizedNumber;
    }
}
