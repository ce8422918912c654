/*
 * Immutable rate snapshot for one currency, nested inside Currency and built by Jackson through
 * the annotated constructor.
 */
package dk.daldelia.android.currency.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import dk.daldelia.android.model.RestApiModel

import org.joda.time.LocalDate

class CurrencyRate : RestApiModel {

	val date: LocalDate

	/** The rate of the currency */
	val rate: Double

	/** The base of number units. */
	val unit: Long

	/**
	 * The date arrives as a Joda LocalDate, so the mapper that reads this model needs support for
	 * that type.
	 */
	@JsonCreator
	constructor(@JsonProperty("date") date: LocalDate,
	     @JsonProperty("rate") rate: Double,
	     @JsonProperty("unit") unit: Long) {
		this.date = date
		this.rate = rate
		this.unit = unit
	}

	companion object {
		private const val serialVersionUID = 1L
	}
}
