/*
 * Pages through a list of deposits passed in the launch intent, one fragment per deposit, with the
 * fragment type chosen by the configured State. Launch it with getLauncherIntent, and only after
 * DepositConfigurationProvider has been given a configuration. The info menu item is shown only
 * while the current page reports a loaded deposit: fragments toggle it through
 * currentDepositLoaded, and a page change rebuilds the menu. Tapping a content row opens the
 * detail activity. Selecting deposit groups starts another instance of this activity over those
 * groups.
 */
package dk.daldelia.android.deposit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.deposit.model.DepositContent
import dk.daldelia.android.deposit.model.DepositContentContainer
import dk.daldelia.android.deposit.model.DepositGroup
import dk.daldelia.android.deposit.model.DepositListItem
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter

class DepositContentActivity : AbstractTaskActivity(), AbstractDepositContentFragment.Callback, DepositGroupsFragment.Callback {
    companion object {
        private val DATA_DEPOSITCONTENT_DEPOSITS = DepositContentActivity::class.java.name + "DATA_DEPOSITCONTENT_DEPOSITS"
        private val DATA_DEPOSITCONTENT_SELECTEDINDEX = DepositContentActivity::class.java.name + "DATA_DEPOSITCONTENT_SELECTEDINDEX"
        /**
         * The deposits list goes into the intent as a serializable extra; selectedDepositIndex is
         * the page shown first.
         */
        fun getLauncherIntent(context: Context?, deposits: ArrayList<DepositListItem>, selectedDepositIndex: Int): Intent {
            val intent = Intent(context, DepositContentActivity::class.java)
            intent.putExtra(DATA_DEPOSITCONTENT_DEPOSITS, deposits)
            intent.putExtra(DATA_DEPOSITCONTENT_SELECTEDINDEX, selectedDepositIndex)
            return intent
        }
    }

    interface State {
        fun getDepositContentFragment(depositListItem: DepositListItem): Fragment?
    }

    class DefaultState : State {
        override fun getDepositContentFragment(depositListItem: DepositListItem): Fragment? {
            return DepositContentFragment.newInstance(depositListItem)
        }
    }

    class SEState : State {
        override fun getDepositContentFragment(depositListItem: DepositListItem): Fragment? {
            // Group items get a DepositGroupsFragment and all other items a
            // DepositContentFragment.
            return if (depositListItem.isGroup) DepositGroupsFragment.newInstance(depositListItem) else DepositContentFragment.newInstance(depositListItem)
        }
    }

    private var adapter: DepositContentPagerAdapter? = null
    private var state: State? = null
    override fun isSecure(): Boolean = true

    override fun getPagerType(): AbstractTaskActivity.PagerType {
        return AbstractTaskActivity.PagerType.LineIndicator
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If no configuration has been set, the !! throws a NullPointerException here.
        state = DepositConfigurationProvider.depositConfiguration!!.getDepositContentActivityState()
        val deposits = intent.extras!!.getSerializable(DATA_DEPOSITCONTENT_DEPOSITS) as ArrayList<DepositListItem>?
        val selectedIndex = intent.extras!!.getInt(DATA_DEPOSITCONTENT_SELECTEDINDEX)
        if (this.adapter == null) {
            this.adapter = DepositContentPagerAdapter(deposits)
        }
        viewPager.setAdapter(this.adapter)
        viewPager.setCurrentItem(selectedIndex)
        // The indicator starts at the same page as the pager, so both agree before any swipe.
        linePageIndicator.setViewPager(viewPager, selectedIndex)
        // The info action follows the page shown: the menu is built again for each new page.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                invalidateOptionsMenu()
            }
        })
    }

    private var mMenuInfo: MenuItem? = null
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.deposit_menu, menu)
        mMenuInfo = menu.findItem(R.id.action_info)
        // Visible only if the current page's fragment is already registered and has loaded its
        // deposit; for example, a menu built before page 2's fragment exists hides the item.
        mMenuInfo!!.isVisible = adapter!!.getCurrentDeposit(viewPager.currentItem) != null
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_info) {
            // Opens the info screen with the container loaded by the current page.
            startActivity(DepositInfoActivity.getLauncherIntent(this, adapter!!.getCurrentDeposit(viewPager.currentItem)))
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onDespositContentSelected(startPosition: Int, detailList: ArrayList<DepositContent>?) {
        startActivity(DepositContentDetailActivity.getLauncherIntent(this, startPosition, detailList))
    }

    override fun currentDepositLoaded(visible: Boolean) {
        // A fragment may report before the menu exists; in that case visibility is set from the
        // adapter the next time onCreateOptionsMenu runs.
        if (mMenuInfo != null) {
            mMenuInfo!!.isVisible = visible
        }
    }

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return configuration.isCustody
    }

    override fun getTitleId(): Int = R.string.custody_content_title

    override fun showActionbarUp(): Boolean {
        return true
    }

    override fun onDepositGroupSelected(depositGroups: List<DepositGroup?>?, selectedIndex: Int) {
        // Each group is turned into a list item carrying only its label and entity key; a null
        // element throws on the !!.
        val listItems = ArrayList<DepositListItem>(depositGroups!!.size)
        for (group in depositGroups) {
            val label = group!!.label
            val entityKey = group.entityKey
            listItems.add(DepositListItem(label, null, false, entityKey))
        }
        // The same activity is started again over the groups, opening at the selected one.
        startActivity(getLauncherIntent(this, listItems, selectedIndex))
    }

    private inner class DepositContentPagerAdapter(private val deposits: ArrayList<DepositListItem>?) : MobilbankFragmentStatePagerAdapter<Fragment?>(supportFragmentManager) {
        override fun getItem(position: Int): Fragment {
            // The configured state decides the fragment type, and a null result from it throws
            // here.
            return state!!.getDepositContentFragment(deposits!![position])!!
        }

        override fun getCount(): Int {
            return if (deposits == null) 0 else deposits.size
        }

        fun getCurrentDeposit(position: Int): DepositContentContainer? {
            // getRegisteredFragment yields null for a page whose fragment has not been created,
            // and the cast expects every registered fragment to implement DepositContentInterface.
            val depositContentInterface = getRegisteredFragment(position) as DepositContentInterface?
            return if (depositContentInterface == null) null else depositContentInterface.currentDeposit
        }
    }
}
