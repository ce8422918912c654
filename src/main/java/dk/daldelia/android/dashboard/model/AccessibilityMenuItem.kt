/*
 * Row model for an accessibility menu list. A row is either a subheader that holds only a label,
 * or a menu item that wraps a WidgetAction and takes its label, count and intent from it.
 */
package dk.daldelia.android.dashboard.model

import android.content.Intent
import dk.daldelia.android.model.RestApiModel
import dk.daldelia.android.model.miscellanious.Overview
import dk.daldelia.android.model.miscellanious.WidgetAction

class AccessibilityMenuItem : RestApiModel {
    enum class ItemTypeDescriptor {
        SUBHEADER, MENUITEM
    }

    var itemTypeDescriptor: ItemTypeDescriptor
    var label: CharSequence

    var widgetAction: WidgetAction? = null

    constructor(widgetAction: WidgetAction) : super() {
        itemTypeDescriptor = ItemTypeDescriptor.MENUITEM
        this.widgetAction = widgetAction
        label = widgetAction.getlabel()
    }

    constructor(label: CharSequence) : super() {
        itemTypeDescriptor = ItemTypeDescriptor.SUBHEADER
        this.label = label
    }

    fun getOverViewCount(overview: Overview?): Int {
        // Returns -1 when the row has no action (as with a subheader) or when no overview is
        // passed.
        return if (widgetAction != null && overview != null) widgetAction!!.getOverviewCount(overview) else -1
    }

    val action: Intent?
        get() = if (widgetAction != null) widgetAction!!.getAction() else null
}
