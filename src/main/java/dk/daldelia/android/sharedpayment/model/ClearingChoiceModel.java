/*
 * Holds the two flags straks and sameDay for the REST API, with plain accessors; both read false
 * until set.
 */
package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.model.RestApiModel;

public class ClearingChoiceModel implements RestApiModel {
    private boolean straks;
    private boolean sameDay;

    public boolean isStraks() {
        return straks;
    }

    public void setStraks(boolean straks) {
        this.straks = straks;
    }

    public boolean isSameDay() {
        return sameDay;
    }

    public void setSameDay(boolean sameDay) {
        this.sameDay = sameDay;
    }
}
