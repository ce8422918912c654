/*
 * Immutable amount: a long value with a scale, a currency and three optional preformatted display
 * strings. Every constructor funnels into the private Jackson creator, so a null currency is
 * replaced by the configured default when the object is built, which needs MobilebankConfiguration
 * to be available. The display strings are read from JSON but skipped when writing, and
 * changeCurrency and changeValue return new copies instead of mutating this one.
 */
package dk.daldelia.android.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.model.enumeration.CurrencyType;

public class Amount implements RestApiModel {
    private static final long serialVersionUID = 1L;

    /**
     * Built during class initialization with a null currency, so it takes whatever default
     * currency the configuration reports at that moment.
     */
    public static final Amount NULL_VALUE = new Amount(0L, 2, null, null, null, null);

    private final long value;
    private final int scale;
    private final CurrencyType currency;
    private final String localizedValue;
    private final String localizedValueWithCurrency;
    private final String roundedAmountWithCurrencySymbol;

    // A missing currency falls back to the configured default currency
    @JsonCreator
    private Amount(@JsonProperty("value") long value,
            @JsonProperty("scale") int scale,
            @JsonProperty("currency") CurrencyType currency,
            @JsonProperty("localizedValue") String localizedValue,
            @JsonProperty("localizedValueWithCurrency") String localizedValueWithCurrency,
            @JsonProperty("roundedAmountWithCurrencySymbol") String roundedAmountWithCurrencySymbol) {
        this.value = value;
        this.scale = scale;
        this.currency = currency == null ? MobilebankConfiguration.getInstance().getCurrency() : currency;
        this.localizedValue = localizedValue;
        this.localizedValueWithCurrency = localizedValueWithCurrency;
        this.roundedAmountWithCurrencySymbol = roundedAmountWithCurrencySymbol;
    }

    public Amount(long value) {
        // The null literal can only match the CurrencyType overload, not the int one, so this
        // yields scale 2 and the default currency.
        this(value, null);
    }

    public Amount(long value, int scale) {
        this(value, scale, null);
    }

    public Amount(long value, int scale, CurrencyType currency) {
        this(value, scale, currency, null, null, null);
    }

    public Amount(long value, CurrencyType currency) {
        this(value, 2, currency);
    }

    public long getValue() {
        return value;
    }

    public int getScale() {
        return scale;
    }

    public CurrencyType getCurrency() {
        return currency;
    }

    @JsonIgnore
    public String getLocalizedValue() {
        return localizedValue;
    }

    @JsonIgnore
    public String getLocalizedValueWithCurrency() {
        return localizedValueWithCurrency;
    }

    @JsonIgnore
    public String getRoundedAmountWithCurrencySymbol() {
        return roundedAmountWithCurrencySymbol;
    }

    public static Amount createDefaultAmount(long value) {
        return new Amount(value, MobilebankConfiguration.getInstance().getCurrency());
    }

    public Amount changeCurrency(CurrencyType newCurrency) {
        // Passing null falls back to the default currency; the three display strings are carried
        // over unchanged.
        return new Amount(value, scale, newCurrency, localizedValue, localizedValueWithCurrency,
                roundedAmountWithCurrencySymbol);
    }

    /**
     * Only the value changes; scale, currency and display strings are copied as they are.
     */
    public Amount changeValue(long value) {
        return new Amount(value, scale, currency, localizedValue, localizedValueWithCurrency,
                roundedAmountWithCurrencySymbol);
    }

}
