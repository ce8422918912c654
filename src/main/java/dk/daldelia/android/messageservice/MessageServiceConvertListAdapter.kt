/*
 * Groups message service subscriptions by contact type into an expandable list where the user
 * picks which ones to convert. setData builds the groups from the subscriptions. The group and
 * child views render them, flip the isSelected flag on each MessageServiceItemViewModel and call
 * notifyDataSetChanged so counts and checkboxes redraw. The selection held in those view models is
 * the only shared state. getSelectedEntityKeys and getConvertSubscription read it back later, so
 * they reflect whatever was ticked through a group row, a child row or toggleChild.
 */
package dk.daldelia.android.messageservice

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.core.util.Pair

import dk.daldelia.android.messageservice.model.Contact
import dk.daldelia.android.messageservice.model.ContactType
import dk.daldelia.android.messageservice.model.ConvertSubscription
import dk.daldelia.android.messageservice.model.Convertible
import dk.daldelia.android.messageservice.model.MessageServiceEventType
import dk.daldelia.android.messageservice.model.MessageServiceItemViewModel
import dk.daldelia.android.messageservice.model.MessageServiceSubscription
import dk.daldelia.android.model.EntityKey
import dk.daldelia.android.pushmessage.service.PushService
import dk.daldelia.android.ui.StyledText

import java.io.Serializable

class MessageServiceConvertListAdapter(private val context: Context) : BaseExpandableListAdapter(), Serializable {

    /**
     * Each entry pairs a group header with its children; the index in this list is the group
     * position every adapter method works with.
     */
    private val data = ArrayList<Pair<GroupData, MutableList<MessageServiceItemViewModel>>>()
    var layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    companion object {
        /**
         * Shows "name - localizedAccountId" when the account is present, otherwise a bold,
         * specially colored missing-account text.
         */
        private fun getAccountText(context: Context, messageServiceSubscription: MessageServiceSubscription): CharSequence {
            return if (messageServiceSubscription.account != null) {
                messageServiceSubscription.account!!.name.toString() + " - " + messageServiceSubscription.account!!.localizedAccountId
            } else {
                // The account could not be resolved, so it is shown as missing
                val accountText: CharSequence = StyledText(context.getString(R.string.notification_account_missing))
                        .makeBold()
                        .setColor(context.resources.getColor(R.color.colorAccountMissing))
                accountText
            }
        }

        /**
         * Picks the top-right text by event type: BALANCE shows the frequency's day, the four
         * threshold types show the localized amount, and any other type gets an empty bold string.
         */
        private fun getAmountOrFrequencyText(context: Context, messageServiceSubscription: MessageServiceSubscription): CharSequence {
            var s = ""

            when (messageServiceSubscription.eventType) {
                MessageServiceEventType.BALANCE -> s = messageServiceSubscription.frequency!!.id!!.day
                MessageServiceEventType.BALANCE_LESS_THAN, MessageServiceEventType.BALANCE_GRT_THAN, MessageServiceEventType.DEPOSIT_GRT_THAN, MessageServiceEventType.PAYMENT_GRT_THAN -> s = messageServiceSubscription.amount!!.localizedValue
                else -> {}
            }

            return StyledText(s).makeBold()
        }
    }

    /**
     * Appends rather than replaces, so a second call adds the groups again. The mobile group
     * always comes before the email group, and a group is added only when it has at least one
     * item. Subscriptions whose contact is neither MOBILE nor EMAIL are skipped, and a null
     * contact throws.
     */
    fun setData(convertableSubscriptions: ArrayList<MessageServiceSubscription>) {
        val mobile = ArrayList<MessageServiceItemViewModel>()
        val email = ArrayList<MessageServiceItemViewModel>()

        for (ms in convertableSubscriptions) {

            if (ContactType.MOBILE === ms.contact!!.type) {
                mobile.add(MessageServiceItemViewModel(ms))
            } else if (ContactType.EMAIL === ms.contact!!.type) {
                email.add(MessageServiceItemViewModel(ms))
            }
        }

        if (mobile.size > 0) {
            data.add(Pair(GroupData(ContactType.MOBILE), mobile))
        }

        if (email.size > 0) {
            data.add(Pair(GroupData(ContactType.EMAIL), email))
        }
    }

    override fun getGroupCount(): Int = data.size

    override fun getChildrenCount(groupPosition: Int): Int = data[groupPosition].second!!.size

    override fun getGroup(groupPosition: Int): List<MessageServiceItemViewModel> = this.data[groupPosition].second!!

    override fun getChild(groupPosition: Int, childPosition: Int): MessageServiceItemViewModel = this.data[groupPosition].second!![childPosition]

    /**
     * Ids are plain positions, which matches hasStableIds returning false.
     */
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val convertView = convertView ?: layoutInflater.inflate(R.layout.message_service_convert_group_item, parent, false)
        val checkbox = convertView.findViewById<View>(R.id.group_checkbox) as CheckBox
        // The box is checked when at least one child is selected, so a partly selected group also
        // shows as checked.
        checkbox.isEnabled = false
        checkbox.isChecked = isAnyChildrenSelected(data[groupPosition].second!!)
        checkbox.isEnabled = true
        // Replaces any listener left on a recycled view. The isPressed check lets only a user tap
        // act, so the programmatic isChecked above does not cascade. For example, tapping a group
        // of 3 with 1 selected selects all 3 and the label goes from (1/3) to (3/3).
        checkbox.setOnCheckedChangeListener { buttonView, isChecked ->

            if (buttonView.isPressed) {
                for (item in getGroup(groupPosition)) {
                    item.isSelected = isChecked
                }
                notifyDataSetChanged()
            }
        }

        (convertView.findViewById<View>(R.id.groupTitle) as TextView).text = data[groupPosition].first!!.contactType.label

        val numSelected = convertView.findViewById<View>(R.id.num_selected) as TextView
        // Shows selected over total, for example (2/5) when two of five children are selected.
        numSelected.text = String.format("(%s/%s)", getNumSelected(this.data[groupPosition].second!!), this.data[groupPosition].second!!.size)

        val collapseIcon = convertView.findViewById<View>(R.id.collapse_icon) as ImageView
        val icon = if (isExpanded) R.drawable.ic_expand_less_black_24dp else R.drawable.ic_expand_more_black_24dp
        collapseIcon.setImageDrawable(context.resources.getDrawable(icon))

        return convertView
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val cv = convertView ?: layoutInflater.inflate(R.layout.message_service_convert_child_item, parent, false)
        val checkbox = cv.findViewById<View>(R.id.checkbox) as CheckBox
        // A click listener, unlike a change listener, does not fire on this programmatic set, so
        // restoring the state here never changes the model.
        checkbox.isChecked = getChild(groupPosition, childPosition).isSelected

        checkbox.setOnClickListener { v ->
            val messageServiceItemViewModel = getChild(groupPosition, childPosition)
            messageServiceItemViewModel.isSelected = (v as CheckBox).isChecked
            notifyDataSetChanged()
        }

        val topStart = cv.findViewById<View>(R.id.topStart) as TextView
        val topEnd = cv.findViewById<View>(R.id.topEnd) as TextView

        val middleStart = cv.findViewById<View>(R.id.middleStart) as TextView
        val middleEnd = cv.findViewById<View>(R.id.middleEnd) as TextView

        val bottomStart = cv.findViewById<View>(R.id.bottomStart) as TextView
        val bottomEnd = cv.findViewById<View>(R.id.bottomEnd) as TextView

        // Top line
        topStart.text = StyledText(getChild(groupPosition, childPosition).messageServiceSubscription.eventType!!.label).makeBold()
        topEnd.text = getAmountOrFrequencyText(context, getChild(groupPosition, childPosition).messageServiceSubscription)

        // Middle line
        middleStart.text = getChild(groupPosition, childPosition).messageServiceSubscription.contact!!.value
        middleEnd.text = ""

        // Bottom line
        bottomStart.text = getAccountText(context, getChild(groupPosition, childPosition).messageServiceSubscription)
        bottomEnd.text = ""

        return cv
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun areAllItemsEnabled(): Boolean = true

    private fun isAnyChildrenSelected(items: List<MessageServiceItemViewModel>): Boolean {

        for (item in items) {
            if (item.isSelected) {
                return true
            }
        }
        return false
    }

    private fun getNumSelected(items: List<MessageServiceItemViewModel>): Short {

        var selectedCounter: Short = 0
        for (item in items) {
            if (item.isSelected) {
                selectedCounter++
            }
        }
        return selectedCounter
    }

    /**
     * Collects the entity keys of selected items in group order, mobile before email; with nothing
     * selected the list is empty.
     */
    fun getSelectedEntityKeys(): List<EntityKey> {
        val entityKeys = mutableListOf<EntityKey>()
        for (group in this.data) {

            for (item in group.second!!) {

                if (item.isSelected) {
                    entityKeys.add(item.messageServiceSubscription.entityKey!!)
                }
            }
        }
        return entityKeys
    }

    /**
     * Builds one Convertible per selected item from the "agreementNumber" entry of its entity key,
     * paired with an APP contact carrying the push token. With no groups the default
     * ConvertSubscription() is returned. With groups but nothing selected, the result has the
     * contact and an empty list.
     */
    fun getConvertSubscription(): ConvertSubscription {
        var convertSubscriptions: MutableList<Convertible> = ArrayList()
        var convertSubscription = ConvertSubscription()
        for (group in this.data) {

            for (item in group.second!!) {

                if (item.isSelected) {
                    convertSubscriptions.add(Convertible(java.lang.String.valueOf(item.messageServiceSubscription.entityKey!!["agreementNumber"])))
                }

                val contact = Contact(ContactType.APP,
                        PushService.messageServiceToken,
                        "MESSAGESERVICETOKEN")

                // Rebuilt for every child, so the returned object is the one made at the last
                // item, which by then holds the full selection list.
                convertSubscription = ConvertSubscription(contact, convertSubscriptions)
            }
        }
        return convertSubscription
    }

    /**
     * Flips one child's selection and redraws, so the group's count and checkbox follow the
     * change.
     */
    fun toggleChild(groupPosition: Int, childPosition: Int) {
        val messageServiceItemViewModel = getChild(groupPosition, childPosition)
        messageServiceItemViewModel.isSelected = !messageServiceItemViewModel.isSelected
        notifyDataSetChanged()
    }

    private fun mDataToString(): String {
        val sb = StringBuilder()
        sb.append("mData:\n")
        for (group in data) {
            sb.append("""
    
    ${group.first!!.contactType.name}
    
    """.trimIndent())

            for (item in group.second!!) {
                sb.append("""
    selected: ${item.isSelected}
    
    """.trimIndent())
            }
        }

        return sb.toString()
    }

    /**
     * Only contactType is read in this adapter, for the group title and the debug text.
     */
    inner class GroupData(var contactType: ContactType) {
        private var mGroupTitle: String? = null

        fun getmGroupTitle(): String? = mGroupTitle

        fun setmGroupTitle(mGroupTitle: String?) {
            this.mGroupTitle = mGroupTitle
        }
    }

}
