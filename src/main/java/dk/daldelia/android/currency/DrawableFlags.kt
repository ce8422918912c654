/*
 * Maps two-letter country codes to flag drawables, with a smaller grayscale set, and falls back to
 * a transparent drawable when a code has no entry. Both maps are filled once in the object's
 * initializer and are only read afterwards. Callers can look up a flag by a raw string, which is
 * trimmed first, or by a CurrencyType, whose country type name is used as the key.
 */
package dk.daldelia.android.currency

import dk.daldelia.android.model.enumeration.CurrencyType

import java.util.HashMap

object DrawableFlags {
    /**
     * Keys are uppercase two-letter codes and lookups are case-sensitive, so "dk" gets the
     * transparent fallback rather than the Danish flag.
     */
    private val mapFlags: HashMap<String, Int>
    /**
     * Covers only GB, DK, NO, SE and FO; any other code falls back to the transparent drawable,
     * not to the color flag.
     */
    private val mapFlagsGray: HashMap<String, Int>

    /**
     * Exposed as a static method so Java callers can use DrawableFlags.getFlagResource without
     * going through INSTANCE.
     */
    @JvmStatic
    fun getFlagResource(countryCode: String): Int {
        // Strips leading and trailing characters up to and including space, so " DK\n" becomes
        // "DK" and maps to flag_denmark.
        val countryCodeFinal =
            countryCode.trim { it <= ' ' }
        return if (mapFlags.containsKey(countryCodeFinal)) {
            mapFlags[countryCodeFinal]!!
        } else {
            R.drawable.transparent_background
        }
    }

    @JvmStatic
    fun getFlagResource(currencyCode: CurrencyType): Int {
        // No trimming here; the key is the enum constant name of the currency's country type.
        val countryCodeFinal: String = currencyCode.countryType.name
        return if (mapFlags.containsKey(countryCodeFinal)) {
            mapFlags[countryCodeFinal]!!
        } else {
            R.drawable.transparent_background
        }
    }

    fun getFlagResourceGrayscale(countryCode: String): Int {
        val countryCodeFinal =
            countryCode.trim { it <= ' ' }
        return if (mapFlagsGray.containsKey(countryCodeFinal)) {
            mapFlagsGray[countryCodeFinal]!!
        } else {
            R.drawable.transparent_background
        }
    }

    /**
     * Runs once, when the object is first used, so both maps are complete before any lookup; each
     * entry is a plain put, and a repeated key keeps its last value.
     */
    init {
        mapFlags = HashMap()
        mapFlags["FO"] = R.drawable.flag_faroe_islands
        mapFlags["DK"] = R.drawable.flag_denmark
        mapFlags["DE"] = R.drawable.flag_germany
        mapFlags["AU"] = R.drawable.flag_australia
        mapFlags["BG"] = R.drawable.flag_bulgaria
        mapFlags["BR"] = R.drawable.flag_brasil
        mapFlags["CA"] = R.drawable.flag_canada
        mapFlags["CH"] = R.drawable.flag_switzerland
        mapFlags["CN"] = R.drawable.flag_china
        mapFlags["CZ"] = R.drawable.flag_czech_republic
        mapFlags["CZ"] = R.drawable.flag_czech_republic
        mapFlags["EU"] = R.drawable.flag_eu
        mapFlags["GB"] = R.drawable.flag_united_kingdom
        mapFlags["HK"] = R.drawable.flag_hong_kong
        mapFlags["HR"] = R.drawable.flag_croatia
        mapFlags["HU"] = R.drawable.flag_hungary
        mapFlags["ID"] = R.drawable.flag_indonesia
        mapFlags["JP"] = R.drawable.flag_japan
        mapFlags["LU"] = R.drawable.flag_luxembourg
        mapFlags["FR"] = R.drawable.flag_france
        mapFlags["MT"] = R.drawable.flag_malta
        mapFlags["SK"] = R.drawable.flag_slovakia
        mapFlags["SI"] = R.drawable.flag_slovenia
        mapFlags["PT"] = R.drawable.flag_portugal
        mapFlags["NL"] = R.drawable.flag_netherlands
        mapFlags["IT"] = R.drawable.flag_italy
        mapFlags["IE"] = R.drawable.flag_ireland
        mapFlags["GR"] = R.drawable.flag_greece
        mapFlags["FI"] = R.drawable.flag_finland
        mapFlags["ES"] = R.drawable.flag_spain
        mapFlags["EE"] = R.drawable.flag_estonia
        mapFlags["CY"] = R.drawable.flag_cyprus
        mapFlags["BE"] = R.drawable.flag_belgium
        mapFlags["AT"] = R.drawable.flag_austria
        mapFlags["ZA"] = R.drawable.flag_south_africa
        mapFlags["US"] = R.drawable.flag_usa
        mapFlags["TR"] = R.drawable.flag_turkey
        mapFlags["TH"] = R.drawable.flag_thailand
        mapFlags["SG"] = R.drawable.flag_singapore
        mapFlags["SE"] = R.drawable.flag_sweden
        mapFlags["RU"] = R.drawable.flag_russia
        mapFlags["RO"] = R.drawable.flag_romania
        mapFlags["PL"] = R.drawable.flag_poland
        mapFlags["PH"] = R.drawable.flag_philippines
        mapFlags["NZ"] = R.drawable.flag_new_zealand
        mapFlags["NO"] = R.drawable.flag_norway
        mapFlags["MY"] = R.drawable.flag_malaysia
        mapFlags["MX"] = R.drawable.flag_mexico
        mapFlags["LV"] = R.drawable.flag_latvia
        mapFlags["LT"] = R.drawable.flag_lithuania
        mapFlags["KR"] = R.drawable.flag_korea
        mapFlags["EG"] = R.drawable.flag_egypt
        mapFlags["SA"] = R.drawable.flag_saudi_arabia
        mapFlags["IN"] = R.drawable.flag_india
        mapFlags["IL"] = R.drawable.flag_israel
        mapFlags["QA"] = R.drawable.flag_qatar
        mapFlags["PK"] = R.drawable.flag_pakistan
        mapFlags["KE"] = R.drawable.flag_kenya
        mapFlags["IS"] = R.drawable.flag_iceland

        // Grayscale flag images
        mapFlagsGray = HashMap()
        mapFlagsGray["GB"] = R.drawable.flag_united_kingdom_gray
        mapFlagsGray["DK"] = R.drawable.flag_denmark_gray
        mapFlagsGray["NO"] = R.drawable.flag_norway_gray
        mapFlagsGray["SE"] = R.drawable.flag_sweden_gray
        mapFlagsGray["FO"] = R.drawable.flag_faroe_islands_gray
    }
}
