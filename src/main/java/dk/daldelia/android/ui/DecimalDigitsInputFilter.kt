/*
 * Accepts a text edit only if the resulting text still looks like a number with at most
 * numDecimals digits after the decimal separator, using the app locale's decimal and grouping
 * separators. The pattern is built once; filter builds the full text the edit would produce and
 * tests it against that pattern.
 */
package dk.daldelia.android.ui

import android.text.InputFilter
import android.text.Spanned

import dk.daldelia.android.MobilebankApplication

import java.text.DecimalFormatSymbols
import java.util.regex.Pattern

class DecimalDigitsInputFilter(numDecimals: Int) : InputFilter {

    var mPattern: Pattern
    private val DECIMAL_SEPARATOR: Char
    private val GROUPING_SEPARATOR: Char

    init {
        DECIMAL_SEPARATOR = DecimalFormatSymbols.getInstance(MobilebankApplication.getMobilbankApplication().languageLocale.locale).getDecimalSeparator()
        GROUPING_SEPARATOR = DecimalFormatSymbols.getInstance(MobilebankApplication.getMobilbankApplication().languageLocale.locale).getGroupingSeparator()

        // With decimal separator ',' and numDecimals 2, "12,34" matches, but "12,345" does not
        // because it has three digits after the separator.
        mPattern = Pattern.compile("^[0-9|" + GROUPING_SEPARATOR
                + "]*" + DECIMAL_SEPARATOR + "?[0-9]{0," + numDecimals
                + "}$")
    }

    /**
     * The resulting text is everything before the replaced range, then the inserted text, then
     * everything after it. Returning "" rejects the edit, and returning null keeps the input
     * unchanged.
     */
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length)
        val matcher = mPattern.matcher(result)
        return if (!matcher.matches()) "" else null
    }

}
