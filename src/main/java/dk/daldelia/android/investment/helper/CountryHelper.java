/*
 * Maps a country's ISO code to a flag drawable for DK, FI, NO and SE.
 */
package dk.daldelia.android.investment.helper;

import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CountryCode;

public class CountryHelper {

	public static int getCountryFlag(CountryCode countryCode) {
		switch (countryCode.getIsoCountryCode()) {
			case "DK" :
				return R.drawable.dk;
			case "FI" :
				return R.drawable.fi;
			case "NO" :
				return R.drawable.no;
			case "SE" :
				return R.drawable.se;
			default:
				// Any other code returns 0, which is never a valid resource id, so callers must
				// treat it as "no flag".
				return 0;
		}
	}

}
