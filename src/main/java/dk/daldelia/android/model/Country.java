/*
 * Mutable serializable bean for a country's ISO code, localized name and currency type; it has
 * only the implicit no-argument constructor, so every field stays null until its setter runs.
 */
package dk.daldelia.android.model;

import dk.daldelia.android.model.enumeration.CurrencyType;

public class Country implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private CurrencyType currencyType;

    private String isoCountryCode;

    private String localizedName;

    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    public void setIsoCountryCode(String isoCountryCode) {
        this.isoCountryCode = isoCountryCode;
    }

    public String getLocalizedName() {
        return localizedName;
    }

    public void setLocalizedName(String localizedName) {
        this.localizedName = localizedName;
    }

    public CurrencyType getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(CurrencyType currencyType) {
        this.currencyType = currencyType;
    }

}
