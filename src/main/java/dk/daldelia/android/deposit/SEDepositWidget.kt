/*
 * Dashboard widget that lists up to four deposits in a RecyclerView and opens the full deposit
 * view on a tap. onWidgetCreated restores the deposit array from saved state or starts
 * loadDeposits, which marks the widget running and fetches from DepositService with a retry
 * listener that reruns the load. onDepositsLoaded wraps the leading deposits in one-row list items
 * and toggles between the list and the empty view; both layout callbacks rerun it. A selection
 * looks up the tapped deposit in the full array and launches DepositContentActivity with the whole
 * list and that index.
 */
package dk.daldelia.android.deposit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import dk.daldelia.android.IDashboardWidget
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.deposit.model.DepositListItem
import dk.daldelia.android.deposit.model.DepositsResponse
import dk.daldelia.android.deposit.service.DepositService
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.model.miscellanious.Overview
import dk.daldelia.android.model.miscellanious.WidgetAction
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel
import dk.daldelia.android.ui.AbstractListItemOneRowModel
import dk.daldelia.android.ui.RecyclerListItemDecoration
import dk.daldelia.android.ui.StyledText
import dk.daldelia.android.widget.AbstractWidget
import dk.daldelia.android.widget.WidgetListRecyclerAdapterOneRow
import java.io.Serializable

class SEDepositWidget(widgetKey: String, expanded: Boolean, arguments: Map<String, Any>) :
    AbstractWidget(widgetKey, expanded, arguments), WidgetListRecyclerAdapterOneRow.Callback {

    private var mEmptyView: View? = null
    private var mRecyclerView: RecyclerView? = null
    private var mWidgetListRecyclerAdapterOneRow: WidgetListRecyclerAdapterOneRow<*>? = null

    /**
     * Holds every deposit returned by the service; only the first DEPOSIT_MAX_LIST_SIZE are
     * displayed, but the full array is saved and passed on selection.
     */
    internal var mDeposits: Array<DepositListItem>? = null

    // no menu
    override fun getWidgetFooterMenuResourceId(): Int = 0

    override fun getWidgetFooterOnMenuItemClickListener(): Toolbar.OnMenuItemClickListener? = null

    override fun isSecure(): Boolean = true

    internal val titleResourceId: Int
        get() = R.string.custody_title

    override fun onAttached(widgetContainer: IDashboardWidget.WidgetContainer) {
        super.onAttached(widgetContainer)
    }

    protected override fun onCreateView(parent: ViewGroup, savedInstanceState: Bundle?): View {
        val layoutInflater = LayoutInflater.from(context)

        // Inflated against widgetContainerView with attachToRoot false, so the container only
        // supplies layout parameters.
        return layoutInflater.inflate(R.layout.deposit_widget_list_se, widgetContainerView, false)
    }

    override fun onWidgetCreated(savedInstanceState: Bundle?) {
        super.onWidgetCreated(savedInstanceState)

        mRecyclerView = findViewById<View>(R.id.depositListWidgetRecyclerView) as RecyclerView
        mRecyclerView!!.addItemDecoration(RecyclerListItemDecoration(context, RecyclerView.VERTICAL))
        mEmptyView = findViewById(R.id.empty)

        if (savedInstanceState != null) {
            // The serialized value is passed through MobilebankApplication.getArray with the
            // element class to get an Array<DepositListItem> back.
            mDeposits = MobilebankApplication.getArray(
                savedInstanceState.getSerializable(DATA_DEPOSITS),
                DepositListItem::class.java
            )
        }

        if (mDeposits != null) {
            onDepositsLoaded()
        } else {
            loadDeposits()
        }
    }

    override fun onSaveWidgetInstanceState(outState: Bundle) {
        super.onSaveWidgetInstanceState(outState)
        outState.putSerializable(DATA_DEPOSITS, mDeposits)
    }

    internal fun onDepositsLoaded() {
        // A null array and an empty array both show the empty view.
        if (null != mDeposits && 0 != mDeposits!!.size) {
            mRecyclerView!!.visibility = View.VISIBLE
            mEmptyView!!.visibility = View.GONE

            val displayList = ArrayList<DepositWidgetListItem>()
            var i = 0

            // Only the first DEPOSIT_MAX_LIST_SIZE deposits are shown in the widget
            for (deposit in mDeposits!!) {
                // With six deposits, indices 0 to 3 are added and the loop breaks on the fifth;
                // with two, both are added.
                if (i < DEPOSIT_MAX_LIST_SIZE) {
                    displayList.add(DepositWidgetListItem.createDepositWidgetListItem(deposit))
                } else {
                    break
                }
                i++
            }

            // A new adapter is created on every call, so each layout switch rebuilds the rows from
            // mDeposits.
            mRecyclerView!!.adapter = WidgetListRecyclerAdapterOneRow(displayList, this).also {
                mWidgetListRecyclerAdapterOneRow = it
            }
        } else {
            mRecyclerView!!.visibility = View.GONE
            mEmptyView!!.visibility = View.VISIBLE
        }
    }

    protected override fun onFullScreenLayout() {
        onDepositsLoaded()
    }

    protected override fun onWidgetLayout() {
        onDepositsLoaded()
    }

    private fun loadDeposits() {
        if (isRunning) return
        // running() pairs with the done() call in the listener; the isRunning check above stops a
        // retry from starting a parallel request.
        running()

        val retryListener = View.OnClickListener { _: View? -> loadDeposits() }
        DepositService.getDeposits(object :
            WidgetResponseListener<DepositsResponse>(this, retryListener) {
            override fun success(result: DepositsResponse?) {
                if (result != null) {
                    // A null result keeps the previous array, and the view is refreshed either
                    // way.
                    mDeposits = result.depositlist
                }
                onDepositsLoaded()
            }

            public override fun done() {
                super.done()
                // The qualified this calls the widget's done(), not the listener's own.
                this@SEDepositWidget.done()
            }
        })
    }

    override fun <T : AbstractListItemOneRowModel<*>> onItemSelected(item: T?, index: Int) {
        if (mDeposits != null) {
            // Assumes a non-null item whose domainModel is the DepositListItem it was built from.
            val deposit = item!!.domainModel as DepositListItem
            // The shown items are the first entries of mDeposits, so the found index also fits the
            // full list passed to the activity.
            val selectedIndex = getIndexOfItem(mDeposits!!, deposit)
            startActivity(
                DepositContentActivity.getLauncherIntent(
                    context, mDeposits!!.toCollection(
                        ArrayList()
                    ), selectedIndex
                )
            )
        }
    }

    /**
     * Linear search by equality. For [A, B, C] and B: idx 0 holds A, idx becomes 1, 1 > 2 is
     * false; idx 1 holds B, so 1 is returned. An empty array or an item not found yields 0.
     */
    private fun getIndexOfItem(deposits: Array<DepositListItem>, item: DepositListItem): Int {
        val i = deposits.size - 1
        if (i >= 0) {
            var idx = 0
            while (true) {
                if (deposits[idx++] != item) {
                    if (idx > i) break
                } else return idx - 1
            }
        }
        return 0
    }

    override fun getTitle(): CharSequence = resources.getString(titleResourceId)

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return configuration.isCustody
    }

    override fun isWidgetAvailable(operationalStatusConfiguration: WidgetServiceConfigurationModel): Boolean {
        return operationalStatusConfiguration.isDeposit
    }

    override fun getWidgetActions(context: Context): ArrayList<WidgetAction> {
        val widgetActions = ArrayList<WidgetAction>()
        widgetActions.add(object : WidgetAction {
            override fun getAction(): Intent {
                return DepositsActivity.getLauncherIntent(context)
            }

            override fun getlabel(): CharSequence {
                return context.resources.getString(titleResourceId)
            }

            override fun getOverviewCount(overview: Overview): Int {
                return -1
            }
        })
        return widgetActions
    }

    // no footer toolbar
    protected override fun hasFooterToolbar(): Boolean {
        return false
    }

    private class DepositWidgetListItem : AbstractListItemOneRowModel<DepositListItem>, Serializable {
        constructor(
            start: CharSequence?,
            end: CharSequence?,
            depositListItem: DepositListItem
        ) : super(start, end, depositListItem)

        companion object {
            fun createDepositWidgetListItem(deposit: DepositListItem?): DepositWidgetListItem {
                // Requires a non-null deposit; the bold label goes to the start text and
                // secondaryLabel to the end text.
                val title = StyledText(deposit!!.label).makeBold()
                return DepositWidgetListItem(title, deposit.secondaryLabel, deposit)
            }
        }
    }

    companion object {
        /**
         * Upper limit on rows shown in the widget; the full list is reached through the selected
         * item or the widget action.
         */
        private const val DEPOSIT_MAX_LIST_SIZE = 4
        private val DATA_DEPOSITS = SEDepositWidget::class.java.name + ".DATA_DEPOSITS"
    }
}
