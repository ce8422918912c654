/*
 * Defines a fixed set of languages, each pairing a locale with a coloured and a gray flag resource
 * and optional number-format overrides. Each formatter starts from the platform formatter for the
 * locale and passes through modifyFormatter, which applies the group size, grouping character and
 * decimal separator where set and blanks the currency symbol. The getters then differ only in the
 * base instance and in how many fraction digits they keep.
 */
package dk.daldelia.android.configuration;

import dk.daldelia.android.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class Language {

    /**
     * Sentinels meaning keep the locale's own setting: a separator is overridden only when it is
     * not 0, grouping only when the size is above -1.
     */
    private static final char CHAR_DEFAULT = 0;
    private static final int GROUP_SIZE_DEFAULT = -1;

    public static final Language DA_DK = new Language(new Locale("da", "DK"), R.drawable.flag_denmark,
            R.drawable.flag_denmark_gray);
    public static final Language EN_GB = new Language(new Locale("en", "GB"), R.drawable.flag_united_kingdom,
            R.drawable.flag_united_kingdom_gray);
    /**
     * Norwegian variants group digits in threes with a space and use a comma decimal separator, so
     * 1234.5 formats as "1 234,50" through getCurrencyFormatter.
     */
    public static final Language NB_NO = new Language(new Locale("nb", "NO"), R.drawable.flag_norway,
            R.drawable.flag_norway_gray, 3, ' ', ',', "Bokmål");
    public static final Language NN_NO = new Language(new Locale("nn", "NO"), R.drawable.flag_norway,
            R.drawable.flag_norway_gray, 3, ' ', ',', "Nynorsk");
    public static final Language XX_DK = new Language(new Locale("xx", "DK"), R.drawable.flag_denmark,
					 R.drawable.flag_denmark_gray, GROUP_SIZE_DEFAULT,
					 CHAR_DEFAULT, CHAR_DEFAULT, "Nøgler");
	public static final Language SV_SE = new Language(new Locale("sv", "SE"), R.drawable.flag_sweden,
			R.drawable.flag_sweden_gray);
    public static final Language FO_FO = new Language(new Locale("fo", "FO"), R.drawable.flag_faroe_islands,
            R.drawable.flag_faroe_islands_gray);

	public final Locale locale;
	public final int flagResource;
	public final int flagResourceGray;
	private final int groupSize;
	private final char groupChar;
	private final char decimalSeperator;
	public final String displayName;

    private Language(final Locale locale, final int flagResource, final int flagResourceGray, final int groupSize,
                final char groupChar, final char decimalSeperator, final String displayName) {
		this.locale = locale;
		this.flagResource = flagResource;
		this.flagResourceGray = flagResourceGray;
		this.groupSize = groupSize;
		this.groupChar = groupChar;
		this.decimalSeperator = decimalSeperator;
		this.displayName = displayName;
	}

    private Language(final Locale locale, final int flagResource, final int flagResourceGray, final int groupSize,
                final char groupChar, final char decimalSeperator) {
		// Without an explicit name, the display name is the language's name written in that same
		// language.
		this(locale, flagResource, flagResourceGray, groupSize, groupChar, decimalSeperator, locale.getDisplayLanguage(locale));
	}

    private Language(final Locale locale, final int flagResource, final int flagResourceGray) {
        this(locale, flagResource, flagResourceGray, GROUP_SIZE_DEFAULT, CHAR_DEFAULT, CHAR_DEFAULT);
	}

	public NumberFormat getCurrencyFormatter() {
        // The cast relies on the locale's NumberFormat being a DecimalFormat; the fraction digits
        // are then fixed at exactly two.
        final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(locale);
		modifyFormatter(decimalFormat);
		decimalFormat.setMinimumFractionDigits(2);
		decimalFormat.setMaximumFractionDigits(2);
		return decimalFormat;
	}

	public NumberFormat getCurrencyWithoutDecimalsFormatter() {
        final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(locale);
		modifyFormatter(decimalFormat);
		// Zero fraction digits, so values are rounded with DecimalFormat's default half-even mode.
		decimalFormat.setMinimumFractionDigits(0);
		decimalFormat.setMaximumFractionDigits(0);
		return decimalFormat;
	}

	public DecimalFormat getBigDecimalFormatter() {
        // Uses the currency instance, so the locale's currency pattern and fraction digits stay
        // while modifyFormatter removes the symbol.
        final DecimalFormat baseFormatter = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
		modifyFormatter(baseFormatter);
		return baseFormatter;
	}

	private void modifyFormatter(final DecimalFormat decimalFormat) {
		if (groupSize > GROUP_SIZE_DEFAULT) {
            decimalFormat.setGroupingSize(groupSize);
            decimalFormat.setGroupingUsed(true);
        }
		final DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
		// The currency symbol is blanked so currency-pattern output carries no symbol.
		symbols.setCurrencySymbol("");
		if (decimalSeperator != CHAR_DEFAULT) symbols.setDecimalSeparator(decimalSeperator);
		// The monetary separator is copied from the decimal separator so currency patterns use the
		// same separator as plain numbers.
		symbols.setMonetaryDecimalSeparator(symbols.getDecimalSeparator());
		if (groupChar != CHAR_DEFAULT) symbols.setGroupingSeparator(groupChar);
		// getDecimalFormatSymbols hands back a copy, so the changes take effect only once set
		// back.
		decimalFormat.setDecimalFormatSymbols(symbols);
	}
}
