/*
 * Orders currencies by their localized names using String.compareTo, which is case-sensitive and
 * compares by character code.
 */
package dk.daldelia.android.currency

import dk.daldelia.android.currency.model.Currency

import java.util.Comparator

class CurrencyComparator(val lang: String) : Comparator<Currency> {

  override fun compare(lhs: Currency, rhs: Currency): Int {
    return lhs.localizedCurrencyName.compareTo(rhs.localizedCurrencyName)
  }
}
