/*
 * Maps two-letter country codes to flag drawable resources, with a smaller table of gray variants.
 * Both tables are filled once in the object's init block and only read afterwards. Each lookup
 * trims the input first and returns transparent_background when no entry matches. The currency
 * overload turns a currency into its country type's name and reuses the colored country-code
 * lookup.
 */
package dk.daldelia.android.transfer.model

import dk.daldelia.android.model.enumeration.CurrencyType
import dk.daldelia.android.transfer.R

object DrawableFlags {

    /**
     * Keys are uppercase codes matched case-sensitively, so "dk" misses and yields the fallback
     * drawable.
     */
    private val mapFlags: HashMap<String, Int>
    /**
     * Holds only five countries. A code found in mapFlags but not here, such as "DE", gets
     * transparent_background from the grayscale lookup rather than a colored flag.
     */
    private val mapFlagsGray: HashMap<String, Int>

    init {
        // define the default map of country to flag resource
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
        mapFlags["CZ"] = R.drawable.flag_czech_republic // CZECH REPUBLIC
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
        mapFlags["SI"] = R.drawable.flag_slovenia // SLOVENIA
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

        mapFlagsGray = HashMap()
        mapFlagsGray["GB"] = R.drawable.flag_united_kingdom_gray
        mapFlagsGray["DK"] = R.drawable.flag_denmark_gray
        mapFlagsGray["NO"] = R.drawable.flag_norway_gray
        mapFlagsGray["SE"] = R.drawable.flag_sweden_gray
        mapFlagsGray["FO"] = R.drawable.flag_faroe_islands_gray
    }

    fun getFlagResource(countryCode: String): Int {
        // The predicate it <= ' ' strips spaces and control characters from both ends, so " SE\n"
        // resolves to flag_sweden. An empty or unknown code returns transparent_background.
        return mapFlags[countryCode.trim { it <= ' ' }] ?: R.drawable.transparent_background
    }

    @JvmStatic
    fun getFlagResource(currencyCode: CurrencyType): Int {
        // The enum constant name of countryType is the key, so this resolves only when that name
        // equals one of the codes above.
        return getFlagResource(currencyCode.countryType.name)
    }

    fun getFlagResourceGrayscale(countryCode: String): Int {
        // Uses the same trimming and fallback as getFlagResource, but against the five-entry gray
        // table.
        return mapFlagsGray[countryCode.trim { it <= ' ' }] ?: R.drawable.transparent_background
    }
}
