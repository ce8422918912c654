/*
 * Unchangeable REST model of a rate together with its date and unit, which Jackson fills through
 * the annotated constructor; the getters only hand the values back.
 */
package dk.daldelia.android.sharedpayment.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.RestApiModel;

import org.joda.time.LocalDate;

/**
 * Model that represents a currency rate with its date and unit.
 */
public class CurrencyRate implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private final LocalDate date;
    private final double rate;
    private final long unit;

    /**
     * With default Jackson settings, a missing "rate" or "unit" arrives as 0 because both are
     * primitives, while a missing "date" arrives as null.
     */
    @JsonCreator
    public CurrencyRate(@JsonProperty("date") LocalDate date,
                        @JsonProperty("rate") double rate,
                        @JsonProperty("unit") long unit) {
        this.date = date;
        this.rate = rate;
        this.unit = unit;
    }

    public LocalDate getDate() {
        return date;
    }

    public double getRate() {
        return rate;
    }

    public long getUnit() {
        return unit;
    }
}
