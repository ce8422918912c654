/*
 * Extends DKTransferEditActivity to open the pager on the current page and to page through a
 * DKNewTransferAdapter. getLauncherIntent builds the Intent that starts it, passing transfer, page
 * and mode through addExtras.
 */
package dk.daldelia.android.transfer

import android.content.Context
import android.content.Intent
import dk.daldelia.android.sharedpayment.EditMode

public class SETransferEditActivity : DKTransferEditActivity() {
    override fun getInitialViewPagerItem(): Int {
        // The Page enum ordinal is used as the pager index, so the adapter's page order must
        // follow the declaration order of Page.
        return getCurrentPage().ordinal
    }

    override fun getTransferAdapter(): AbstractTransferEditActivity.TransferAdapter {
        return DKNewTransferAdapter()
    }

    companion object {
        fun getLauncherIntent(context: Context?, transfer: TransferViewModel?,
                              page: Page?, mode: EditMode?): Intent {
            val intent = Intent(context, SETransferEditActivity::class.java)
            addExtras(intent, transfer, page, mode)
            return intent
        }
    }
}
