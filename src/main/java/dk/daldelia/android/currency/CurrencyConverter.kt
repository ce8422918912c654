/*
 * Converts amounts between two currencies from their quoted rates and units, and formats both the
 * source and the converted amounts with each currency's code.
 */
package dk.daldelia.android.currency

import dk.daldelia.android.MobilebankConfiguration
import dk.daldelia.android.currency.model.Currency
import dk.daldelia.android.model.Amount

import kotlin.math.roundToLong

class CurrencyConverter(private val currencyFrom: Currency, private val currencyTo: Currency) {

  val rate: Double

  private val unitAdjustment: Double

  init {
    // Ratio of the target rate to the source rate, scaled by 100; source rate 100 and target rate
    // 200 give 200.
    rate = currencyTo.currencyRate.rate.toDouble() / currencyFrom.currencyRate.rate.toDouble() * 100.0
    unitAdjustment = currencyFrom.currencyRate.unit.toDouble() / currencyTo.currencyRate.unit
  }

  private fun getCalculatedNumber(amount: Long): Long {
    return convertDouble(amount.toDouble()).roundToLong()
  }

  fun convertDouble(amount: Double): Double {
    // Undoes the scaling by 100: with rate 200 and unit adjustment 1, an amount of 1000 becomes
    // 1000 / 200 * 100 = 500.
    return amount / (rate * unitAdjustment) * 100.0
  }

  fun getFormattedAmount(amount: Long): String {
    return MobilebankConfiguration.getInstance().formatAmount(Amount(amount), false) + " " + currencyFrom.currencyCode
  }

  fun getFormattedCalculatedNumber(amount: Long): String {
    return MobilebankConfiguration.getInstance().formatAmount(Amount(getCalculatedNumber(amount)), false) + " " + currencyTo.currencyCode
  }
}
