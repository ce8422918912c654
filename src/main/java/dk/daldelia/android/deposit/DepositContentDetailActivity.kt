/*
 * Reads a list of holdings and a start index from its intent, builds one pager page per holding
 * and keeps the screen title in step with the selected page. The page fragments come from the
 * State in the deposit configuration, so a configuration can swap the detail screen; DefaultState
 * yields DepositContentDetailFragment. getLauncherIntent writes the extras under the same keys
 * that onCreate reads.
 */
package dk.daldelia.android.deposit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.deposit.model.DepositContent
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter
import java.util.ArrayList

/**
 * Pages through the holdings of a deposit, one detail page each, starting at the tapped one.
 */
class DepositContentDetailActivity : AbstractTaskActivity() {

    /**
     * Builds the page for one holding; the instance used is taken from the deposit configuration.
     */
    interface State {
        fun getDepositContentDetailFragment(depositContent: DepositContent): AbstractDepositContentDetailFragment
    }

    class DefaultState : State {
        override fun getDepositContentDetailFragment(depositContent: DepositContent): AbstractDepositContentDetailFragment {
            return DepositContentDetailFragment.newInstance(depositContent)
        }
    }

    private var adapter: DetailPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! makes onCreate throw when no deposit configuration is set, so one must exist
        // before this screen opens.
        val state = DepositConfigurationProvider.depositConfiguration!!.depositContentDetailState
        @Suppress("UNCHECKED_CAST")
        val details = intent.getSerializableExtra(DATA_DETAILS) as ArrayList<DepositContent>?
        val startPosition = intent.getIntExtra(DATA_START_POSITION, 0)
        adapter = DetailPagerAdapter(state, details)
        // The adapter goes in before the current item because the pager can only select a page
        // once it has pages; with 5 holdings and startPosition 2 it opens on the third one.
        viewPager.adapter = adapter
        viewPager.currentItem = startPosition
        linePageIndicator.setViewPager(viewPager, startPosition)
        // The listener is added after the start page is chosen, so it does not fire for that page;
        // its title is set below instead.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                title = details!![position].label
            }
        })
        // A null or empty list, or a start index past the end, leaves the first title unset.
        if (details != null && startPosition < details.size) {
            title = details[startPosition].label
        }
    }

    override fun getPagerType(): PagerType = PagerType.LineIndicator

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        // The screen is offered only when the service configuration enables custody.
        return configuration.isCustody
    }

    /**
     * Zero here; the title is the label of the holding shown.
     */
    override fun getTitleId(): Int = 0

    override fun isSecure(): Boolean = true

    override fun showActionbarUp(): Boolean = true

    private inner class DetailPagerAdapter(private val state: State, private val details: ArrayList<DepositContent>?) :
        MobilbankFragmentStatePagerAdapter<AbstractDepositContentDetailFragment>(supportFragmentManager) {
        override fun getItem(position: Int): AbstractDepositContentDetailFragment {
            return state.getDepositContentDetailFragment(details!![position])
        }

        override fun getCount(): Int = details?.size ?: 0
    }

    companion object {
        /**
         * Both extra keys start with the class name so they do not clash with other extras on the
         * same intent.
         */
        private val DATA_DETAILS = DepositContentDetailActivity::class.java.name + ".DATA_DETAILS"
        private val DATA_START_POSITION = DepositContentDetailActivity::class.java.name + ".DATA_START_POSITION"

        @JvmStatic
        fun getLauncherIntent(context: Context, startPosition: Int, details: ArrayList<DepositContent>?): Intent {
            return Intent(context, DepositContentDetailActivity::class.java).apply {
                putExtra(DATA_START_POSITION, startPosition)
                putExtra(DATA_DETAILS, details)
            }
        }
    }
}
