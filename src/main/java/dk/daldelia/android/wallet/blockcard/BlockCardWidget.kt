/*
 * Shows a widget listing the phone numbers for blocking a card, built from the region state held
 * by BlockcardConfigurationProvider and an app configuration. onCreateView inflates the state's
 * layout and keeps its list container. onWidgetCreated then takes the configuration from the
 * session when logged in, or fetches it through CoreService otherwise. A fetched configuration is
 * cached in a private file, and that cache is used when the fetch fails or the field is still
 * null, so the numbers can show offline. createOfflineView is the one place that adds call rows,
 * formats the message and sets the images.
 */
package dk.daldelia.android.wallet.blockcard

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.MenuRes
import androidx.annotation.NonNull
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar

import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.ViewHolder
import dk.daldelia.android.integration.AbstractService
import dk.daldelia.android.integration.CoreService
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.model.miscellanious.AppConfigurationModel
import dk.daldelia.android.model.miscellanious.Overview
import dk.daldelia.android.model.miscellanious.WidgetAction
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel
import dk.daldelia.android.util.ObjectMapperUtils
import dk.daldelia.android.wallet.R
import dk.daldelia.android.wallet.model.CallHolder
import dk.daldelia.android.widget.AbstractWidget

import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

import org.springframework.util.StringUtils

/**
 * Widget showing the phone numbers for blocking a card.
 */
class BlockCardWidget
constructor(identifier: String?, expanded: Boolean, arguments: Map<String, Any>?) : AbstractWidget(identifier, expanded, arguments) {
    // Null until it is filled from the session, the network response or the disc cache.
    private var appConfigurationModel: AppConfigurationModel? = null
    // Assigned in onCreateView; createOfflineView dereferences it with !!, so onCreateView must
    // run first.
    private var blockCardContainer: ViewGroup? = null

    @StringRes
    private val titleResourceId = R.string.blockCard_title

    override fun onCreateView(parent: ViewGroup, savedInstanceState: Bundle?): View {
        val blockCardState = BlockcardConfigurationProvider.blockCardConfiguration.blockCardState
        // The !! throws if the configured state is null, and reading the lateinit provider
        // property throws if setupBlockCardConfiguration was never called.
        val view = LayoutInflater.from(context).inflate(blockCardState!!.widgetOfflineLayout, parent, false)
        // The cast throws ClassCastException if blockcard_listview in the state's layout is not a
        // ViewGroup.
        blockCardContainer = view.findViewById<View>(R.id.blockcard_listview) as ViewGroup
        return view
    }

    override fun onWidgetCreated(savedInstanceState: Bundle?) {
        super.onWidgetCreated(savedInstanceState)
        // A logged-in session already holds the configuration, so no network call is made on this
        // path.
        if (isLoggedIn()) {
            appConfigurationModel = AbstractService.getSessionHandler().appConfiguration
            createOfflineView()
        } else {
            loadAppConfiguration()
        }
    }

    private fun createOfflineView() {
        val blockCardState = BlockcardConfigurationProvider.blockCardConfiguration.blockCardState
        // Copied to a local so the null check smart-casts; a value loaded from disc is also stored
        // back in the field.
        var localAppConfigurationModel = appConfigurationModel
        if (localAppConfigurationModel == null) {
            localAppConfigurationModel = loadAppConfigurationFromDisc()
            appConfigurationModel = localAppConfigurationModel
        }
        // If neither the field nor the cache yields a configuration, no rows are added and the
        // message and images stay unchanged.
        localAppConfigurationModel?.let {
            for (callHolder in blockCardState!!.getCallHolderList(context, localAppConfigurationModel)) {
                // An entry whose number is null, empty or blank produces no row.
                if (StringUtils.hasText(callHolder!!.number)) {
                    // Rows are appended without clearing the container, so each run of
                    // createOfflineView adds its own set.
                    blockCardContainer!!.addView(createCallHolderView(callHolder))
                }
            }
            blockCardState.formatMessage(findViewById(R.id.blockcard_offline_bodytext), R.string.blockCard_info_offline_label_android, it)
            blockCardState.setupCorrectImages(findViewById(R.id.blockcard_offline_cardTypes))
        }
    }

    private fun createCallHolderView(callHolder: CallHolder?): View {
        // The parent is passed only for layout parameters with attachToRoot false; the caller
        // attaches the row to blockCardContainer.
        val callHolderView = LayoutInflater.from(context).inflate(R.layout.blockcard_call_item, widgetContainerView, false)
        ViewHolder.getTextView(callHolderView, R.id.blockcard_call_item_text).text = callHolder!!.number
        ViewHolder.getTextView(callHolderView, R.id.blockcard_call_item_hint).text = callHolder.name
        // Tapping the phone image opens a tel: URI built from the entry number with ACTION_VIEW.
        ViewHolder.get<View>(callHolderView, R.id.blockCard_phone_image).setOnClickListener { view -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + callHolder.number))) }
        return callHolderView
    }

    @NonNull
    override fun getTitle(): CharSequence {
        return resources.getString(titleResourceId)
    }

    private fun loadAppConfiguration() {
        // Stops overlapping requests: a retry that arrives while a fetch is in progress returns at
        // once; running() here pairs with the done() call in the listener.
        if (isRunning()) {
            return
        }
        running()
        val retryOnClickListener = View.OnClickListener { view -> loadAppConfiguration() }
        CoreService.getAppConfiguration(object : WidgetResponseListener<AppConfigurationModel>(this, retryOnClickListener) {
            override fun success(appConfigurationModel: AppConfigurationModel?) {
                // The field is set first because createOfflineView reads it; the cache is written
                // afterwards so later offline starts can use this configuration.
                this@BlockCardWidget.appConfigurationModel = appConfigurationModel
                createOfflineView()
                saveAppConfigurationToDisc(appConfigurationModel)
            }

            override fun error(networkError: NetworkError, appConfigurationModel: AppConfigurationModel?) {
                // On a network error the cached configuration is used if there is one; otherwise a
                // generic message with a retry action is shown.
                this@BlockCardWidget.appConfigurationModel = loadAppConfigurationFromDisc()
                if (this@BlockCardWidget.appConfigurationModel != null) {
                    createOfflineView()
                } else {
                    setGenericMessage(networkError.message) { view ->
                        loadAppConfiguration()
                    }
                }
            }

            override fun done() {
                super.done()
                // Calls the widget's own done() as well as the listener's, closing the running()
                // call made before the request.
                this@BlockCardWidget.done()
            }
        })
    }

    override fun getWidgetActions(context: Context): ArrayList<WidgetAction>? {
        val widgetActions = ArrayList<WidgetAction>()
        // One action that opens BlockCardOfflineActivity, labelled with the widget title.
        widgetActions.add(object : WidgetAction {
            @NonNull
            override fun getAction(): Intent {
                return BlockCardOfflineActivity.getLauncherIntent(context)
            }

            @NonNull
            override fun getlabel(): CharSequence {
                return context.resources.getString(titleResourceId)
            }

            override fun getOverviewCount(@NonNull overview: Overview): Int {
                return -1
            }
        })
        return widgetActions
    }

    @MenuRes
    override fun getWidgetFooterMenuResourceId(): Int {
        // Zero stands for no footer menu resource, matching the null click listener below.
        return 0
    }

    override fun getWidgetFooterOnMenuItemClickListener(): Toolbar.OnMenuItemClickListener? {
        return null
    }

    // Reports the widget as not secure, and as available for every service and operational status
    // configuration.
    override fun isSecure(): Boolean {
        return false
    }

    override fun isServiceAvailable(@NonNull configuration: ServiceConfiguration): Boolean {
        return true
    }

    override fun isWidgetAvailable(@NonNull operationalStatusConfiguration: WidgetServiceConfigurationModel): Boolean {
        return true
    }

    companion object {
        private val TAG = BlockCardWidget::class.java.simpleName + ".TAG"

        /**
         * File in the app's private storage that holds the configuration serialized by the shared
         * ObjectMapper.
         */
        private const val APP_CONFIGURATION_FILE_NAME = "AppConfigurationCache.data"

        /**
         * Returns null when the file is missing or cannot be parsed, after logging a warning; the
         * stream is closed in finally on every path.
         */
        @JvmStatic
        fun loadAppConfigurationFromDisc(): AppConfigurationModel? {
            var fis: FileInputStream? = null
            try {
                fis = MobilebankApplication.getMobilbankApplication().applicationContext.openFileInput(APP_CONFIGURATION_FILE_NAME)
                if (fis != null) {
                    return ObjectMapperUtils.getObjectMapper().readValue<AppConfigurationModel>(fis, AppConfigurationModel::class.java)
                }
            } catch (e: FileNotFoundException) {
                Log.w(TAG, "File not found", e)
            } catch (e: Exception) {
                Log.w(TAG, "Error getting AppConfiguration from Disc", e)
            } finally {
                if (fis != null) {
                    try {
                        fis!!.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }
            return null
        }

        /**
         * Overwrites the cache file in MODE_PRIVATE; any exception is logged and not rethrown, so
         * callers continue even when the write fails.
         */
        @JvmStatic
        fun saveAppConfigurationToDisc(appConfigurationModel: AppConfigurationModel?) {
            try {
                val fos = MobilebankApplication.getMobilbankApplication().applicationContext.openFileOutput(APP_CONFIGURATION_FILE_NAME, Context.MODE_PRIVATE)
                ObjectMapperUtils.getObjectMapper().writeValue(fos, appConfigurationModel)
                fos.flush()
                fos.close()
            } catch (e: Exception) {
                Log.e(TAG, "Error saving AppConfiguration to Disc", e)
            }

        }
    }
}
