/*
 * Shows the details of one message-service subscription: a HeaderOneLine title holding the
 * subscription's account name above a list, or only the empty view when there is no subscription.
 * The subscription comes from the arguments set by newInstance on first creation and from the
 * saved state after recreation, and onSaveInstanceState writes it back under the same key. Views
 * are looked up in onActivityCreated, so refreshView can only run after that step has assigned
 * them.
 */
package dk.daldelia.android.messageservice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.HeaderOneLine
import dk.daldelia.android.messageservice.model.MessageServiceSubscription

class MessageServiceDetailsFragment : AbstractTaskFragment() {

    private var mTitleView: HeaderOneLine? = null

    private var mRecyclerView: RecyclerView? = null

    private var mMessageServiceSubscription: MessageServiceSubscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(
            R.layout.message_service_details_fragment, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mTitleView = findViewById(R.id.title) as HeaderOneLine

        mRecyclerView = findViewById(R.id.detailsRecyclerView) as RecyclerView
        mRecyclerView?.setHasFixedSize(true)
        mRecyclerView?.layoutManager = LinearLayoutManager(context)
        // The list starts with an empty adapter; nothing in this class adds rows to it.
        mRecyclerView?.adapter = MessageServiceDetailsLabelValueRecyclerViewAdapter(
                ArrayList())

        // A null bundle means first creation, so the value comes from the arguments; otherwise the
        // copy saved by onSaveInstanceState is used, so the fragment keeps its subscription across
        // recreation.
        mMessageServiceSubscription = if (savedInstanceState == null) {
            arguments?.getSerializable(DATA_MESSAGE_SERVICE_SUBSCRIPTION) as MessageServiceSubscription?
        } else {
            savedInstanceState.get(DATA_MESSAGE_SERVICE_SUBSCRIPTION) as MessageServiceSubscription?
        }

        refreshView(mMessageServiceSubscription)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putSerializable(DATA_MESSAGE_SERVICE_SUBSCRIPTION, mMessageServiceSubscription)
    }

    private fun refreshView(messageServiceSubscription: MessageServiceSubscription?) {
        // Title and list are shown together and the empty view hidden, or the reverse, so exactly
        // one of the two states is visible.
        if (messageServiceSubscription != null) {
            mTitleView?.visibility = View.VISIBLE
            mRecyclerView?.visibility = View.VISIBLE
            findViewById<View>(android.R.id.empty).visibility = View.GONE

            // The subscription must carry an account here, since the non-null assertion throws
            // otherwise.
            mTitleView?.textFirst = messageServiceSubscription.account!!.name
        } else {
            mTitleView?.visibility = View.GONE
            mRecyclerView?.visibility = View.GONE
            findViewById<View>(android.R.id.empty).visibility = View.VISIBLE
        }
    }

    companion object {

        /**
         * The same key is used for both the arguments and the saved-state bundle.
         */
        val DATA_MESSAGE_SERVICE_SUBSCRIPTION = MessageServiceDetailsFragment::class.java.name + "DATA_MESSAGE_SERVICE_SUBSCRIPTION"

        /**
         * A null subscription is accepted and leads refreshView to show the empty view.
         */
        fun newInstance(messageServiceSubscription: MessageServiceSubscription?): MessageServiceDetailsFragment {
            val fragment = MessageServiceDetailsFragment()
            val bundle = Bundle()

            bundle.putSerializable(DATA_MESSAGE_SERVICE_SUBSCRIPTION, messageServiceSubscription)
            fragment.arguments = bundle
            return fragment
        }
    }
}
