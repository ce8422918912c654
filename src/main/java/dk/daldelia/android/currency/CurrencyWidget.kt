/*
 * A dashboard widget that lists up to five currency rates, showing the user's favorite currencies
 * when any are among the fetched ones and otherwise the first entries of the full list. On
 * creation it either restores the favorite list from the saved instance state or fetches
 * currencies through CurrencyService. The response listener stores both lists, and its done
 * callback calls onCurrenciesLoaded, which switches between the row container and the empty view
 * and rebuilds the rows. From creation until onDestroy the widget is registered for favorite
 * changes and reloads on each one. Tapping a row or the footer's view-all item opens
 * CurrencyActivity.
 */
package dk.daldelia.android.currency

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.ViewHolder
import dk.daldelia.android.currency.model.Currency
import dk.daldelia.android.currency.service.CurrencyService
import dk.daldelia.android.currency.service.OnCurrencyFavoritesChangedListener
import dk.daldelia.android.integration.GenericListener
import dk.daldelia.android.model.miscellanious.Overview
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.model.miscellanious.WidgetAction
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel
import dk.daldelia.android.widget.AbstractWidget

import java.text.NumberFormat
import java.util.Collections

class CurrencyWidget
    (
    name: String?,
    expanded: Boolean,
    arguments: Map<String, Any>?
) :
    AbstractWidget(name, expanded, arguments),
    OnCurrencyFavoritesChangedListener {
    // Created with the no-argument constructor, so it posts to the looper of the thread that
    // builds the widget; used only to defer reloads caused by favorite changes.
    private val mHandlerInternal = Handler()
    private var mCurrencyViews: ViewGroup? = null
    // Set in onWidgetCreated; createCurrencyView dereferences it with !!, so rows must not be
    // built before that call.
    private var numberFormatRate: NumberFormat? = null

    // Currencies shown by the widget: the favorites and the full list
    internal var mFilteredCurrencies: ArrayList<Currency>? = null
    // Set only by a successful fetch and never saved in the instance state, so after a restore it
    // stays null until the next fetch.
    internal var mAllCurrencies: ArrayList<Currency>? = null

    override fun onWidgetCreated(savedInstanceState: Bundle?) {
        super.onWidgetCreated(savedInstanceState)
        setupNumberFormatter()

        // Restore the filtered currencies saved in the instance state
        if (savedInstanceState != null) {
            val currencies = MobilebankApplication.getArray<Currency>(
                savedInstanceState.getSerializable(DATA_CURRENCIES),
                Currency::class.java)
            // A restored bundle with no array leaves the list null, so the widget fetches again;
            // a saved array (possibly empty) is shown as restored.
            mFilteredCurrencies = if (currencies != null) ArrayList(listOf(*currencies)) else null
        }

        // Null here means either no saved state or a saved state without an array; both cases
        // fetch, while any restored list, even an empty one, is drawn straight away.
        if (mFilteredCurrencies == null) {
            loadCurrencies()
        } else {
            onCurrenciesLoaded()
        }

        // Registered after the first load or draw has been started; onDestroy removes the same
        // registration.
        GenericListener.registerListener(this,
            OnCurrencyFavoritesChangedListener::class.java)
    }

    override fun onDestroy() {
        super.onDestroy()
        GenericListener.unregisterListener(
            this,
            OnCurrencyFavoritesChangedListener::class.java
        )
    }

    override fun onCreateView(
        parent: ViewGroup,
        savedInstanceState: Bundle?
    ): View {
        val view = LayoutInflater.from(context).inflate(
            R.layout.currency_widget,
            parent,
            false
        )
        // Parent of the currency rows; onCurrenciesLoaded dereferences it with !!, so the view
        // must exist before results are drawn.
        mCurrencyViews = view.findViewById<View>(
            R.id.currency_widget_listview
        ) as ViewGroup
        return view
    }

    private fun loadCurrencies() {
        // While a fetch is marked as running, further calls return without starting another
        // request.
        if (isRunning) {
            return
        }
        running()
        // Handed to the response listener so the widget can start the same load again.
        val retry =
            View.OnClickListener { loadCurrencies() }
        class CurrencyResponseListener(widgetListener: View.OnClickListener) :
            WidgetResponseListener<Array<Currency>?>(
                this@CurrencyWidget,
                widgetListener
            ) {
            /**
             * Clears the widget's running state and then redraws from the lists as they stand, so
             * the view is refreshed even when success did not replace them.
             */
            override fun done() {
                super.done()
                this@CurrencyWidget.done()
                onCurrenciesLoaded()
            }

            /**
             * Both lists come from the same response; a null result sets the full list to null,
             * while filterCurrencies still returns an empty, non-null list.
             */
            public override fun success(result: Array<Currency>?) {
                mAllCurrencies = if (result != null) ArrayList(listOf(*result)) else null
                mFilteredCurrencies = filterCurrencies(result)
            }
        }

        val currencyResponseListener = CurrencyResponseListener(retry)

        // Cache lifetime comes from the currency_cache_in_hours integer resource.
        CurrencyService.getCurrencies(
            false,
            currencyResponseListener,
            context.resources.getInteger(
                R.integer.currency_cache_in_hours
            ),
            context
        )
    }

    internal fun onCurrenciesLoaded() {
        val emptyView =
            findViewById(android.R.id.empty) as TextView

        // Content is shown if either list has an entry; for example, with no favorites among 30
        // fetched currencies the first five of the full list are drawn.
        if ((mFilteredCurrencies != null && mFilteredCurrencies!!.size >= 1) ||
            (mAllCurrencies != null && mAllCurrencies!!.size >= 1)
        ) {
            showToolBar()
            emptyView.visibility = View.GONE
            mCurrencyViews!!.visibility = View.VISIBLE
        } else {
            emptyView.visibility = View.VISIBLE
            mCurrencyViews!!.visibility = View.GONE
            hideToolBar()
            return
        }

        // Cleared before adding so repeated loads replace the rows instead of appending to them.
        mCurrencyViews!!.removeAllViews()

        if (mFilteredCurrencies != null && mFilteredCurrencies!!.size > 0) {
            addCurrencyViews(mFilteredCurrencies)
        } else if (mAllCurrencies != null && mAllCurrencies!!.size > 0) {
            addCurrencyViews(mAllCurrencies)
        }
    }

    // Adds at most MAX_CURRENCIES_DISPLAYED rows; null entries are skipped without counting, so
    // [null, A, B, C, D, E, F] produces rows A to E.
    private fun addCurrencyViews(currencies: ArrayList<out Currency?>?) {
        var currentViews = 0
        for (currency in currencies ?: emptyList<Currency?>()) {
            if (currentViews >= MAX_CURRENCIES_DISPLAYED) {
                break
            }
            if (currency == null) {
                continue
            }
            mCurrencyViews?.addView(createCurrencyView(currency))
            currentViews++
        }
    }

    // Keeps only currencies whose code is in CurrencyService.favorites, skipping null entries, and
    // sorts them with CurrencyComparator for the application's language; a null input gives an
    // empty list.
    internal fun filterCurrencies(currencies: Array<out Currency?>?): ArrayList<Currency> {
        val filtered = ArrayList<Currency>()
        val favorites = CurrencyService.favorites

        if (currencies != null) {
            for (currency in currencies) {
                if (favorites.contains(currency?.currencyCode) && currency != null) {
                    filtered.add(currency)
                }
            }
        }

        val language = MobilebankApplication.getMobilbankApplication()
            .languageLocale.locale.language
        Collections.sort(filtered, CurrencyComparator(language))

        return filtered
    }

    // Inflated against widgetContainerView without attaching, so the row gets that parent's layout
    // parameters and the caller adds it to mCurrencyViews.
    private fun createCurrencyView(currency: Currency): View {
        val row = LayoutInflater.from(context)
            .inflate(
                R.layout.currency_widget_item,
                widgetContainerView,
                false
            )
        val image = ViewHolder.get(
            row,
            R.id.currencyListFlag
        ) as ImageView
        // Uses the CurrencyType overload, so a currency whose country has no flag gets the
        // transparent drawable.
        image.setImageResource(DrawableFlags.getFlagResource(currency.currencyCode))
        image.contentDescription = currency.localizedCurrencyName

        val country = ViewHolder.get(
            row,
            R.id.currencyListCountry
        ) as TextView
        country.text = currency.localizedCurrencyName

        val currencyType = ViewHolder.get(
            row,
            R.id.currencyListCurrencyCode
        ) as TextView
        currencyType.text = currency.currencyCode.name

        val rate = ViewHolder.get(
            row,
            R.id.currencyListRate
        ) as TextView
        rate.text = numberFormatRate!!.format(currency.currencyRate.rate)

        // Opens CurrencyActivity for this row's currency code.
        row.setOnClickListener {
            startActivity(
                CurrencyActivity.getLauncherIntent(
                    taskActivity,
                    currency.currencyCode.name
                )
            )
        }
        return row
    }

    override fun onSaveWidgetInstanceState(outState: Bundle) {
        super.onSaveWidgetInstanceState(outState)
        // Only the favorite list is saved; before any load it is null, which makes the restored
        // widget fetch again.
        outState.putSerializable(
            DATA_CURRENCIES,
            mFilteredCurrencies?.toTypedArray()
        )
    }

    override fun hasFooterToolbar(): Boolean {
        return super.hasFooterToolbar()
    }

    override fun getWidgetFooterMenuResourceId(): Int {
        return R.menu.currency_widget_menu
    }

    override fun getWidgetFooterOnMenuItemClickListener(): Toolbar.OnMenuItemClickListener {
        // Only the view-all item is consumed; any other item returns false.
        return Toolbar.OnMenuItemClickListener { item: MenuItem ->
            if (item.itemId == R.id.currency_widget_view_all_action) {
                startActivity(CurrencyActivity.getLauncherIntent(taskActivity))
                return@OnMenuItemClickListener true
            }
            false
        }
    }

    override fun getTitle(): CharSequence {
        return resources.getString(R.string.currencyConverter_converter_title)
    }

    override fun isSecure(): Boolean {
        return false
    }

    override fun isWidgetAvailable(operationalStatusConfiguration: WidgetServiceConfigurationModel): Boolean {
        return operationalStatusConfiguration.isCurrency
    }

    override fun isServiceAvailable(
        configuration: ServiceConfiguration
    ): Boolean {
        return true
    }

    private fun setupNumberFormatter() {
        val formatter = NumberFormat.getInstance()
        // Fixed two decimals in the default locale, so 7.4 becomes "7.40" and 1234.5 becomes
        // "1,234.50" under a US locale.
        formatter.maximumFractionDigits = 2
        formatter.minimumFractionDigits = 2
        numberFormatRate = formatter
    }

    companion object {
        private const val MAX_CURRENCIES_DISPLAYED = 5

        /**
         * Key to store the filtered currencies in the saved instance state.
         */
        private val DATA_CURRENCIES = CurrencyWidget::class.java.name + ".DATA_CURRENCIES"
    }

    override fun onCurrencyFavoritesChanged() {
        // Posted rather than called directly, so the reload runs in a later message on the
        // handler's thread instead of inside the notifier's call.
        mHandlerInternal.post { loadCurrencies() }
    }

    override fun getWidgetActions(context: Context): ArrayList<WidgetAction> {
        val actions =
            ArrayList<WidgetAction>()

        // A single action whose label and intent match the widget title and CurrencyActivity
        // launch.
        actions.add(object :
            WidgetAction {
            override fun getlabel(): CharSequence {
                return context.resources.getString(
                    R.string.currencyConverter_converter_title
                )
            }

            override fun getAction(): Intent {
                return CurrencyActivity.getLauncherIntent(
                    context
                )
            }

            override fun getOverviewCount(overview: Overview): Int {
                return -1
            }
        })

        return actions
    }
}
