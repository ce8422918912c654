/*
 * Hosts a two-page pager, with the converter on page 0 and the currency list on page 1, and keeps
 * the title and the menu action aimed at the page being shown. A launch extra can set the
 * converter's target currency. Refreshes go to whichever page is showing, and favourite changes
 * made in the list reach the converter page.
 */
package dk.daldelia.android.currency

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.MobilebankConfiguration
import dk.daldelia.android.Refreshable
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.util.MobilbankFragmentPagerAdapter

class CurrencyActivity : AbstractTaskActivity(), Refreshable, ListFragment.Callback {

  /**
   * Held so that the page listener, refresh and the converter lookup can reach the fragments the
   * pager has registered; it is null until onCreate runs.
   */
  private var adapter: CurrencyFragmentsAdapter? = null
  /**
   * Target currency taken from the launch intent, or null when none was given; the adapter reads
   * it when it builds the converter page.
   */
  private var toCurrency: String? = null

  override fun isSecure(): Boolean = false

  override fun getPagerType(): PagerType = PagerType.LineIndicator

  override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
    return true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val viewPager = getViewPager()
    val adapter = CurrencyFragmentsAdapter()
    this.adapter = adapter
    viewPager.adapter = adapter
    linePageIndicator.setViewPager(viewPager)
    linePageIndicator.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

      override fun onPageSelected(position: Int) {
        // The title follows the selected page, so moving to position 1 shows the currency list
        // title.
        title = this@CurrencyActivity.adapter!!.getPageTitle(position)
      }

      override fun onPageScrollStateChanged(state: Int) {}
    })
    // Sets the title for the first page shown, because the listener only fires on later page
    // changes.
    title = this.adapter!!.getPageTitle(viewPager.currentItem)
    toCurrency = intent.getStringExtra(PARAM_TO_CURRENCY)
  }

  override fun showActionbarUp(): Boolean {
    return true
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.currency_menu, menu)
    val viewPager = getViewPager()
    val position = viewPager.currentItem
    val menuShowConverter = menu.findItem(R.id.action_show_converter)
    // Each page shows only the action that leads to the other page: the list page offers the
    // converter and the converter page offers the list.
    menuShowConverter.isVisible = position == 1
    val menuShowList = menu.findItem(R.id.action_show_currency_list)
    menuShowList.isVisible = position == 0
    menuShowConverter.setOnMenuItemClickListener { item ->
      item.isVisible = false
      menuShowList.isVisible = true
      viewPager.currentItem = 0
      // Returning false leaves the click unconsumed, so normal menu handling still runs after the
      // page switch.
      false
    }
    menuShowList.setOnMenuItemClickListener { item ->
      item.isVisible = false
      menuShowConverter.isVisible = true
      viewPager.currentItem = 1
      false
    }
    return super.onCreateOptionsMenu(menu)
  }

  override fun refresh() {
    // Only the visible page is refreshed; the lookup gives null when the pager has not registered
    // a fragment at that position.
    val fragment = adapter?.getRegisteredFragment(getViewPager().currentItem) as Refreshable?
    if (fragment != null) {
      fragment.refresh()
    }
  }

  override fun onFavoritesChanged() {
    val converterFragment = converterFragment
    if (converterFragment != null) {
      converterFragment.favoritesChanged()
    }
  }

  /**
   * Page 0 is always the converter in this adapter; the value is null before that page has been
   * created.
   */
  private val converterFragment: ConverterFragment?
    get() = adapter?.getRegisteredFragment(0) as ConverterFragment?

  private inner class CurrencyFragmentsAdapter : MobilbankFragmentPagerAdapter<Fragment>(supportFragmentManager) {
    override fun getItem(position: Int): Fragment {
      return when (position) {
        // Converts from the configured home currency to the intent's currency, or to the
        // configured default target when none was given; the flag tells the converter whether the
        // target came from the intent.
        0 -> ConverterFragment.newInstance(MobilebankConfiguration.getInstance().currency.name, if (toCurrency != null) toCurrency!! else MobilebankConfiguration.getInstance().getDefaultToCurrencyConverterCountryCode().name, toCurrency != null)
        1 -> ListFragment.newInstance()
        else -> throw IllegalStateException("Unknown page at position $position")
      }
    }

    override fun getPageTitle(position: Int): CharSequence {
      return when (position) {
        0 -> resources.getString(R.string.currencyConverter_converter_title)
        1 -> resources.getString(R.string.currencyConverter_selectCurrency_title)
        else -> ""
      }
    }

    override fun getCount(): Int = 2
  }

  override fun closeOnError(): Boolean {
   return true
  }

  override fun getTitleId(): Int {
    return 0
  }

  companion object {
    /**
     * Prefixed with the class name to keep this extra key apart from other extras.
     */
    private val PARAM_TO_CURRENCY = CurrencyActivity::class.java.name + "PARAM_TO_CURRENCY"

    @JvmStatic
    fun getLauncherIntent(context: Context): Intent {
      return Intent(context, CurrencyActivity::class.java)
    }

    @JvmStatic
    fun getLauncherIntent(context: Context, toCurrency: String?): Intent {
      val intent = Intent(context, CurrencyActivity::class.java)
      intent.putExtra(PARAM_TO_CURRENCY, toCurrency)
      return intent
    }
  }
}
