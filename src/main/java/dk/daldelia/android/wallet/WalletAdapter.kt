/*
 * A RecyclerView adapter that shows wallet cards in two layouts. Tokenized cards use the
 * virtual-card layout, and every other card, including one with a null type, uses the
 * physical-card layout. getItemViewType picks the layout, onCreateViewHolder inflates it, and
 * onBindViewHolder fills it. A click on a physical card passes that card to the Callback. A click
 * on a virtual card passes the card whose id matches its physicalCardId, ignoring case; if no card
 * matches, nothing is passed. Blocked cards show an overlay and a dimmed image.
 */
package dk.daldelia.android.wallet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import dk.daldelia.android.wallet.model.Card
import dk.daldelia.android.wallet.model.CardType
import dk.daldelia.android.wallet.util.CardIconMapper

import org.springframework.util.StringUtils

open class WalletAdapter(private val cardList: Array<Card>?, private val mContext: Context, private val callback: Callback)

    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A null list counts as zero items, so the bind and click code that uses cardList!! runs only
     * when the list is non-null.
     */
    override fun getItemCount(): Int =
            cardList?.size ?: 0

    override fun getItemViewType(position: Int): Int {
        val card = cardList?.get(position)
        // A null card or card type is not equal to TOKENIZED_CARD, so it takes the physical
        // branch.
        return if (card?.cardType == CardType.TOKENIZED_CARD) {
            WalletWidget.VIEW_TYPE_VIRTUAL_CARD
        } else {
            WalletWidget.VIEW_TYPE_PHYSICAL_CARD
        }
    }

    /**
     * Any view type other than the two that getItemViewType returns is rejected with an exception.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                WalletWidget.VIEW_TYPE_PHYSICAL_CARD -> {
                    //Physical Card
                    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.physical_card, parent, false)
                    PhysicalCardViewHolder(itemView)
                }

                WalletWidget.VIEW_TYPE_VIRTUAL_CARD -> {
                    //Virtual Card
                    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.virtual_card_listitem, parent, false)
                    VirtualCardViewHolder(itemView)
                }

                else -> throw IllegalArgumentException("Wallet Widget View Type is invalid")
            }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // itemViewType is the value getItemViewType gave when the holder was created, so each cast
        // matches the holder class built for it.
        when (holder.itemViewType) {
            WalletWidget.VIEW_TYPE_PHYSICAL_CARD -> {
                //Physical Card
                onBindCreditCardViewHolder(holder as PhysicalCardViewHolder, position)
            }
            WalletWidget.VIEW_TYPE_VIRTUAL_CARD -> {
                //Virtual Card
                onBindVirtualCardViewHolder(holder as VirtualCardViewHolder, position)
            }
        }
    }


    private fun onBindCreditCardViewHolder(viewHolder: PhysicalCardViewHolder, position: Int) {
        val currentCard = cardList!![position]
        viewHolder.cardName.text = currentCard.cardName
        viewHolder.cardNumber.text = currentCard.subtitle


        // The icon is chosen from the card type together with both the primary and the secondary
        // brand.
        val cardIconId = CardIconMapper.getCardIconResId(currentCard.cardType,
                currentCard.primaryBrand, currentCard.secondaryBrand)
        val cardImageDrawable = ContextCompat.getDrawable(viewHolder.itemView.context, cardIconId)
        viewHolder.cardImage.setImageDrawable(cardImageDrawable)

        if (currentCard.isBlocked) {
            viewHolder.blocked.visibility = View.VISIBLE
            // An alpha of 120 out of 255 draws the image at about 47% opacity.
            viewHolder.cardImage.imageAlpha = 120
            viewHolder.cardImage.contentDescription =
                    mContext.getString(R.string.wallet_physicalcard_blocked_contentDescription)
        } else {
            // Holders are recycled, so the overlay and full alpha must be reset here. Otherwise a
            // holder last used for a blocked card would stay dimmed. INVISIBLE keeps the overlay's
            // space in the layout.
            viewHolder.blocked.visibility = View.INVISIBLE
            viewHolder.cardImage.imageAlpha = 255
        }
    }

    private fun onBindVirtualCardViewHolder(viewHolder: VirtualCardViewHolder, position: Int) {
        val currentCard = cardList!![position]
        viewHolder.cardName.text = currentCard.cardName
        //A pipe-separated subtitle is shown as its last two parts, the first of them capitalized
        if (currentCard.subtitle!!.contains("|")) {
            val currentSubtitle = currentCard.subtitle!!
            val splitDeviceNameData = currentSubtitle.split(Regex("\\|")).toTypedArray()
            val size = splitDeviceNameData.size
            // Example: "a|phone|x" splits into 3 parts, giving "Phone x".
            if (size >= 2) {
                val firstDevice = StringUtils.capitalize(splitDeviceNameData[size - 2])
                val secondDevice = splitDeviceNameData[size - 1]
                // The shortened text is written back into the Card, so a later bind of the same
                // card starts from that text.
                currentCard.subtitle = "$firstDevice $secondDevice"
            } else {
                currentCard.subtitle = currentCard.subtitle
            }
        } else {
            currentCard.subtitle = currentCard.subtitle
        }

        viewHolder.deviceName.text = currentCard.subtitle

        // The virtual-card image comes from the card type's own resource id, so cardType must be
        // non-null here.
        viewHolder.walletImage.setImageDrawable(ContextCompat.getDrawable(viewHolder.itemView.context,
                currentCard.cardType!!.virtualCardResId))
        //Check with the currentCard is blocked then set the image alpha as 120 or set as 255
        if (currentCard.isBlocked) {
            viewHolder.blocked.visibility = View.VISIBLE
            // These settings match the physical-card binding, so blocked cards look the same in
            // both layouts.
            viewHolder.walletImage.imageAlpha = 120

            viewHolder.walletImage.contentDescription =
                    mContext.getString(R.string.wallet_virtualcard_blocked_contentDescription)
        } else {
            viewHolder.blocked.visibility = View.INVISIBLE
            viewHolder.walletImage.imageAlpha = 255

        }
    }

    private inner class PhysicalCardViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {

        var cardName: TextView = itemView.findViewById(R.id.physical_card_name)
        var cardNumber: TextView = itemView.findViewById(R.id.physical_card_cardnumber)
        var blocked: ImageView = itemView.findViewById(R.id.physical_card_blocked_image)
        var cardImage: ImageView = itemView.findViewById(R.id.physical_card_image)

        init {
            itemView.setOnClickListener {
                // adapterPosition is read at click time, so the card is the one currently at this
                // position, not the one that was first bound.
                callback.displayCardDetails(cardList!![adapterPosition])
            }
        }
    }

    private inner class VirtualCardViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var cardName: TextView = itemView.findViewById(R.id.virtual_card_name)
        var deviceName: TextView = itemView.findViewById(R.id.virtual_card_subtitle)
        var blocked: ImageView = itemView.findViewById(R.id.virtual_card_blocked_image)
        var walletImage: ImageView = itemView.findViewById(R.id.virtualCardLogoImage)

        init {
            itemView.setOnClickListener {
                // A virtual card's details are the details of its linked physical card, found by a
                // linear scan. The first match ends the scan.
                val thisCard = cardList!![adapterPosition]

                for (c in cardList) {
                    if (c.id.equals(thisCard.physicalCardId, ignoreCase = true)) {
                        callback.displayCardDetails(c)
                        break
                    }
                }
            }
        }
    }

    /**
     * Implemented by the host to show details for the card the user tapped.
     */
    interface Callback {
        fun displayCardDetails(currentCard: Card)
    }

}
