/*
 * Fills in two hooks of its base class. getDepositContent asks DepositService for the holdings and
 * details of the deposit named by the entity key, and getConvertView binds one holding to a list
 * row. newInstance puts the deposit's entity key into the arguments through getBundle.
 */
package dk.daldelia.android.deposit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dk.daldelia.android.ViewHolder
import dk.daldelia.android.deposit.model.DepositContent
import dk.daldelia.android.deposit.model.DepositContentContainer
import dk.daldelia.android.deposit.model.DepositListItem
import dk.daldelia.android.deposit.service.DepositService
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.model.EntityKey
import dk.daldelia.android.task.AbstractAsync

/**
 * The holdings of one deposit: name and market value per row.
 */
class DepositContentFragment : AbstractDepositContentFragment() {

    /**
     * The key must be non-null, since !! throws otherwise; the service result is cast unchecked to
     * the wrapper type the base class expects.
     */
    override fun getDepositContent(listener: AbstractResponseListener<DepositContentContainer>, depositEntityKey: EntityKey?): AbstractAsync.AsyncTaskWrapper<String?, DepositContentContainer> {
        @Suppress("UNCHECKED_CAST")
        return DepositService.getDepositContentAndDetails(listener, depositEntityKey!!) as AbstractAsync.AsyncTaskWrapper<String?, DepositContentContainer>
    }

    override fun getConvertView(convertView: View?, parent: ViewGroup?, depositContentItems: DepositContent): View? {
        // A recycled row is reused when one is given, so every bind must set each field it shows.
        val v = convertView ?: LayoutInflater.from(parent!!.context).inflate(R.layout.deposit_content_item_se, parent, false)
        ViewHolder.getTextView(v, R.id.deposit_item_name).text = depositContentItems.label
        ViewHolder.getTextView(v, R.id.deposit_item_value).text = bankConfiguration.formatAmount(depositContentItems.marketValue, false)
        // Both trade amount views are hidden on every bind, so rows from this layout never show
        // them.
        ViewHolder.get<View>(v, R.id.deposit_item_tradeAmount).visibility = View.GONE
        ViewHolder.get<View>(v, R.id.deposit_item_tradeAmountValue).visibility = View.GONE
        return v
    }

    companion object {
        fun newInstance(depositListItem: DepositListItem): DepositContentFragment {
            return DepositContentFragment().apply {
                arguments = getBundle(depositListItem.entityKey)
            }
        }
    }
}
