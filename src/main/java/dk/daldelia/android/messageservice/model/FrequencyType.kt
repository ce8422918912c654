/*
 * Enumerates the schedule choices for a subscription. Each constant holds a label read from the
 * app's string resources once, when the enum class initializes. Because toString returns that
 * label, a constant shows as its label wherever it is turned into text, and later resource or
 * locale changes are not picked up.
 */
package dk.daldelia.android.messageservice.model

import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.messageservice.R

/**
 * The application instance must already exist before any constant is first touched, because every
 * label is read during class initialization.
 */
enum class FrequencyType(val day: String) {
    /**
     * A null from getString throws a NullPointerException, which stops the class from
     * initialising.
     */
    EVERY_MONDAY(
        MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_monday_label)
    ),
    EVERY_TUESDAY(
        MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_tuesday_label)
    ),
    EVERY_WEDNESDAY(
        MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_wednesday_label)
    ),
    EVERY_THURSDAY(
        MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_thursday_label)
    ),
    EVERY_FRIDAY(
        MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_friday_label)
    ),
    EVERY_SATURDAY(
        MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_saturday_label)
    ),
    EVERY_SUNDAY(
        MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_sunday_label)
    ),
    EVERY_FIRST_OF_MONTH(
        MobilebankApplication.getMobilbankApplication().getString(R.string.notification_frequency_beginningofmonth_label)
    ),
    EVERY_END_OF_MONTH(
        MobilebankApplication.getMobilbankApplication().getString(R.string.notification_frequency_endofmonth_label)
    ),
    MONTHLY(
        MobilebankApplication.getMobilbankApplication().getString(R.string.notification_frequency_monthly_label)
    );

    /**
     * Returns the captured label, so name() and not toString() yields the constant's identifier.
     */
    override fun toString(): String {
        return day;
    }
}
