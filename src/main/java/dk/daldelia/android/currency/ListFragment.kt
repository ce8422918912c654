/*
 * Shows currencies with their rates, flags and favourite checkboxes, fetched through
 * CurrencyService and optionally narrowed to favourites. onActivityCreated either restores saved
 * state or starts loadCurrencies, whose listener stores the result and the fetch time before
 * calling updateCurrencies. updateCurrencies builds a filtered, sorted CurrenciesAndFavorites and
 * hands it to CurrencyAdapter, which binds the rows. The two action-bar items flip showFavorites
 * and rebuild the list, while a checkbox click writes the favourite through the service and tells
 * the hosting activity via Callback. The currencies, last update time and filter flag survive
 * recreation through onSaveInstanceState.
 */
package dk.daldelia.android.currency

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.Refreshable
import dk.daldelia.android.ViewHolder
import dk.daldelia.android.currency.model.Currency
import dk.daldelia.android.currency.service.CurrencyService
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.model.enumeration.CurrencyType
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Date

class ListFragment : AbstractTaskFragment(), Refreshable {
    private var adapter: CurrencyAdapter? = null
    private var currencies: Array<Currency>? = null
    private var callback: Callback? = null
    private var showFavorites = false
    private var lastUpdate: Date? = null
    private var numberFormatRate: NumberFormat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Rates always show exactly two decimals in the default locale's format; for example
        // 7.4567 becomes 7.46 and 7 becomes 7.00.
        with(NumberFormat.getInstance()) {
            maximumFractionDigits = 2
            minimumFractionDigits = 2
            numberFormatRate = this
        }

        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.currency_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        adapter = CurrencyAdapter()
        val listView = requireView().findViewById<ListView>(R.id.currencyListView)
        listView.adapter = adapter

        // A saved bundle takes priority, so a rotated fragment keeps its data and filter without
        // fetching again.
        if (savedInstanceState != null) {
            showFavorites = savedInstanceState.getBoolean(KEY_SHOW_FAVOURITES, showFavorites)
            currencies = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_CURRENCIES), Currency::class.java)
            lastUpdate = savedInstanceState.getSerializable(DATA_LAST_UPDATED) as Date?
        }

        // Currencies are null on a first start or when none were saved, so only then is a
        // non-forced load started; otherwise the restored list is just redrawn.
        if (currencies == null) loadCurrencies(false) else updateCurrencies()
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The hosting activity must implement Callback, or this cast throws ClassCastException;
        // favoritesClickListener relies on callback being set.
        callback = activity as Callback
    }

    private fun loadCurrencies(forceUpdate: Boolean) {
        // Returns at once while a request is already running, so repeated refreshes never start
        // overlapping requests; running() here and stopped() in done() bracket the request.
        if (isRunning) return

        showProgressIndicator()
        running()

        val serviceListener = object : AbstractResponseListener<Array<Currency>>(this) {
            override fun success(result: Array<Currency>) {
                currencies = result
                lastUpdate = Date()
                updateCurrencies()
            }

            override fun error(exception: NetworkError, result: Array<Currency>?) {
                // Errors are only reported when the user explicitly asked for a refresh
                if (forceUpdate) {
                    super.error(exception, result)
                }
            }

            override fun done() {
                stopped()
                hideProgressIndicator()
            }
        }
        // The cache lifetime in hours comes from resources and goes to the service together with
        // forceUpdate, which is true only for refresh().
        val numberOfHoursForCacheDuration = requireContext().resources.getInteger(R.integer.currency_cache_in_hours)
        CurrencyService.getCurrencies(forceUpdate, serviceListener, numberOfHoursForCacheDuration, requireContext())
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_SHOW_FAVOURITES, showFavorites)
        outState.putSerializable(DATA_CURRENCIES, currencies)
        outState.putSerializable(DATA_LAST_UPDATED, lastUpdate)
    }

    /**
     * Changes only the filter; the already-loaded currencies are reused, with no network call.
     */
    private fun shiftFavorites(show: Boolean) {
        showFavorites = show
        updateCurrencies()
    }

    fun updateCurrencies() {
        adapter!!.setCurrencies(filterCurrencies())
    }

    private fun filterCurrencies(): CurrenciesAndFavorites {
        // The list starts empty, so when currencies is still null the label is left untouched and
        // the adapter receives an empty list.
        var currencyList: MutableList<Currency>? = ArrayList()
        val favourites = CurrencyService.favorites
        val lableUpdate = requireView().findViewById<TextView>(R.id.currencyLableUpdate)

        currencies?.let {
            lableUpdate.text = resources.getString(R.string.currencyConverter_lastUpdate_label_android,
                    bankConfiguration.formatDate(lastUpdate), bankConfiguration.formatTime(lastUpdate))
            if (!showFavorites) {
                // Arrays.asList gives a view backed by the currencies array, so the sort below
                // also reorders the stored array in place.
                currencyList = Arrays.asList(*it)
            } else {
                // Keeps only currencies whose code is in the favourites set; with favourites {EUR,
                // USD} and ten loaded currencies, two rows remain.
                currencyList!!.addAll(it.filter { c -> favourites.contains(c.currencyCode) })
            }
        }

        val language = mobilbankApplication.languageLocale.locale.language
        currencyList?.sortWith(CurrencyComparator(language))

        return CurrenciesAndFavorites(currencyList ?: arrayListOf(), favourites)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.currency_list_menu, menu)

        val mActionBarOff = menu.findItem(R.id.action_favorites_off)
        val mActionBarOn = menu.findItem(R.id.action_favorites_on)
        // Exactly one of the two items is visible: "on" while the favourites filter is active,
        // "off" otherwise, and each click swaps them.
        mActionBarOn.isVisible = showFavorites
        mActionBarOn.setOnMenuItemClickListener {
            mActionBarOn.isVisible = false
            mActionBarOff.isVisible = true
            shiftFavorites(false)
            true
        }
        mActionBarOff.isVisible = !showFavorites
        mActionBarOff.setOnMenuItemClickListener {
            mActionBarOn.isVisible = true
            mActionBarOff.isVisible = false
            shiftFavorites(true)
            true
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The service returns the updated favourites set, which replaces the set the adapter checks
     * when binding rows.
     */
    private fun updateFavorites(currency: Currency, checked: Boolean) {
        val favouritesUpdated = CurrencyService.updateFavourites(currency, checked)
        adapter!!.updateFavorites(favouritesUpdated)
    }

    /**
     * Holds a single CurrenciesAndFavorites snapshot; before the first setCurrencies it reports
     * zero rows.
     */
    private inner class CurrencyAdapter : BaseAdapter() {
        private var currenciesAndFavorites: CurrenciesAndFavorites? = null

        fun setCurrencies(currenciesAndFavorites: CurrenciesAndFavorites) {
            this.currenciesAndFavorites = currenciesAndFavorites
            notifyDataSetChanged()
        }

        fun updateFavorites(favorites: Set<CurrencyType>) {
            // Assumes setCurrencies has already run; replacing only the set keeps the current rows
            // and their order.
            currenciesAndFavorites!!.favorites = favorites
        }

        override fun getCount(): Int {
            return if (currenciesAndFavorites == null) 0 else currenciesAndFavorites!!.currencies.size
        }

        override fun getItem(position: Int): Currency {
            return currenciesAndFavorites!!.currencies[position]
        }

        /**
         * Every row reports id 0.
         */
        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            // The click listener is attached only when a row is inflated; recycled rows already
            // carry it, so it is never added twice.
            val view = convertView ?: requireActivity().layoutInflater.inflate(R.layout.currency_list_item, parent, false)
                    .apply {
                        val checkBox = findViewById<CheckBox>(R.id.currencyListIsFavourit)
                        checkBox.setOnClickListener(favoritesClickListener)
                    }

            val currency = getItem(position)

            ViewHolder.getTextView(view, R.id.currencyListCountry).text = currency.localizedCurrencyName
            ViewHolder.getTextView(view, R.id.currencyListCurrencyCode).text = currency.currencyCode.name
            ViewHolder.getTextView(view, R.id.currencyListRate).text = numberFormatRate!!.format(currency.currencyRate.rate)

            val imgFlag = ViewHolder.get(view, R.id.currencyListFlag) as ImageView
            imgFlag.setImageResource(DrawableFlags.getFlagResource(currency.currencyCode))
            imgFlag.contentDescription = currency.localizedCurrencyName

            val checkBox = ViewHolder.get(view, R.id.currencyListIsFavourit) as CheckBox
            // The tag carries the currency bound to this row, so the shared listener can tell
            // which currency was clicked even after recycling.
            checkBox.tag = currency
            checkBox.contentDescription = currency.localizedCurrencyName
            // The checked state is set on every bind, because a recycled row may still show the
            // previous currency's state.
            checkBox.isChecked = currenciesAndFavorites!!.favorites.contains(currency.currencyCode)

            return view
        }
    }

    /**
     * By the time onClick runs, the CheckBox has already toggled, so isChecked is the new state to
     * store.
     */
    private val favoritesClickListener = View.OnClickListener { v ->
        val currency = v.getTag() as Currency
        val checked = (v as CheckBox).isChecked
        updateFavorites(currency, checked)
        callback!!.onFavoritesChanged()
    }

    interface Callback {
        fun onFavoritesChanged()
    }

    /**
     * A forced load skips the cache and, unlike the first load, reports network errors to the
     * user.
     */
    override fun refresh() {
        loadCurrencies(true)
    }

    /**
     * favorites is var so a checkbox change can swap the set without rebuilding or re-sorting the
     * list.
     */
    class CurrenciesAndFavorites constructor(val currencies: List<Currency>, var favorites: Set<CurrencyType>)
    companion object {
        const val KEY_SHOW_FAVOURITES = "KEY_SHOW_FAVOURITES"
        /**
         * The bundle keys are prefixed with the class name, e.g.
         * "dk.daldelia.android.currency.ListFragment.Currencies", to keep them apart from other
         * keys in the same bundle.
         */
        private val DATA_CURRENCIES = ListFragment::class.java.name + ".Currencies"
        private val DATA_LAST_UPDATED = ListFragment::class.java.name + ".LastUpdated"

        fun newInstance(): ListFragment {
            return ListFragment()
        }
    }
}
