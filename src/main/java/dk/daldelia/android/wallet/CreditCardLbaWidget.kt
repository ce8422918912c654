/*
 * A wallet widget whose view is a layout with a clickable link text, and whose single action opens
 * WalletActivity. It reports itself as secure, and as available for any configuration. Its
 * full-screen menu item is enabled and shown in both the widget and full-screen layouts. It has no
 * footer toolbar. The title and the action label are both read from titleResourceId, so changing
 * that getter changes both.
 */
package dk.daldelia.android.wallet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.model.miscellanious.Overview
import dk.daldelia.android.model.miscellanious.WidgetAction
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel
import dk.daldelia.android.widget.AbstractWidget

/**
 * Shows Credit Card information
 * This Widget supports security method authentication required.
 */
class CreditCardLbaWidget(id: String, isExpanded: Boolean, arguments: Map<String, Any>)
    : AbstractWidget(id, isExpanded, arguments) {

    companion object {
        private val TAG = CreditCardLbaWidget::class.java.simpleName + ".TAG"
        private val DATA_CARD_LIST = CreditCardLbaWidget::class.java.name + ".DATA_CARD_LIST"
    }

    override fun isSecure(): Boolean {
        return true
    }

    /**
     * A new list is built on each call, holding one action. That action's intent and label both
     * depend on the context passed in here.
     */
    override fun getWidgetActions(context: Context): ArrayList<WidgetAction> {

        val actions = ArrayList<WidgetAction>()
        actions.add(object : WidgetAction {
            override fun getAction(): Intent {
                return WalletActivity.getLauncherIntent(context)
            }

            override fun getlabel(): CharSequence {
                return context.resources.getString(titleResourceId)
            }

            // Returns -1 whatever overview is passed.
            override fun getOverviewCount(overview: Overview): Int {
                return -1
            }

        })
        return actions
    }

    override fun isWidgetAvailable(widgetServiceConfigurationModel: WidgetServiceConfigurationModel): Boolean {
        return true
    }

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return true
    }

    /**
     * The view is inflated with attachToRoot false, so the caller adds the returned root to the
     * parent itself.
     */
    override fun onCreateView(parent: ViewGroup, savedInstanceState: Bundle?): View {
        val rootView = LayoutInflater.from(context).inflate(R.layout.wallet_lba_widget, parent, false)

        val textView = rootView.findViewById<TextView>(R.id.wallet_lba_url)
        // Without LinkMovementMethod, taps on link spans in this text would not open them.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.setLinkTextColor(ContextCompat.getColor(textView.context, R.color.Blue))

        return rootView
    }

    /**
     * Both layout callbacks enable and show the full-screen item in the same way, so the item
     * looks the same in either mode.
     */
    override fun onFullScreenLayout() {
        widgetToolbar.menu.findItem(R.id.action_full_screen).isEnabled = true
        widgetToolbar.menu.findItem(R.id.action_full_screen).isVisible = true
    }

    override fun onWidgetLayout() {
        widgetToolbar.menu.findItem(R.id.action_full_screen).isEnabled = true
        widgetToolbar.menu.findItem(R.id.action_full_screen).isVisible = true
    }

    /**
     * Returning false marks a click as not handled.
     */
    override fun getWidgetFooterOnMenuItemClickListener(): Toolbar.OnMenuItemClickListener {
        return Toolbar.OnMenuItemClickListener {
            false
        }
    }

    override fun getTitle(): CharSequence {
        return resources.getString(titleResourceId)
    }

    override fun getWidgetFooterMenuResourceId(): Int {
        return R.menu.credit_card_lba_menu
    }

    override fun hasFooterToolbar(): Boolean {
        return false
    }

    /**
     * Used by both getTitle and the action label, which read it from different Resources sources.
     */
    protected val titleResourceId: Int
        get() = R.string.wallet_creditcard_lba_title
}
