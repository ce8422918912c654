/*
 * Immutable model of one currency as the REST API returns it. It pairs its CurrencyType code with
 * its CurrencyRate and a display name, and Jackson builds it through the annotated constructor.
 */
package dk.daldelia.android.currency.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import dk.daldelia.android.model.RestApiModel
import dk.daldelia.android.model.enumeration.CurrencyType

/**
 * Usage; /currency/currencies
 */
class Currency : RestApiModel {

	val currencyCode: CurrencyType

	val currencyRate: CurrencyRate

	val localizedCurrencyName: String

	/**
	 * Each JSON property maps to the constructor parameter of the same name, and every value is
	 * non-null.
	 */
	@JsonCreator
	constructor(@JsonProperty("currencyCode") currencyCode: CurrencyType,
	     @JsonProperty("currencyRate") currencyRate: CurrencyRate,
	     @JsonProperty("localizedCurrencyName") localizedCurrencyName: String) {
		this.currencyCode = currencyCode
		this.currencyRate = currencyRate
		this.localizedCurrencyName = localizedCurrencyName
	}

	companion object {
		private const val serialVersionUID = 1L
	}
}
