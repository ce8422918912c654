package dk.daldelia.android.dashboard.service

import android.content.Context
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.dashboard.DashboardConfigurationProvider
import dk.daldelia.android.dashboard.model.Dashboard
import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType
import dk.daldelia.android.integration.GenericListener
import dk.daldelia.android.integration.OnAgreementChangedListener
import dk.daldelia.android.integration.OnLogoutListener
import dk.daldelia.android.util.ObjectMapperUtils
import java.io.FileOutputStream
import java.io.InputStream
import java.io.Serializable
import java.util.Arrays
import kotlin.jvm.JvmStatic

/**
 * Holds one cached dashboard per logged-in session; it is dropped on logout and rebuilt when the
 * agreement or the language changes.
 */
object DashboardDomainService {
    private val TAG = DashboardDomainService::class.java.simpleName
    private const val NEW_FORMAT = "new-format-"

    private var currentDashboardDomain: Dashboard? = null
    /**
     * Set whenever a dashboard is loaded. save() writes nothing while it is null or empty, so
     * nothing is saved before the first load.
     */
    private var key: String? = null

    @JvmStatic
    fun getDomainWidgets(position: Int): MutableList<DomainWidget>? {
        // An out-of-range position gives null instead of throwing. A negative position is not
        // checked and would throw.
        return if (dashboardDomains != null && dashboardDomains!!.size > position) {
            dashboardDomains!![position].domainWidgets
        } else {
            null
        }
    }

    fun addDomainWidget(position: Int, dw: DomainWidget) {
        var isCached = false
        if (dashboardDomains != null && dashboardDomains!!.size > position) {
            // Widgets are unique by id within a domain. A widget whose id is already present is
            // not added again.
            for (domainWidget in dashboardDomains!![position].domainWidgets!!) {
                if (domainWidget.id == dw.id) {
                    isCached = true
                    break
                }
            }

            if (!isCached) {
                dashboardDomains!![position].domainWidgets!!.add(dw)
            }
        }
    }

    fun clearDomainWidgets(position: Int) {
        if (dashboardDomains != null && dashboardDomains!!.size > position) {
            dashboardDomains!![position].domainWidgets!!.clear()
        }
    }

    @JvmStatic
    val dashboardDomains: List<DashboardDomain>?
        get() {
            // Logged-out users always get the fresh unauthorized domains. These are rebuilt on
            // each call, so nothing is cached or saved for them.
            return if (!MobilebankApplication.isLoggedIn()) {
                DashboardConfigurationProvider.dashboardConfiguration?.dashboardDomainState?.getUnathorizedDomains()?.filterNotNull()
            } else {
                // Loaded lazily once per login. After that the same instance is returned until
                // logout, an agreement change or a language change replaces it.
                if (currentDashboardDomain == null) {
                    currentDashboardDomain = loadDashboardDomain(DashboardConfigurationProvider.dashboardConfiguration?.userAndAgreementIdentifier)
                }
                currentDashboardDomain?.dashboardDomains
            }
        }

    /**
     * This calls takes a given key and tries to to import a persisted domain if present.
     *
     * @param key
     * @return
     */
    private fun loadDashboardDomain(key: String?): Dashboard {
        val context = MobilebankApplication.getMobilbankApplication()

        val oldFormatFileName =
            getFilenameWithKey(key)
        val newFormatFileName =
            getFilenameWithKey(NEW_FORMAT + key)

        // The key is stored before the import is tried, so a later save() targets this user's
        // new-format file even when the defaults were used.
        DashboardDomainService.key = key
        var result: Dashboard? = null

        // The new-format file wins when both exist. The old file is left in place in that case,
        // because only importOldFormat deletes it.
        if (fileExistInFileSystem(context, newFormatFileName)) {
            result = importNewFormat(context, newFormatFileName)
        } else if (fileExistInFileSystem(context, oldFormatFileName)) {
            result = importOldFormat(context, oldFormatFileName)
        }
        // Any read or parse failure leaves result null, so the user falls back to the default
        // domains instead of seeing an error.
        if (result == null) {
            //If nothing is imported then the default domain configuration is returned
            return Dashboard(getVersionCode(context), defaultDomains)
        }

        return result
    }

    private fun importOldFormat(
        context: Context,
        oldFormatFileName: String
    ): Dashboard? {
        var result: Dashboard? = null
        try {
            val inputStream = context.openFileInput(oldFormatFileName)
            val oldFormatDomains = loadOldFormatConfiguration(inputStream)
            // Old files carry no version, so 0 is passed here. The merge replaces it with the
            // current version code.
            result = mergeWithDefaultDomain(Dashboard(0, oldFormatDomains.toMutableList()), context)
            // The merged dashboard is written in the new format before the old file is removed.
            context.openFileOutput(getFilenameWithKey(NEW_FORMAT + key), Context.MODE_PRIVATE).use { fos ->
                ObjectMapperUtils.getObjectMapper().writeValue(fos, result)
            }
            // Runs only after a successful merge and write. If the old file fails to parse, it
            // stays and is tried again on the next load.
            val success = context.deleteFile(oldFormatFileName)
            Log.d(
                TAG,
                "Widget settings file delete: $oldFormatFileName  success: $success"
            )
        } catch (e: Exception) {
            Log.e(
                TAG,
                "Error loading saved domains from old format, filename: $oldFormatFileName"
            )
        }

        return result
    }

    private fun importNewFormat(
        context: Context,
        newFormatFileName: String
    ): Dashboard? {
        var result: Dashboard? = null
        try {
            val inputStream = context.openFileInput(newFormatFileName)
            result = loadNewFormatConfiguration(inputStream)
            // Non-cacheable widgets are stripped before merging, so their saved state is never
            // copied onto the defaults.
            removeNotCachedWidget(result!!.dashboardDomains)
            result = mergeWithDefaultDomain(result, context)//Try merge with default if new domains have been added in the default configuration

        } catch (e: Exception) {
            Log.e(TAG, "Error loading saved domains, filename: $newFormatFileName")
        }

        return result
    }

    /**
     * A new list is built on every access, so the merge can change it without touching the
     * configuration's own list.
     */
    private val defaultDomains: MutableList<DashboardDomain>
        get() = DashboardConfigurationProvider.dashboardConfiguration?.dashboardDomainState?.getDefaultDomains()?.filterNotNull()?.toMutableList() ?: mutableListOf()

    private fun getVersionCode(context: Context): Int {
        var versionCode = 0
        try {
            versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, " VersionCode not found", e)
        }

        return versionCode
    }

    /**
     * Reads a dashboard saved in the new format.
     *
     * @param input
     */
    private fun loadNewFormatConfiguration(input: InputStream): Dashboard {
        return ObjectMapperUtils.getObjectMapper().readValue(input, Dashboard::class.java)
    }

    /**
     * Reads the domains saved in the old format and removes widgets that are not cacheable.
     *
     * @param input
     */
    private fun loadOldFormatConfiguration(input: InputStream): List<DashboardDomain> {
        val dashboardDomains =
            ObjectMapperUtils.getObjectMapper().readValue(input, Array<DashboardDomain>::class.java)
        val domains: MutableList<DashboardDomain> = ArrayList<DashboardDomain>(Arrays.asList(*dashboardDomains))
        removeNotCachedWidget(domains)
        return domains
    }

    /**
     * Removes widgets that are not cacheable
     *
     * @param domainsList
     */
    private fun removeNotCachedWidget(domainsList: List<DashboardDomain>?) {
        if (domainsList == null) {
            return
        }
        for (dd in domainsList) {
            var i = 0
            val domainWidgets = dd.domainWidgets
            // The index only advances past kept widgets. After removeAt, the same index points to
            // the next element. With [cacheable, not, not, cacheable], i stays at 1 for two
            // removals and ends at 2.
            while (domainWidgets!!.size > i) {
                if (domainWidgets[i].isCacheable) {
                    i++
                    continue
                }
                domainWidgets.removeAt(i)
            }
        }
    }

    /**
     * Merge domain configuration between default and user generated domains
     * Transforms the loaded json into a domain configuration
     */
    private fun mergeWithDefaultDomain(
        loadedDashboard: Dashboard,
        context: Context
    ): Dashboard {
        // The defaults set the shape of the result. Saved domains or widgets with no default
        // counterpart are dropped, except for ACCOUNT_TRANSACTION widgets added below.
        val defaultDomains = defaultDomains
        val customDomains = loadedDashboard.dashboardDomains
        for (domain in defaultDomains) {
            // Tabs are matched by reference, which suits enum constants. The first saved domain
            // with the tab is used.
            val custom = getDomain(domain.domainTab, customDomains)

            if (custom != null) {
                mergeDomains(domain, custom)
                addUserGeneratedWidgets(domain, custom)
            }
        }


        // The result always has the running app's version code, whatever version the saved file
        // had.
        return Dashboard(getVersionCode(context), defaultDomains)
    }

    /***
     * Widgets that was saved in the dashboard, but generated from the user
     * Are added to the default widget. E.g. transaction list. Users can add the same widget with a different filter
     * @param defaultDomain
     * @param customDomain
     */
    private fun addUserGeneratedWidgets(
        defaultDomain: DashboardDomain,
        customDomain: DashboardDomain
    ) {
        if (customDomain.domainWidgets.isNullOrEmpty()) {
            return
        }

        //User generated widgets are inserted at the position of the default transaction list
        val transactionWidget = getDomainWidget(defaultDomain.domainWidgets!!, WidgetType.NEW_TRANSACTION_LIST)
        // Computed once. Every later insert at this index lands before the earlier ones, so saved
        // widgets end up in reverse order, above the transaction list.
        val transactionIndex = defaultDomain.domainWidgets.indexOf(transactionWidget)
        var i = 0

        for (domainWidget in customDomain.domainWidgets) {
            if (domainWidget.widgetType === WidgetType.ACCOUNT_TRANSACTION) { //Transaction list widget types
                // When the default tab has no transaction list, saved ACCOUNT_TRANSACTION widgets
                // in that tab are dropped.
                if (defaultDomain.containsWidgetType(WidgetType.NEW_TRANSACTION_LIST)) { //It is added if the default domain also contains the transaction list
                    if (transactionIndex != -1) {
                        defaultDomain.domainWidgets.add(transactionIndex, domainWidget)
                    } else {
                        // This branch needs the list widget present but not found by indexOf; then
                        // widgets go in at the top in their saved order.
                        defaultDomain.domainWidgets.add(i++, domainWidget)
                    }
                    Log.d(
                        TAG,
                        "${defaultDomain.domainTab} added : ACCOUNT_TRANSACTION widget: ${domainWidget.arguments}"
                    )
                }


            }
        }
    }

    private fun getDomain(domainTab: DomainTab?, customDomains: List<DashboardDomain>): DashboardDomain? {
        for (domain in customDomains) {
            if (domain.domainTab === domainTab) {
                return domain
            }
        }
        return null
    }

    /**
     * Copies the isCollapsed values and custom arguments from the old to the new.
     *
     * @param defaultDomain Default configuration
     * @param customDomain  Custom json configuration (old dashboard)
     */
    private fun mergeDomains(defaultDomain: DashboardDomain, customDomain: DashboardDomain) {
        for (domainWidget in defaultDomain.domainWidgets!!) {
            // Matching is by widget type, not id. If a saved domain has several widgets of one
            // type, only the first one's state is copied.
            val customDomainWidget = getDomainWidget(customDomain.domainWidgets!!, domainWidget.widgetType)

            if (customDomainWidget != null) {
                domainWidget.isCollapsed = customDomainWidget.isCollapsed


                Log.d(
                    TAG,
                    "Widget: " + domainWidget.widgetType + " isCollapsed set to: " + domainWidget.isCollapsed +
                            ",  was: " + customDomainWidget.isCollapsed
                )

                addArguments(domainWidget, customDomainWidget)
            }
        }
    }

    private fun addArguments(domainWidget: DomainWidget, customDomainWidget: DomainWidget) {
        val customArguments = customDomainWidget.arguments
        // Saved arguments are added on top of the default ones. A value that is not Serializable,
        // or a null key, throws and is logged and skipped, so one bad entry does not stop the
        // rest.
        if (customArguments?.isNotEmpty() == true) {
            val set = customArguments.entries
            for (entry in set) {
                val key = entry.key
                val value = entry.value
                try {
                    domainWidget.setArgument(key!!, value as Serializable)
                    Log.d(
                        TAG,
                        domainWidget.widgetType.toString() + " added argument: " + key + " value: " + value
                    )
                } catch (e: Exception) {
                    Log.d("TAG", "mergeDomains setArgument failed: ", e)
                }
            }
        }
    }

    private fun getDomainWidget(customDomainWidgets: List<DomainWidget>, widgetType: WidgetType?): DomainWidget? {
        for (domainWidget in customDomainWidgets) {
            if (domainWidget.widgetType === widgetType) {
                return domainWidget
            }
        }
        return null
    }

    @JvmStatic
    fun save() {
        // Nothing is saved until a logged-in dashboard has been loaded and has set the key.
        if (TextUtils.isEmpty(key)) {
            return
        }
        if (!MobilebankApplication.isLoggedIn()) {
            return
        }

        Log.d(TAG, "Save: [$NEW_FORMAT$key]")

        // Taken now: a logout or an agreement change right after this call drops or replaces the
        // cached dashboard and the key before the pool thread runs.
        val dashboard = currentDashboardDomain
        val filename = getFilenameWithKey(NEW_FORMAT + key)
        val saveTask: AsyncTask<Void?, Void?, Void?> = object : AsyncTask<Void?, Void?, Void?>() {
            protected override fun doInBackground(vararg voids: Void?): Void? {
                try {
                    val fos: FileOutputStream = MobilebankApplication.getMobilbankApplication().openFileOutput(filename, Context.MODE_PRIVATE)
                    val objectMapper = ObjectMapperUtils.getObjectMapper()
                    // The dashboard is serialized on a pool thread. Changes made after this call
                    // may or may not be in the file. A failed write leaves the earlier file as it
                    // was, or a partial one.
                    objectMapper.writeValue(fos, dashboard)
                    fos.flush()
                    fos.close()
                } catch (e: Exception) {
                    Log.w(TAG, "Unable to save file %s".format(filename))
                }
                return null
            }
        }
        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun getFilenameWithKey(key: String?): String {
        // The key comes from the user and agreement identifier, so each agreement gets its own
        // file. New-format files add the prefix before the key.
        return "mobile-dashboard-domains-%s.json".format(key)
    }

    private fun fileExistInFileSystem(context: Context, fileName: String): Boolean {
        return context.getFileStreamPath(fileName).exists()
    }


    init {
        // Reloading after a language change runs only if a dashboard was already loaded. Listeners
        // are notified either way.
        MobilebankApplication.registerOnLanguageChangedListener { _ ->
            if (currentDashboardDomain != null) {
                currentDashboardDomain =
                    loadDashboardDomain(DashboardConfigurationProvider.dashboardConfiguration?.userAndAgreementIdentifier)
            }
            GenericListener.notify(
                { listener -> listener?.onDashboardDomainsChanged() },
                OnDashboardDomainsChanged::class.java
            )
        }
        // Reloads at once with the new agreement's identifier. This also moves the save key to the
        // new agreement.
        GenericListener.registerListener<OnAgreementChangedListener>(object : OnAgreementChangedListener {
            override fun agreementChanged() {
                currentDashboardDomain =
                    loadDashboardDomain(DashboardConfigurationProvider.dashboardConfiguration?.userAndAgreementIdentifier)
                GenericListener.notify(
                    { listener -> listener?.onDashboardDomainsChanged() },
                    OnDashboardDomainsChanged::class.java
                )
            }
        }, OnAgreementChangedListener::class.java)

        //Remove widget model
        GenericListener.registerListener<OnLogoutListener>(OnLogoutListener {
            currentDashboardDomain = null
            GenericListener.notify({ listener -> listener?.onDashboardDomainsChanged() }, OnDashboardDomainsChanged::class.java)
        }, OnLogoutListener::class.java)
    }
}
