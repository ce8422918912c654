/*
 * Clearing speeds a future payment can use, each paired with a title and an info string resource
 * id.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.accounttransaction.R

enum class FuturePaymentClearingChoice(val titleId: Int, val infoId: Int) {
	Express(
		R.string.transfer_straksclearing_title,
		R.string.transfer_straksclearing_info_label
	),
	Intraday(
		R.string.transfer_dayclearing_day_title,
		R.string.transfer_dayclearing_dayInfo_label
	),
	Standard(
		R.string.transfer_dayclearing_standard_title,
		R.string.transfer_dayclearing_standardInfo_label
	),
	/**
	 * Both ids are 0, which Android never uses as a valid resource id, so Unknown has no text to
	 * show.
	 */
	Unknown(0, 0)
}
