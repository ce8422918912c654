/*
 * Lists the clearing options and pairs each with string resource ids for its title and its info
 * text. Unknown carries 0 for both, a value Android never assigns to a resource, so text lookups
 * have to skip it.
 */
package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.sharedpayment.R;

public enum ClearingChoice {
    // @formatter:off
    Express(R.string.transfer_straksclearing_title, R.string.transfer_straksclearing_info_label), //
    Intraday(R.string.transfer_dayclearing_day_title, R.string.transfer_dayclearing_dayInfo_label), //
    Standard(R.string.transfer_dayclearing_standard_title, R.string.transfer_dayclearing_standardInfo_label), //
    Unknown(0, 0);
    // @formatter:on

    private final int titleId;
    private final int infoId;

    ClearingChoice(final int titleId, final int infoId) {
        this.titleId = titleId;
        this.infoId = infoId;
    }

    public int getTitleId() {
        return this.titleId;
    }

    public int getInfoId() {
        return this.infoId;
    }
}
