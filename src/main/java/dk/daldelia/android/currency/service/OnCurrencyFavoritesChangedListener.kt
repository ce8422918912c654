/*
 * Implemented by objects that CurrencyService.updateFavourites notifies after it stores changed
 * favourites.
 */
package dk.daldelia.android.currency.service

interface OnCurrencyFavoritesChangedListener {
	fun onCurrencyFavoritesChanged()
}
