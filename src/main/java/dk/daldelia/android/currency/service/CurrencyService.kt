/*
 * Loads the currency list from the REST API on a named serial executor and keeps a copy, with the
 * time it was written, in a private app file. getCurrencies chooses between that file and a fresh
 * request, and every request that succeeds rewrites the file. Favourite currencies are stored
 * separately in preferences as a set of enum names, and each change is broadcast to
 * OnCurrencyFavoritesChangedListener implementations.
 */
package dk.daldelia.android.currency.service

import android.content.Context
import android.util.Log

import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.PreferenceUtils
import dk.daldelia.android.currency.model.Currency
import dk.daldelia.android.integration.AbstractService
import dk.daldelia.android.integration.GenericListener
import dk.daldelia.android.model.enumeration.CurrencyType
import dk.daldelia.android.task.AbstractAsync
import dk.daldelia.android.task.SerialExecutor
import dk.daldelia.android.util.ObjectMapperUtils

import java.io.Serializable
import java.util.HashSet

import org.springframework.http.MediaType

object CurrencyService {

	/**
	 * Every getCurrencies call passes this same name to SerialExecutor.getInstance.
	 */
	private const val CURRENCY_EXECUTOR = "CURRENCY_EXECUTOR"

	private val TAG = CurrencyService::class.java.simpleName
	/**
	 * Derived from the simple class name, giving "CurrencyService.CURRENCY_FILE_NAME".
	 */
	private val CURRENCIES_FILE_NAME = "$TAG.CURRENCY_FILE_NAME"

	/**
	 * With forceUpdate set, the request always runs. Otherwise the stored copy is used while it is
	 * younger than cacheHours, and the result goes to the listener.
	 */
	@JvmStatic
	fun getCurrencies(forceUpdate : Boolean, listener: AbstractResponseListener<*>?, cacheHours: Int, context: Context) {
		// Callers take the array with or without nullable elements; the listener only receives it.
		@Suppress("UNCHECKED_CAST")
		object : AbstractAsync<Void?, Array<Currency?>>(listener as AbstractResponseListener<Array<Currency?>>?) {
			override fun doInBackgroundImp(vararg params: Void?): Array<Currency?> {
				var currencies: Array<Currency?>?
				if (forceUpdate) {
					currencies = loadCurrenciesFromJson(context)
				} else {
					// Cache lifetime in milliseconds, computed in Int; for example, 24 hours gives
					// 24*60*60*1000 = 86,400,000.
					val expiration: Int = cacheHours * 60 * 60 * 1000

					val cache = loadCurrencyFromDisc(context)
					// A valid cache needs a non-null array and an age no greater than expiration;
					// in that case null is set here so that the cached array is picked up just
					// below.
					currencies = if (cache?.currencies != null && System.currentTimeMillis() - cache.lastUpdate <= expiration
					) {
						null // cache is still valid
					} else {
						loadCurrenciesFromJson(context)
					}
					// This step also covers a cache that exists but has a null array, because in
					// that case a fresh request has already replaced currencies.
					if (currencies == null && cache != null) {
						currencies = cache.currencies
					}
				}

				return currencies!!
			}
		}.execute(SerialExecutor.getInstance(CURRENCY_EXECUTOR))
	}

	/**
	 * Exceptions from the GET propagate to the caller, while failures in the disk write are only
	 * logged, so fetched data is returned even if saving fails.
	 */
	@Throws(Exception::class)
	fun loadCurrenciesFromJson(context: Context): Array<Currency?> {
		val currencies = AbstractService.restApiGet(
				"currency/currencies",
				1, null, Array<Currency>::class.java, MediaType.APPLICATION_FORM_URLENCODED) as Array<Currency?>

		// The cache wrapper is stamped with the current time here, which restarts the expiry
		// window.
		saveCurrencyListToDisc(context, CurrencyCache(currencies))

		return currencies
	}

	/**
	 * MODE_PRIVATE replaces any earlier file, so only the latest list is kept.
	 */
	private fun saveCurrencyListToDisc(context: Context, cache: CurrencyCache) {
		try {
			val fileOutputStream = context.openFileOutput(CURRENCIES_FILE_NAME, Context.MODE_PRIVATE)

			ObjectMapperUtils.getObjectMapper().writeValue(fileOutputStream, cache)
			fileOutputStream.flush()
			fileOutputStream.close()
		} catch (exception: Exception) {
			Log.e(TAG, "error saving currencies", exception)
		}
	}

	/**
	 * Returns null when the file is missing or cannot be parsed, and logs a warning.
	 */
	internal fun loadCurrencyFromDisc(context: Context): CurrencyCache? {
		var storedCache: CurrencyCache? = null
		try {
			val fileInputStream = context.openFileInput(CURRENCIES_FILE_NAME)
			storedCache = ObjectMapperUtils.getObjectMapper().readValue(
					fileInputStream, CurrencyCache::class.java)
		} catch (exception: Exception) {
			Log.w(TAG, "error getting currencies", exception)
		}

		return storedCache
	}

	@JvmStatic
	fun updateFavourites(currency: Currency, add: Boolean): MutableSet<CurrencyType> {
		val favourites = favorites

		if (add) {
			favourites.add(currency.currencyCode)
		} else {
			favourites.remove(currency.currencyCode)
		}

		val favStringSet: MutableSet<String> = HashSet()
		favourites.forEach {
			favStringSet.add(it.name)
		}

		PreferenceUtils.putStringSet(PreferenceUtils.PreferenceKeys.currencyFavorites.name, favStringSet)
		GenericListener.notify({ it?.onCurrencyFavoritesChanged() },
				OnCurrencyFavoritesChangedListener::class.java)

		return favourites
	}

	@JvmStatic
	val favorites: MutableSet<CurrencyType>
		get() {
			// Each read builds a new set, so changing the returned set does not persist anything;
			// stored names that CurrencyType.lookUp cannot resolve are dropped.
			val favStringSet = PreferenceUtils.getStringSet(PreferenceUtils.PreferenceKeys.currencyFavorites.name)
			val favourites: MutableSet<CurrencyType> = HashSet()
			favStringSet.forEach {
				val type = CurrencyType.lookUp(it)
				if (type != null) {
					favourites.add(type)
				}
			}
			return favourites
		}

	/**
	 * Serialized to disk by saveCurrencyListToDisc; lastUpdate is the timestamp that getCurrencies
	 * compares against the expiration.
	 */
	internal class CurrencyCache(val currencies: Array<Currency?>?) : Serializable {
		val lastUpdate: Long

		init {
			lastUpdate = System.currentTimeMillis()
		}

		companion object {
			private const val serialVersionUID = 1L
		}
	}
}
