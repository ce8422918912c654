package dk.daldelia.android.investment.ui

import android.text.InputFilter
import android.text.Spanned
import dk.daldelia.android.MobilebankApplication
import java.text.DecimalFormatSymbols
import java.util.regex.Pattern

/**
 * Input filter that limits the number of decimal digits that are allowed to be entered.
 */
class DecimalDigitsInputFilter(numDecimals: Int) : InputFilter {

    /**
     * Read once at construction, so a later change of app locale is not seen by this filter.
     */
    private val DECIMAL_SEPARATOR: Char = DecimalFormatSymbols
            .getInstance(MobilebankApplication.getMobilbankApplication().languageLocale.locale).decimalSeparator
    private val GROUPING_SEPARATOR: Char = DecimalFormatSymbols
            .getInstance(MobilebankApplication.getMobilbankApplication().languageLocale.locale).groupingSeparator

    // The pattern is matched against the text the edit would give.
    private val regexPattern: String = "^[0-9|$GROUPING_SEPARATOR]*" +
            "$DECIMAL_SEPARATOR?[0-9]{0,$numDecimals}$"
    private var mPattern: Pattern = Pattern.compile(regexPattern)

    /**
     * The result of the edit is tested, so any edit that leaves a valid number is taken. Returning
     * null accepts the input unchanged and returning an empty string rejects it.
     */
    override fun filter(source: CharSequence, start: Int, end: Int, dest:
    Spanned, dstart: Int, dend: Int): CharSequence? = if (mPattern.matcher(dest.replaceRange(dstart, dend, source.subSequence(start, end)))
            .matches()) null else ""
}
