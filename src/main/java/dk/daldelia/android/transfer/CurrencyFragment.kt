/*
 * Lists currencies with flag, name, code and rate, lets the user pick one, and reports the pick to
 * the host activity. The list is restored from saved state or otherwise fetched through
 * TransferService, and isRunning prevents overlapping loads while the progress indicator covers
 * the fetch. The selected type comes from saved state first and then the arguments. The adapter
 * checks the row whose code matches that type by reference, and showSelectedIndex scrolls to that
 * row after a load. refresh starts a new fetch, and the host must implement Callback and
 * OnNavigationListener.
 */
package dk.daldelia.android.transfer

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.Refreshable
import dk.daldelia.android.ViewHolder
import dk.daldelia.android.model.enumeration.CurrencyType
import dk.daldelia.android.sharedpayment.TransferService
import dk.daldelia.android.sharedpayment.model.Currency
import dk.daldelia.android.transfer.model.DrawableFlags
import dk.daldelia.android.wizard.NavigationButtonHandling
import dk.daldelia.android.wizard.OnNavigationListener
import java.io.Serializable
import java.text.NumberFormat

class CurrencyFragment : AbstractTaskFragment(), Refreshable {

    interface Callback {
        fun onChanged(currencyType: CurrencyType?)
    }

    private var callback: Callback? = null
    private var navigationListener: OnNavigationListener? = null

    /**
     * The selected currency; rows and showSelectedIndex compare it with === against each
     * currency's code.
     */
    private var currencyType: CurrencyType? = null

    /**
     * currency rate display format
     */
    private var numberFormatRate: NumberFormat? = null

    internal var adapter: CurrencyAdapter? = null

    /**
     * Null until loaded or restored; getCount returns 0 while null.
     */
    internal var currencies: Array<Currency>? = null

    internal inner class CurrencyAdapter : BaseAdapter() {
        fun update() {
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return if (currencies == null) 0 else currencies!!.size
        }

        override fun getItem(position: Int): Currency? {
            return currencies!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Reuses the recycled row when one is given, and ViewHolder looks up each child view
         * within it.
         */
        override fun getView(position: Int, v: View?, parent: ViewGroup): View {
            val convertView = v ?: LayoutInflater.from(parent.context).inflate(R.layout.transfer_currency_list_item, parent, false)
            val currency = getItem(position)

            val radioButton = ViewHolder.get(convertView, R.id.selected) as RadioButton
            radioButton.isChecked = currency?.currencyCode === currencyType
            val country = ViewHolder.getTextView(convertView, R.id.currencyListCountry)
            country.text = currency?.localizedCurrencyName
            val currencyCode = ViewHolder.getTextView(convertView, R.id.currencyListCurrencyCode)
            currencyCode.text = currency?.currencyCode?.name
            val currencyRate: TextView = ViewHolder.getTextView(convertView, R.id.currencyListRate)
            // Uses the format from onCreate, so rates always show two fraction digits; for
            // example, 7.4567 prints as 7.46, with separators set by the default locale.
            currencyRate.text = numberFormatRate!!.format(currency?.currencyRate?.rate)

            val flag = ViewHolder.get<View>(convertView, R.id.currencyListFlag)
            flag.contentDescription = currency?.localizedCurrencyName
            val imageView = ViewHolder.get(convertView, R.id.currencyListFlag) as ImageView
            // Uses the ADP flag when the currency or its code is null.
            imageView.setImageResource(DrawableFlags.getFlagResource(currency?.currencyCode ?: CurrencyType.ADP))
            imageView.contentDescription = currency?.localizedCurrencyName

            return convertView
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Default-locale format fixed at exactly two decimals, shared by every row's rate.
        this.numberFormatRate = NumberFormat.getInstance()
        numberFormatRate?.maximumFractionDigits = 2
        numberFormatRate?.minimumFractionDigits = 2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.transfer_currency_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Fetches only when no list is held and none was saved; a saved list is reused without a
        // request.
        if (currencies == null) {
            if (savedInstanceState != null) {
                currencies = getSerializable(DATA_CURRENCIES, savedInstanceState) as Array<Currency>?
                if (currencies == null) {
                    loadCurrencies()
                }
            } else {
                loadCurrencies()
            }
        }
        // Saved state is checked before arguments, so a pick made before recreation is kept.
        if (currencyType == null && savedInstanceState != null) {
            currencyType = getSerializable(DATA_CURRENCY_TYPE, savedInstanceState) as CurrencyType?
        }
        if (currencyType == null && arguments != null)
        {
            currencyType = getSerializable(DATA_CURRENCY_TYPE, arguments) as CurrencyType?
        }


        val listView = findViewById(R.id.currencyListView) as ListView
        // A new adapter is built each time this runs, bound to the current list view.
        adapter = CurrencyAdapter()
        listView.adapter = adapter
        // Stores the tapped row's code, tells the host, and redraws so the radio button moves to
        // that row.
        listView.setOnItemClickListener { parent, view, position, id ->
            val c = adapter!!.getItem(position)
            val currency: CurrencyType? = c?.currencyCode
            setCurrencyType(currency)
            callback!!.onChanged(currency)
            adapter!!.update()
        }
        NavigationButtonHandling.newFormStyle(view, this, navigationListener)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        callback = activity as Callback
        navigationListener = activity as OnNavigationListener
    }

    fun setCurrencyType(currencyType: CurrencyType?) {
        this.currencyType = currencyType
    }

    /**
     * Returns at once if a load is running; running and stopped bracket the request, and done also
     * hides the progress indicator.
     */
    private fun loadCurrencies() {
        if (isRunning) {
            return
        }
        showProgressIndicator()
        running()

        TransferService.getCurrenciesForTransfer(object : AbstractResponseListener<Array<Currency>?>(this) {
            override fun success(result: Array<Currency>?) {
                currencies = result
                adapter!!.update()
                // After the new rows are in, scrolls the list to the selected currency.
                showSelectedIndex()
            }

            override fun done() {
                stopped()
                hideProgressIndicator()
            }
        })
    }

    /**
     * Scrolls to the first row whose code is the selected type, and does nothing when no list is
     * held or no row matches.
     */
    internal fun showSelectedIndex() {
        if (currencies == null) {
            return
        }
        for (i in 0 until currencies!!.size) {
            val currency: Currency? = currencies!![i]
            if (currency?.currencyCode === currencyType) {
                (findViewById(R.id.currencyListView) as ListView).setSelection(i)
                break
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the list lets onActivityCreated skip the fetch after recreation.
        outState.putSerializable(DATA_CURRENCIES, currencies as Serializable?)
        outState.putSerializable(DATA_CURRENCY_TYPE, currencyType)
    }

    /**
     * Starts a new fetch unless one is already running.
     */
    override fun refresh() {
        loadCurrencies()
    }

    companion object {
        /**
         * The class-name prefix keeps these keys apart from other entries in the bundle.
         */
        private val DATA_CURRENCIES = CurrencyFragment::class.java.name + ".Currencies"
        private val DATA_CURRENCY_TYPE = CurrencyFragment::class.java.name + ".CurrencyType"

        /**
         * Creates a new instance
         * @param currencyType the currency type.
         */
        fun newInstance(currencyType: CurrencyType?): CurrencyFragment {
            val f = CurrencyFragment()

            // Supply the currency type as an argument.
            val args = Bundle()
            f.arguments = args
            // onActivityCreated reads this only when saved state holds no currency type.
            f.requireArguments().putSerializable(DATA_CURRENCY_TYPE, currencyType)

            return f
        }
    }
}
