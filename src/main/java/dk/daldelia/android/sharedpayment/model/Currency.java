/*
 * Unchangeable REST model of a selectable currency: its code, its rate and a display name. Jackson
 * builds it through the annotated constructor, matching each JSON property by name, and the
 * getters return exactly what was passed in.
 */
package dk.daldelia.android.sharedpayment.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.RestApiModel;
import dk.daldelia.android.model.enumeration.CurrencyType;

/**
 * Model that represents a currency selection item with currency code.
 */
public class Currency implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private final CurrencyType currencyCode;
    /**
     * The rate object is stored as given, not copied.
     */
    private final CurrencyRate currencyRate;
    private final String localizedCurrencyName;

    /**
     * With default Jackson settings, a property absent from the payload reaches this constructor
     * as null.
     */
    @JsonCreator
    public Currency(@JsonProperty("currencyCode") CurrencyType currencyCode,
                    @JsonProperty("currencyRate") CurrencyRate currencyRate,
                    @JsonProperty("localizedCurrencyName") String localizedCurrencyName) {
        this.currencyCode = currencyCode;
        this.currencyRate = currencyRate;
        this.localizedCurrencyName = localizedCurrencyName;
    }

    public CurrencyType getCurrencyCode() {
        return currencyCode;
    }

    public CurrencyRate getCurrencyRate() {
        return currencyRate;
    }

    public String getLocalizedCurrencyName() {
        return localizedCurrencyName;
    }
}
