package dk.daldelia.android.messageservice.model

import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.messageservice.R

import java.util.Objects

/**
 * Every label is read from app resources when the enum class first initialises, so the application
 * instance must already exist by then.
 */
enum class FrequencyType(val day: String) {
    /**
     * requireNonNull throws a NullPointerException with this message if getString returns null,
     * which stops the class from initialising.
     */
    EVERY_MONDAY(
        Objects.requireNonNull(
            MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_monday_label),
            "getMobilbankApplication(\u2026app_weekday_monday_label) must not be null"
        )
    ),
    EVERY_TUESDAY(
        Objects.requireNonNull(
            MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_tuesday_label),
            "getMobilbankApplication(\u2026pp_weekday_tuesday_label) must not be null"
        )
    ),
    EVERY_WEDNESDAY(
        Objects.requireNonNull(
            MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_wednesday_label),
            "getMobilbankApplication(\u2026_weekday_wednesday_label) must not be null"
        )
    ),
    EVERY_THURSDAY(
        Objects.requireNonNull(
            MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_thursday_label),
            "getMobilbankApplication(\u2026p_weekday_thursday_label) must not be null"
        )
    ),
    EVERY_FRIDAY(
        Objects.requireNonNull(
            MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_friday_label),
            "getMobilbankApplication(\u2026app_weekday_friday_label) must not be null"
        )
    ),
    EVERY_SATURDAY(
        Objects.requireNonNull(
            MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_saturday_label),
            "getMobilbankApplication(\u2026p_weekday_saturday_label) must not be null"
        )
    ),
    EVERY_SUNDAY(
        Objects.requireNonNull(
            MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_sunday_label),
            "getMobilbankApplication(\u2026app_weekday_sunday_label) must not be null"
        )
    ),
    /**
     * The three month-based constants share this label mechanism with the weekdays, so toString
     * gives display text for all ten.
     */
    EVERY_FIRST_OF_MONTH(
        Objects.requireNonNull(
            MobilebankApplication.getMobilbankApplication().getString(R.string.notification_frequency_beginningofmonth_label),
            "getMobilbankApplication(\u2026y_beginningofmonth_label) must not be null"
        )
    ),
    EVERY_END_OF_MONTH(
        Objects.requireNonNull(
            MobilebankApplication.getMobilbankApplication().getString(R.string.notification_frequency_endofmonth_label),
            "getMobilbankApplication(\u2026equency_endofmonth_label) must not be null"
        )
    ),
    MONTHLY(
        Objects.requireNonNull(
            MobilebankApplication.getMobilbankApplication().getString(R.string.notification_frequency_monthly_label),
            "getMobilbankApplication(\u2026_frequency_monthly_label) must not be null"
        )
    );

    /**
     * Returns the localised label, not the constant name, so string concatenation or adapters show
     * display text; use name for a stable identifier.
     */
    override fun toString(): String {
        return day;
    }
}
