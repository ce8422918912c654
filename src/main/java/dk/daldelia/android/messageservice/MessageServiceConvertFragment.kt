/*
 * Lists the convertable subscriptions in an expandable list where rows can be selected, and
 * enables the bottom toolbar's convert action only while at least one row is selected. The
 * subscriptions come from the arguments set in newInstance, feed the adapter in onActivityCreated,
 * and on recreation get back their selection from the saved entity keys. Pressing convert sends
 * the adapter's chosen subscriptions to MessageService.convertSubscriptions. The response listener
 * then calls Callback.subscriptionsUpdated on the host, so onAttach must have stored the host
 * before any response arrives.
 */
package dk.daldelia.android.messageservice

import android.app.Activity
import android.database.DataSetObserver
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView

import androidx.appcompat.widget.Toolbar

import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.OtpListenerNotificationDomainState
import dk.daldelia.android.messageservice.model.MessageServiceSubscription
import dk.daldelia.android.messageservice.service.MessageService
import dk.daldelia.android.model.StatusMessage
import dk.daldelia.android.task.IResponseListener
import dk.daldelia.android.AbstractTransactionResponseListener
import dk.daldelia.android.DefaultToast
import dk.daldelia.android.integration.NetworkError

class MessageServiceConvertFragment : AbstractTaskFragment() {

	private var mMessageServiceConvertListAdapter: MessageServiceConvertListAdapter? = null
	var mListener: Callback? = null
	private var expandableListView: ExpandableListView? = null

	private var mBottomToolbar: Toolbar? = null


	override fun onAttach(activity: Activity) {
		super.onAttach(activity)
		// If the host activity doesn't implement Callback, this cast throws ClassCastException.
		mListener = activity as Callback
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.message_service_convert_fragment, container, false)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		expandableListView = findViewById(R.id.expandableListView) as ExpandableListView
		mMessageServiceConvertListAdapter = MessageServiceConvertListAdapter(requireContext())

		// register invalidate on model
		mMessageServiceConvertListAdapter?.registerDataSetObserver(object : DataSetObserver() {
			override fun onChanged() {
				toggleConvertButton()
			}
		})

		expandableListView?.setOnChildClickListener(mOnChildClickListener)
		expandableListView?.setOnGroupClickListener(mOnGroupClickListener)

		// The adapter is built from the fragment arguments, substituting an empty list when none
		// were given.
		mMessageServiceConvertListAdapter?.setData(getConvertableSubscriptions() ?: arrayListOf())
		if (savedInstanceState != null) {
			// On recreation only the rows whose entity keys were saved stay selected.
			val selectedEntityKeys = savedInstanceState.getSerializable(DATA_LIST) as ArrayList<*>
			// For example, with saved keys [A] and rows A and B, A ends up selected and B
			// unselected, whatever setData set.
			for (group in 0 until mMessageServiceConvertListAdapter!!.groupCount) {
				for (item in mMessageServiceConvertListAdapter!!.getGroup(group)) {
					item.isSelected = selectedEntityKeys.contains(item.messageServiceSubscription.entityKey)
				}
			}
		}
		expandableListView?.setAdapter(mMessageServiceConvertListAdapter)
		// This fires the observer, but mBottomToolbar is still unset the first time through, so
		// the button update does nothing.
		mMessageServiceConvertListAdapter!!.notifyDataSetChanged()

		setupBottomToolbar()
		// Called explicitly now that the toolbar exists, so the button starts out matching the
		// current selection.
		toggleConvertButton()
	}

	private fun setupBottomToolbar() {
		mBottomToolbar = findViewById(R.id.bottomToolbar) as Toolbar
		if (mBottomToolbar != null) {
			mBottomToolbar?.visibility = View.VISIBLE

			mBottomToolbar?.inflateMenu(R.menu.message_service_convert_bottom_toolbar)

			// Enabled unconditionally here, but toggleConvertButton right after disables it again
			// when nothing is selected.
			mBottomToolbar!!.menu.findItem(R.id.action_convert).isEnabled = true

			mBottomToolbar!!.setOnMenuItemClickListener { item ->
				if (item.itemId == R.id.action_convert) {

					// The action stays disabled while the request runs, so it can't be sent twice,
					// and done turns it back on.
					item.isEnabled = false

					runAndShowProgressIndicator()
					val state = OtpListenerNotificationDomainState.NOTIFICATION
					val listener: IResponseListener<StatusMessage> = object : AbstractTransactionResponseListener(this@MessageServiceConvertFragment, state) {
						override fun success(result: StatusMessage) {
							DefaultToast.showShortToast(R.string.notification_converted_label)
							mListener!!.subscriptionsUpdated()
						}

						// The result text is shown in a long toast and the host is still notified,
						// so the activity closes on errors as well.
						override fun error(networkError: NetworkError, result: StatusMessage) {
							DefaultToast.showLongToast(result.toString())
							mListener?.subscriptionsUpdated()
							super.error(networkError, result)
						}

						override fun done() {
							item.isEnabled = true
							stopAndHideProgressIndicator()
							super.done()
						}
					}
					// Only what the adapter returns from getConvertSubscription is sent, built
					// from the current row selection.
					MessageService.convertSubscriptions(listener, mMessageServiceConvertListAdapter!!.getConvertSubscription())
				}
				// Returning true marks every menu click as handled, including items other than
				// convert.
				true
			}
		}
	}

	private fun setupListView() {
	}

	override fun onSaveInstanceState(outState: Bundle) {
		// Only the entity keys of the selected rows are stored: the adapter holds the context and
		// can't be parcelled. onActivityCreated rebuilds the rows from the arguments.
		outState.putSerializable(DATA_LIST, ArrayList(mMessageServiceConvertListAdapter!!.getSelectedEntityKeys()))
		super.onSaveInstanceState(outState)
	}

	interface Callback {
		fun subscriptionsUpdated()
	}

	private fun toggleConvertButton() {
		val selectedEntityKeys = mMessageServiceConvertListAdapter?.getSelectedEntityKeys()
		// The button is disabled when there is no adapter, no key list or an empty selection.
		if (mMessageServiceConvertListAdapter == null || selectedEntityKeys == null || selectedEntityKeys.isEmpty()) {
			disableConvertButton()
		} else {
			enableConvertButton()
		}
	}

	private fun enableConvertButton() {
		mBottomToolbar?.menu?.findItem(R.id.action_convert)?.isEnabled = true
	}

	private fun disableConvertButton() {
		mBottomToolbar?.menu?.findItem(R.id.action_convert)?.isEnabled = false
	}

	private fun getConvertableSubscriptions(): ArrayList<MessageServiceSubscription>? {
		return arguments?.getSerializable(DATA_CONVERTABLE_SUBSCRIPTIONS) as ArrayList<MessageServiceSubscription>?
	}

	/**
	 * Tapping a child flips that row's selection and then re-checks the button, and returning true
	 * stops the list's default child handling.
	 */
	private val mOnChildClickListener = ExpandableListView.OnChildClickListener { _, _, groupPosition, childPosition, _ ->
		mMessageServiceConvertListAdapter!!.toggleChild(groupPosition, childPosition)
		toggleConvertButton()
		true
	}

	/**
	 * A group tap only re-checks the button. Returning false lets the list expand or collapse the
	 * group as usual.
	 */
	private val mOnGroupClickListener = ExpandableListView.OnGroupClickListener { _, _, _, _ ->
		toggleConvertButton()
		false
	}


	companion object {

		private val DATA_CONVERTABLE_SUBSCRIPTIONS = MessageServiceConvertFragment::class.java.name + "DATA_CONVERTABLE_SUBSCRIPTIONS"

		private val TAG = MessageServiceConvertFragment::class.java.simpleName + ".TAG"
		private val DATA_LIST = MessageServiceConvertFragment::class.java.simpleName + ".DATA_LIST"

		fun newInstance(convertableSubscriptions: ArrayList<MessageServiceSubscription>?): MessageServiceConvertFragment {
			val fragment = MessageServiceConvertFragment()

			// Set input parameters
			val arguments = Bundle()
			// A null list is stored as null, and getConvertableSubscriptions then returns null,
			// which onActivityCreated replaces with an empty list.
			arguments.putSerializable(DATA_CONVERTABLE_SUBSCRIPTIONS, convertableSubscriptions)
			fragment.arguments = arguments

			return fragment
		}
	}

}
