/*
 * Shows the currencies from TransferService as a list, marks the row whose code matches
 * currencyType with a radio button, and reports taps to the hosting activity through Callback. The
 * list is taken from memory, then from saved state, and only when neither holds it is it fetched
 * over the network. The selection is read from saved state first, then from the arguments set by
 * newInstance. CurrencyAdapter reads the fragment's currencies, currencyType and numberFormatRate
 * directly, so calling update() after changing any of them redraws the rows.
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
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.ViewHolder
import dk.daldelia.android.model.enumeration.CurrencyType
import dk.daldelia.android.sharedpayment.TransferService
import dk.daldelia.android.sharedpayment.form.AbstractFormInputFragment
import dk.daldelia.android.sharedpayment.model.Currency
import dk.daldelia.android.transfer.model.DrawableFlags
import java.io.Serializable
import java.text.NumberFormat

class CurrencyFragmentNoWizard : AbstractFormInputFragment() {
    /**
     * Compared by identity (===) in the adapter and in showSelectedIndex, which works because enum
     * constants are single instances.
     */
    private var currencyType: CurrencyType? = null

    internal var adapter: CurrencyAdapter? = null
    private var callback: Callback? = null
    /**
     * Null until loaded or restored; while null the adapter reports zero rows.
     */
    internal var currencies: Array<Currency?>? = null
    private var numberFormatRate: NumberFormat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fixing both minimum and maximum fraction digits at 2 makes a rate of 7.4 show as 7.40
        // and 7.456 as 7.46, with separators following the default locale.
        this.numberFormatRate = NumberFormat.getInstance()
        var numberFormatRate = this.numberFormatRate
        if (numberFormatRate != null) {
            numberFormatRate.setMaximumFractionDigits(2)
        }
        numberFormatRate = this.numberFormatRate
        if (numberFormatRate != null) {
            numberFormatRate.setMinimumFractionDigits(2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.transfer_currency_list_no_wizard, container, false)
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        // A list already held in memory is kept, so a network load happens only when neither
        // memory nor the saved bundle has one.
        if (this.currencies == null) {
            if (bundle != null) {
                val saved = getSerializable(DATA_CURRENCIES, bundle) as Array<Currency?>?
                if (saved == null) {
                    loadCurrencies()
                } else {
                    this.currencies = saved
                }
            } else {
                loadCurrencies()
            }
        }
        // Saved state is checked before arguments, so a selection made after creation survives
        // recreation, and the newInstance argument only supplies the initial value.
        if (this.currencyType == null && bundle != null) {
            this.currencyType = getSerializable(DATA_CURRENCY_TYPE, bundle) as CurrencyType?
        }
        if (this.currencyType == null && arguments != null) {
            this.currencyType = getSerializable(DATA_CURRENCY_TYPE, requireArguments()) as CurrencyType?
        }
        val listView = findViewById(R.id.currencyListView) as ListView
        this.adapter = CurrencyAdapter()
        listView.adapter = this.adapter
        // Stores the tapped code, notifies the host, then redraws so the checked radio button
        // moves; callback must have been set by onAttach.
        listView.setOnItemClickListener { _, _, position, _ ->
            val item = adapter!!.getItem(position)
            val type = item?.currencyCode
            setCurrencyType(type)
            callback!!.onCurrencyChanged(type)
            adapter!!.update()
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The cast throws ClassCastException if the host activity does not implement Callback.
        this.callback = activity as Callback
    }

    fun setCurrencyType(currencyType: CurrencyType?) {
        this.currencyType = currencyType
    }

    override fun getTitle(): Int {
        return R.string.transfer_currency_label
    }

    private fun loadCurrencies() {
        // Returns early while a request is marked running, so repeated calls do not start a second
        // request; running() before the call and stopped() in done() mark its start and end.
        if (isRunning) {
            return
        }
        showProgressIndicator()
        running()
        TransferService.getCurrenciesForTransfer(object : AbstractResponseListener<Array<Currency?>?>(this) {
            // Replaces the whole list, redraws, then scrolls to the preselected currency.
            override fun success(currencies: Array<Currency?>?) {
                this@CurrencyFragmentNoWizard.currencies = currencies
                this@CurrencyFragmentNoWizard.adapter!!.update()
                this@CurrencyFragmentNoWizard.showSelectedIndex()
            }

            // Clears the running mark and hides the indicator shown before the request.
            override fun done() {
                this@CurrencyFragmentNoWizard.stopped()
                this@CurrencyFragmentNoWizard.hideProgressIndicator()
            }
        })
    }

    /**
     * Scrolls to the first row whose code matches currencyType; nothing moves when the list is
     * null or no row matches.
     */
    internal fun showSelectedIndex() {
        if (this.currencies == null) {
            return
        }
        for (currenciesIndex in 0..this.currencies!!.size - 1) {
            if (this.currencies!![currenciesIndex]?.currencyCode === this.currencyType) {
                (findViewById(R.id.currencyListView) as ListView).setSelection(currenciesIndex)
                return
            }
        }
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        // Saving the list lets a recreated fragment skip the network load in onActivityCreated.
        bundle.putSerializable(DATA_CURRENCIES, this.currencies as Serializable?)
        bundle.putSerializable(DATA_CURRENCY_TYPE, this.currencyType)
    }

    interface Callback {
        fun onCurrencyChanged(currencyType: CurrencyType?)
    }

    internal inner class CurrencyAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return if (this@CurrencyFragmentNoWizard.currencies == null) 0 else this@CurrencyFragmentNoWizard.currencies!!.size
        }

        override fun getItem(i: Int): Currency? {
            return if (this@CurrencyFragmentNoWizard.currencies == null) null else this@CurrencyFragmentNoWizard.currencies!![i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        fun update() {
            notifyDataSetChanged()
        }

        override fun getView(i: Int, v: View?, viewGroup: ViewGroup): View {
            // A recycled row view is reused when one is passed in; otherwise a new one is
            // inflated.
            val view = v ?: LayoutInflater.from(viewGroup.context).inflate(R.layout.transfer_currency_list_item, viewGroup, false)
            val item = getItem(i)
            (ViewHolder.get(view, R.id.selected) as RadioButton).setChecked(item?.currencyCode === this@CurrencyFragmentNoWizard.currencyType)
            ViewHolder.getTextView(view, R.id.currencyListCountry).setText(item?.localizedCurrencyName)
            ViewHolder.getTextView(view, R.id.currencyListCurrencyCode).setText(item?.currencyCode?.name)
            val textView = ViewHolder.getTextView(view, R.id.currencyListRate)
            val fragment = this@CurrencyFragmentNoWizard
            // Rate text is left null when onCreate has not yet set up the formatter.
            val str: String? = if (fragment.numberFormatRate == null) {
                null
            } else {
                fragment.numberFormatRate!!.format(item?.currencyRate?.rate)
            }
            textView.setText(str)
            val imageView = ViewHolder.get(view, R.id.currencyListFlag) as ImageView
            imageView.setContentDescription(item?.localizedCurrencyName)
            val type = item?.currencyCode
            // Items without a currency code fall back to the ADP flag
            imageView.setImageResource(DrawableFlags.getFlagResource(type ?: CurrencyType.ADP))
            imageView.setContentDescription(if (item == null) null else item.localizedCurrencyName)

            return view
        }
    }

    companion object {
        /**
         * Prefixing the keys with the class name keeps them apart from other entries in the same
         * bundle.
         */
        private val DATA_CURRENCIES = CurrencyFragmentNoWizard::class.java.getName() + ".Currencies"
        private val DATA_CURRENCY_TYPE = CurrencyFragmentNoWizard::class.java.getName() + ".CurrencyType"

        /**
         * Puts the initial selection into the arguments, where onActivityCreated reads it when no
         * saved state holds one.
         */
        fun newInstance(currencyType: CurrencyType?): CurrencyFragmentNoWizard {
            val instance = CurrencyFragmentNoWizard()
            instance.setArguments(Bundle())
            instance.requireArguments().putSerializable(DATA_CURRENCY_TYPE, currencyType)
            return instance
        }
    }
}
