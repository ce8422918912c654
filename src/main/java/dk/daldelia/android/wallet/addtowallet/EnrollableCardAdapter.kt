/*
 * Turns a list of AddToWalletItem entries into RecyclerView card rows, one row per item in list
 * order. onCreateViewHolder inflates a row, and its holder looks up each child view once.
 * onBindViewHolder then fills those views from the item's card and wires the row's button to the
 * PushProvisioningListener passed in. The listener receives the bound item, so the host decides
 * what provisioning does.
 */
package dk.daldelia.android.wallet.addtowallet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import dk.daldelia.android.wallet.R

class EnrollableCardAdapter(enrollableCards: ArrayList<AddToWalletItem>, var pushProvisioningListener: PushProvisioningListener) : RecyclerView.Adapter<EnrollableCardAdapter.EnrollableCardViewHolder>() {
    /**
     * Holds the list passed in rather than a copy, so each bind reads the list as it stands at
     * that moment.
     */
    private val list: ArrayList<AddToWalletItem>? = enrollableCards
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EnrollableCardViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.add_to_wallet_cardview, parent, false)
        return EnrollableCardViewHolder(v)
    }

    override fun onBindViewHolder(holder: EnrollableCardViewHolder, position: Int) {
        val walletItem = this.list!![position]
        // Every card needs a cardType, and a null one throws here. Its colorId tints the header
        // and its virtualCardResId supplies the logo.
        holder.headerSection.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, walletItem.card.cardType!!.colorId))
        holder.cardLogo.setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, walletItem.card.cardType!!.virtualCardResId))
        holder.cardName.text = walletItem.card.cardName
        holder.subtitle.text = walletItem.card.subtitle
        holder.cardActive.text = walletItem.card.cardStatusLocalized
        // Holders are recycled, so the expiry text is cleared when expiresDate is null to keep a
        // bound row from showing an expiry left over from an earlier item.
        if (walletItem.card.expiresDate != null) {
            holder.cardExpire.text = walletItem.card.expiresDate!!.displayValue
        } else {
            holder.cardExpire.text = ""
        }
        // Set again on every bind, replacing the listener left from the holder's previous item, so
        // a tap reports the item now shown.
        holder.addToGooglePayButton.setOnClickListener { pushProvisioningListener.startPushProvisioning(walletItem) }
    }

    override fun getItemCount(): Int {
        // Counts zero rows when list is null.
        return list?.size ?: 0
    }

    /**
     * Each child view is found once, when the row is created, so binding only sets values.
     */
    inner class EnrollableCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val addToGooglePayButton: View = view.findViewById(R.id.addToGooglePayButton)
        val cardName: TextView = view.findViewById(R.id.cardTitle)
        val subtitle: TextView = view.findViewById(R.id.cardSubTitle)
        val cardExpire: TextView = view.findViewById(R.id.cardExpire)
        val cardActive: TextView = view.findViewById(R.id.cardActive)
        val cardLogo: ImageView = view.findViewById(R.id.enrollableCardLogoImage)
        val headerSection: LinearLayout

        init {
            headerSection = view.findViewById(R.id.cardLayout)
        }
    }
}
