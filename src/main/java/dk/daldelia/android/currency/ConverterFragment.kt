/*
 * Converts a typed amount between two chosen currencies and shows both formatted amounts. The
 * currency list comes from CurrencyService or from saved state. showCurrencies sorts the list for
 * the UI language, puts favourites first and fills both spinners, then selects the chosen codes
 * again. Edits to the amount and changes in either spinner call convert, which reads the current
 * views each time. Only the chosen codes and the list are kept as fields, and isRunning lets only
 * one load run at a time.
 */
package dk.daldelia.android.currency

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.Refreshable
import dk.daldelia.android.currency.model.Currency
import dk.daldelia.android.currency.service.CurrencyService
import kotlin.math.roundToLong

/**
 * Converts an amount between two currencies at the rates of CurrencyService; favourites come first
 * in the currency choices.
 */
class ConverterFragment : AbstractTaskFragment(), Refreshable {
    /**
     * Stays null until the list is loaded or restored. showCurrencies dereferences it, so it must
     * be set before that call.
     */
    private var currencies: Array<Currency>? = null
    /**
     * The chosen codes are kept as names of currencyCode. They outlive the spinner adapters, which
     * showCurrencies replaces, and are used to select the same currencies again.
     */
    private var fromCurrency: String? = null
    private var toCurrency: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.currency_converter, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val args = requireArguments()
        // Saved state wins over the arguments, so the user's last choice survives recreation.
        fromCurrency = savedInstanceState?.getString(DATA_FROM) ?: args.getString(DATA_FROM)
        toCurrency = savedInstanceState?.getString(DATA_TO) ?: args.getString(DATA_TO)
        // The list is restored only from saved state. When none comes back, it is loaded at the
        // end of this method.
        currencies = MobilebankApplication.getArray(savedInstanceState?.getSerializable(DATA_CURRENCIES), Currency::class.java)

        requireView().findViewById<EditText>(R.id.converterAmount).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                convert()
            }
        })
        val selectionListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A spinner with no selected item keeps the previous code. Both codes are
                // refreshed whichever spinner changed.
                fromCurrency = selected(R.id.converterFromCurrency)?.currencyCode?.name ?: fromCurrency
                toCurrency = selected(R.id.converterToCurrency)?.currencyCode?.name ?: toCurrency
                convert()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        requireView().findViewById<Spinner>(R.id.converterFromCurrency).onItemSelectedListener = selectionListener
        requireView().findViewById<Spinner>(R.id.converterToCurrency).onItemSelectedListener = selectionListener

        if (currencies == null) loadCurrencies(false) else showCurrencies()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(DATA_FROM, fromCurrency)
        outState.putString(DATA_TO, toCurrency)
        // The loaded list is saved too, so a recreated fragment shows it without calling the
        // service.
        outState.putSerializable(DATA_CURRENCIES, currencies)
    }

    override fun refresh() {
        // Passes forceUpdate as true, unlike the first load in onActivityCreated.
        loadCurrencies(true)
    }

    /**
     * The favourites changed in the list page: they move first in the currency choices.
     */
    fun favoritesChanged() {
        // Does nothing before the view exists or the list has loaded. Otherwise both spinners are
        // rebuilt with the current codes selected.
        if (view != null && currencies != null) showCurrencies()
    }

    private fun loadCurrencies(forceUpdate: Boolean) {
        // A second request is ignored while one is running, for example a refresh during the first
        // load.
        if (isRunning) return
        showProgressIndicator()
        running()
        val listener = object : AbstractResponseListener<Array<Currency>>(this) {
            override fun success(result: Array<Currency>) {
                currencies = result
                showCurrencies()
            }

            override fun done() {
                stopped()
                hideProgressIndicator()
            }
        }
        // The cache lifetime in hours is read from an integer resource.
        CurrencyService.getCurrencies(forceUpdate, listener, requireContext().resources.getInteger(R.integer.currency_cache_in_hours), requireContext())
    }

    private fun showCurrencies() {
        val favorites = CurrencyService.favorites
        val language = mobilbankApplication.languageLocale.locale.language
        val sorted = currencies!!.sortedWith(CurrencyComparator(language))
        // Sorting happens before filtering, so each group keeps the language order. With
        // favourites B and D in the sorted list A, B, C, D, the order becomes B, D, A, C.
        val ordered = sorted.filter { favorites.contains(it.currencyCode) } + sorted.filter { !favorites.contains(it.currencyCode) }
        setChoices(R.id.converterFromCurrency, ordered, fromCurrency)
        setChoices(R.id.converterToCurrency, ordered, toCurrency)
        convert()
    }

    private fun setChoices(spinnerId: Int, currencies: List<Currency>, selectedCode: String?) {
        val spinner = requireView().findViewById<Spinner>(spinnerId)
        val adapter = object : ArrayAdapter<Currency>(requireContext(), android.R.layout.simple_spinner_item, currencies) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = label(super.getView(position, convertView, parent), position)
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View = label(super.getDropDownView(position, convertView, parent), position)
            private fun label(v: View, position: Int): View {
                // getItem does not return null for a position the adapter is drawing.
                val currency = getItem(position)!!
                (v as TextView).text = currency.currencyCode.name + " " + currency.localizedCurrencyName
                return v
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // When the code is not in the list, no selection is set and the spinner stays on its first
        // item.
        val index = currencies.indexOfFirst { it.currencyCode.name == selectedCode }
        if (index >= 0) spinner.setSelection(index)
    }

    private fun selected(spinnerId: Int): Currency? =
        requireView().findViewById<Spinner>(spinnerId).selectedItem as Currency?

    private fun convert() {
        // Returns quietly when the view is gone, because listeners can call this outside the
        // view's lifetime.
        val result = view?.findViewById<TextView>(R.id.converterResult) ?: return
        val from = selected(R.id.converterFromCurrency)
        val to = selected(R.id.converterToCurrency)
        // A comma is accepted as the decimal separator, so "12,5" parses as 12.5.
        val text = requireView().findViewById<EditText>(R.id.converterAmount).text.toString().replace(',', '.')
        val amount = text.toDoubleOrNull()
        // A missing selection or text that does not parse, including empty text, clears the
        // result.
        if (from == null || to == null || amount == null) {
            result.text = ""
            return
        }
        // Amounts are handled in hundredths.
        val converter = CurrencyConverter(from, to)
        // Rounds to the nearest hundredth, so 12.5 gives 1250 and 0.004 gives 0.
        val hundredths = (amount * 100).roundToLong()
        // Shows the entered amount and the converted amount side by side, both formatted by
        // CurrencyConverter.
        result.text = converter.getFormattedAmount(hundredths) + " = " + converter.getFormattedCalculatedNumber(hundredths)
    }

    companion object {
        /**
         * These keys are used both in the arguments and in saved state.
         */
        private val DATA_FROM = ConverterFragment::class.java.name + ".DATA_FROM"
        private val DATA_TO = ConverterFragment::class.java.name + ".DATA_TO"
        private val DATA_CURRENCIES = ConverterFragment::class.java.name + ".DATA_CURRENCIES"

        /**
         * The given to-currency is taken as given by the caller or as the configured default; both
         * are preselected the same way.
         */
        fun newInstance(fromCurrency: String, toCurrency: String, toCurrencyGiven: Boolean): Fragment {
            return ConverterFragment().apply {
                // Both codes go into the arguments, which onActivityCreated reads when there is no
                // saved state.
                arguments = Bundle().apply {
                    putString(DATA_FROM, fromCurrency)
                    putString(DATA_TO, toCurrency)
                }
            }
        }
    }
}
