package dk.daldelia.android.dashboard

import android.animation.ObjectAnimator
import android.os.AsyncTask
import android.os.Bundle
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.IDashboardWidget
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType
import dk.daldelia.android.entities.Menus
import dk.daldelia.android.task.AbstractAsync

/**
 * Domain Fragment Eika widget list factory
 */
class DomainFragmentEika : DomainFragment() {

    /**
     * Guards against starting a second menu fetch while one is running; cleared in done().
     */
    internal var mRunning = false//updating view

    private var mTask: AbstractAsync.AsyncTaskWrapper<*, *>? = null
    internal var mMenuItems: Array<out Menus?>? = null
    private var mThirdPartyWidgetIds: ArrayList<String>? = null

    /**
     * Check if task is active
     * @return `true` if task is active
     */
    private val taskIsActive: Boolean
        get() = mTask != null && !mTask!!.isCancelled && mTask!!.status != AsyncTask.Status.FINISHED

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            // Restored menu items skip the network fetch below; widgets are not rebuilt here.
            mMenuItems = savedInstanceState.getSerializable(DATA_MENU_ITEMS) as Array<Menus?>?
            mThirdPartyWidgetIds =
                savedInstanceState.getSerializable(DATA_WIDGET_ID_LIST) as ArrayList<String>?
        }
        // Always non-null after this point; removeThirdPartyWidget and addWidget rely on that.
        if (mThirdPartyWidgetIds == null) {
            mThirdPartyWidgetIds = ArrayList()
        }
        //check if we not fetching items
        if (mMenuItems == null) {
            //start our task
            loadThirdPartyMenu()
        }
    }

    override fun onStart() {
        super.onStart()
        //check if we not fetching items
        if (mMenuItems == null) {
            //start our task
            loadThirdPartyMenu()
        }
    }

    /**
     * Cancels an unfinished fetch on stop; with mMenuItems still null, the next onStart
     * fetches again.
     */
    override fun onStop() {
        super.onStop()
        //check for task running
        if (taskIsActive) {
            //cancel task
            mTask!!.doCancel(false)
            mRunning = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        //save menu
        outState.putSerializable(DATA_MENU_ITEMS, mMenuItems)
        outState.putSerializable(DATA_WIDGET_ID_LIST, mThirdPartyWidgetIds)
    }

    /**
     * Fetch third party menu
     */
    private fun loadThirdPartyMenu() {
        // A fetch already in flight will deliver its result, so a second one is skipped.
        if (mRunning) {
            return
        }
        mRunning = true
        //our third party menu task
        mTask = ThirdPartyMenuService.getThirdPartyMenu(object :
            AbstractResponseListener<Array<Menus>>(this) {
            // A null or empty result leaves the existing widgets untouched, because buildWidgets
            // only acts on a non-empty array.
            override fun success(result: Array<Menus>?) {
                //set data
                this@DomainFragmentEika.mMenuItems = result
                //create widgets
                this@DomainFragmentEika.buildWidgets()
            }

            // Runs after success or failure, so a later call can fetch again.
            override fun done() {
                //stop updating view status
                this@DomainFragmentEika.mRunning = false
            }

        })
    }

    /**
     * Add third party widget's to view
     */
    internal fun buildWidgets() {
        //check for menu items
        if (mMenuItems != null && mMenuItems!!.size >= 1) {
            //remove old third party widget
            removeThirdPartyWidget()
            //get menu item within our array
            for (menu in mMenuItems!!) {
                //our web link data
                val data = HashMap<String, Any?>()
                //fill data
                data["webLinkTitle"] = menu?.title
                // Each menu becomes one web link widget; a null entry still adds a widget with
                // null fields.
                data["webLinkUrl"] = menu?.endpoint
                data["webLinkImageUrl"] = menu?.imageUrl
                //trigger add widget
                addWidget(data, menu?.title)
            }
        }
    }

    /**
     * Remove third party widget's
     */
    private fun removeThirdPartyWidget() {
        //loop our third party widget
        for (widgetId in mThirdPartyWidgetIds!!) {
            //remove widget
            removeWidget(widgetId, true)
        }
        //remove id's
        mThirdPartyWidgetIds!!.clear()
    }

    override fun getDomainWidgetIndex(
        @Suppress("UNUSED_PARAMETER") widgetId: String?,
        mDomainWidgetsList: List<DomainWidget>?
    ): Int {
        // Third party widgets are always appended after all existing children, whatever the id
        // passed in.
        return mWidgetList.childCount
    }

    fun addWidget(arguments: HashMap<String, Any?>?, widgetId: String?) {
        /*
		 * Create a web link widget from the given arguments.
		 */
        val domainWidget = DomainWidget(
            null, WidgetType.EIKA_WEB_LINK,
            @Suppress("UNCHECKED_CAST") (arguments as HashMap<String, Any>?)
            , collapsed = false, active = true
        )

        val widget: IDashboardWidget? = attachWidget(domainWidget)

        if (widget != null) {
            //attach widget to view
            val v = widget.onCreateWidgetView(mWidgetList, null)
            // The id is recorded only when a view was created, so removeThirdPartyWidget removes
            // exactly the widgets that were added.
            if (v != null) {
                //add id to third party list
                mThirdPartyWidgetIds!!.add(domainWidget.id!!)
                //determine index in view list
                val addIndex = getDomainWidgetIndex(widgetId, mDomainWidgetsList)
                //add domain widget to list
                mDomainWidgetsList?.add(addIndex, domainWidget)
                //attach to view list
                mWidgetList.addView(v, addIndex)

                //apply animation
                val duration = 2000
                // Fades the new widget in from transparent over 2000 ms.
                val bpMoveAnimation = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f)
                bpMoveAnimation.duration = duration.toLong()
                bpMoveAnimation.start()
            }
            //notify activation
            widget.onFragmentCreated(null)
        }

    }

    companion object {

        private val TAG_ARGUMENT_DOMAIN_POSITION =
            DomainFragmentEika::class.java.name + ".TAG_DOMAIN_TAB"
        private val DATA_MENU_ITEMS = DomainFragmentEika::class.java.name + "DATA_MENU_ITEMS"
        private val DATA_WIDGET_ID_LIST =
            DomainFragmentEika::class.java.name + "DATA_WIDGET_ID_LIST"
        private val TAG = DomainFragmentEika::class.java.simpleName

        /**
         * Stores the domain position in the fragment arguments.
         */
        fun getInstance(domainPosition: Int): DomainFragmentEika {
            val fragment = DomainFragmentEika()

            fragment.arguments = Bundle()
            fragment.requireArguments().putInt(TAG_ARGUMENT_DOMAIN_POSITION, domainPosition)

            return fragment
        }
    }
}
