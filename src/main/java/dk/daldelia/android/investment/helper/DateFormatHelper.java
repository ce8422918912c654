package dk.daldelia.android.investment.helper;

import dk.daldelia.android.MobilebankApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * DateFormatHelper is a class for returning a date format for a specific language.
 */
public class DateFormatHelper {
	/**
	 * Keys are the language codes from Locale.getLanguage. Languages that are not listed get null
	 * from getDateFormat.
	 */
	private static Map<String, String> langToDatePattern = new HashMap<>();

	static {
		langToDatePattern.put("da", "dd-MM-yyyy");
		langToDatePattern.put("fo", "dd-MM-yyyy");
		langToDatePattern.put("en", "dd/MM/yyyy");
		langToDatePattern.put("sv", "yyyy-MM-dd");
		langToDatePattern.put("no", "dd.MM.yyyy");
		langToDatePattern.put("nb", "dd.MM.yyyy");
		langToDatePattern.put("nn", "dd.MM.yyyy");
	}

	/**
	 * Return a DataFormat instance for the passed language, as found in {@link #langToDatePattern}.
	 *
	 * @param lang the ISO 639 language code to return a DateFormat for
	 * @return the DateFormat for the specified language or null if the language has no support.
	 */
	public static DateFormat getDateFormat(String lang) {
		String datePattern = langToDatePattern.get(lang);

		if (datePattern != null) {
			// A new SimpleDateFormat is created on every call because instances are not thread
			// safe. It uses the default locale and time zone.
			return new SimpleDateFormat(datePattern);
		}

		return null;
	}

	/**
	 * Return a DataFormat instance for the applications current language
	 *
	 * @return the DateFormat for the current selected language or null if the language has no support.
	 */
	public static DateFormat getDateFormat() {
		// The pattern is chosen by language only, so the country part of the locale has no effect.
		return getDateFormat(MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.getLanguage());
	}
}
