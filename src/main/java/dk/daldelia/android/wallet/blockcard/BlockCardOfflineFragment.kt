/*
 * Lists phone numbers for blocking a card, using a layout and call holders supplied by
 * BlockcardConfigurationProvider's blockCardState. onCreateView must run first, because it sets
 * blockCardContainer, which createOfflineView fills. The app configuration comes from the session
 * when logged in, or else from a network request. If that request fails, it falls back to a copy
 * saved on disc. Once a configuration is in hand, createOfflineView adds one tappable row per call
 * holder and formats the body text. running() and stopped() keep a second request from starting
 * while one is pending.
 */
package dk.daldelia.android.wallet.blockcard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.ViewHolder
import dk.daldelia.android.integration.AbstractService
import dk.daldelia.android.integration.CoreService
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.model.miscellanious.AppConfigurationModel
import dk.daldelia.android.wallet.R
import dk.daldelia.android.wallet.model.CallHolder
import org.springframework.util.StringUtils

class BlockCardOfflineFragment : AbstractTaskFragment() {

    private lateinit var blockCardContainer: ViewGroup
    internal var appConfigurationModel: AppConfigurationModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val state = BlockcardConfigurationProvider.blockCardConfiguration.blockCardState!!
        val layout = state.widgetOfflineLayout
        val view = LayoutInflater.from(context).inflate(layout, container, false)
        blockCardContainer = view.findViewById(R.id.blockcard_listview)
        // The two dimensions are added in pixels and divided by the screen density. For example,
        // 32px plus 16px at density 2.0 gives 24, and that value is applied to all four sides.
        val padding = ((resources.getDimension(dk.daldelia.android.account.R.dimen.padding) + resources.getDimension(dk.daldelia.android.account.R.dimen.listview_item_padding)) / resources.displayMetrics.density).toInt()
        blockCardContainer.setPadding(padding, padding, padding, padding)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (MobilebankApplication.isLoggedIn()) {
            // A logged-in session already holds the configuration, so no request is made.
            appConfigurationModel = AbstractService.getSessionHandler().appConfiguration
            createOfflineView()
        } else {
            loadAppConfiguration()
        }
    }

    internal fun createOfflineView() {
        val state = BlockcardConfigurationProvider.blockCardConfiguration.blockCardState!!
        // Every entry must be non-null. Entries whose number is null, empty or only whitespace are
        // skipped, since hasText is false for them.
        for (holder in state.getCallHolderList(context, appConfigurationModel)) {
            if (StringUtils.hasText(holder!!.number)) {
                blockCardContainer.addView(createCallHolderView(holder))
            }
        }
        // The body text is formatted with the same configuration used for the numbers, which can
        // be null when a request succeeded with no result.
        state.formatMessage(findViewById(R.id.blockcard_offline_bodytext), R.string.blockCard_info_offline_label_android, appConfigurationModel)
    }

    private fun createCallHolderView(callHolder: CallHolder?): View {
        val inflater = LayoutInflater.from(context)
        val linearLayout = inflater.inflate(R.layout.blockcard_call_item, blockCardContainer, false)
        ViewHolder.getTextView(linearLayout, R.id.blockcard_call_item_text).text = callHolder!!.number
        ViewHolder.getTextView(linearLayout, R.id.blockcard_call_item_hint).text = callHolder.name
        ViewHolder.get<View>(linearLayout, R.id.blockCard_phone_image).setOnClickListener {
            // ACTION_VIEW on a tel: URI opens the dialer with the number filled in, without
            // placing the call.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + callHolder.number)))
        }
        return linearLayout
    }

    private fun loadAppConfiguration(){
        // Ignores the call while an earlier request is still pending, so only one request runs at
        // a time.
        if(isRunning()){
            return
        }
        running()
        CoreService.getAppConfiguration(object :
            AbstractResponseListener<AppConfigurationModel>(this) {
            override fun success(result: AppConfigurationModel?) {
                appConfigurationModel = result
                createOfflineView()
                // Saved after the view is built, so a later failed request can fall back to this
                // copy.
                BlockCardWidget.saveAppConfigurationToDisc(result)
            }

            override fun error(networkError: NetworkError, result: AppConfigurationModel?) {
                // Falls back to the copy saved by an earlier success. If none exists, an alert
                // shows the network error's message instead of the list.
                appConfigurationModel = BlockCardWidget.loadAppConfigurationFromDisc()

                if (appConfigurationModel != null) {
                    createOfflineView()
                } else {
                    showAlertDialog(getString(R.string.app_noNetwork_title_error), networkError.message)
                }
            }

            override fun done() {
                super.done()
                // Clears the running flag set in loadAppConfiguration, so a later call can start a
                // new request.
                stopped()
            }
        })
    }

    companion object {


        fun newInstance(): BlockCardOfflineFragment {
            return BlockCardOfflineFragment()
        }
    }
}
