/*
 * Shows one free-text wizard page and reports the entered text to the hosting activity, tagged
 * with the field type the page was built for: creditor reference or end-to-end. newInstance stores
 * the message, hint, length limit and field type in the arguments. onAttach takes the host as the
 * change listener. The callback from getCallbackListener forwards each text change to that
 * listener, and confirming the text moves the wizard forward.
 */
package dk.daldelia.android.transfer

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.fragment.app.Fragment
import dk.daldelia.android.sharedpayment.MessageFragment
import dk.daldelia.android.wizard.AbstractTextFragment
import dk.daldelia.android.wizard.NavigationButtonHandling
import dk.daldelia.android.wizard.OnNavigationListener

class TransferCreditorReferenceFragment : MessageFragment() {
    interface CreditorReferenceListener {
        fun onCreditorReferenceChanged(creditorReference: String?, field: FieldType?)
    }

    enum class FieldType {
        CREDITOR_REFERENCE, END_TO_END
    }

    private var mCreditorReferenceListener: CreditorReferenceListener? = null
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The cast throws if the hosting activity does not implement CreditorReferenceListener, so
        // every host of this page must implement it.
        mCreditorReferenceListener = activity as CreditorReferenceListener
    }

    override fun onCreateView(savedInstanceState: Bundle) {
        super.onCreateView(savedInstanceState)
        // Each forward step closes the keyboard before delegating, so it does not stay open over
        // the next page; the first and last page checks are passed through unchanged.
        NavigationButtonHandling.newFormStyle(view, this, object : OnNavigationListener {
            override fun onEditNext() {
                closeKeyboard()
                navigationListener.onEditNext()
            }

            override fun onEditDoneOrNext() {
                closeKeyboard()
                navigationListener.onEditDoneOrNext()
            }

            override fun isLastPage(fragment: Fragment): Boolean {
                return navigationListener.isLastPage(fragment)
            }

            override fun isFirstPage(fragment: Fragment): Boolean {
                return navigationListener.isFirstPage(fragment)
            }
        })
        // The status text is only overwritten when a non-empty text was stored under DATA_TEXT;
        // otherwise the view keeps its current text.
        if (!TextUtils.isEmpty(requireArguments().getString(DATA_TEXT))) {
            statusText!!.text = requireArguments().getString(DATA_TEXT)
        }
    }

    /**
     * Read from the arguments on each access and throws if no arguments were set, so the fragment
     * must be built through newInstance; a null type stored there comes back as null.
     */
    private val type: FieldType?
        get() {
            val bundle = arguments
            return bundle!!.getSerializable(DATA_TYPE) as FieldType?
        }

    override fun getCallbackListener(activity: Activity): AbstractTextFragment.Callback {
        return object : AbstractTextFragment.Callback {
            override fun onTextSelected(fragment: AbstractTextFragment, value: String, primary: Boolean) {
                // Confirming the text finishes the wizard on its last page and only advances to
                // the next page on any other page.
                if (navigationListener.isLastPage(this@TransferCreditorReferenceFragment)) {
                    navigationListener.onEditDoneOrNext()
                } else {
                    navigationListener.onEditNext()
                }
            }

            override fun onTextChanged(fragment: AbstractTextFragment, value: String, valid: Boolean) {
                // Each change passes the raw value together with this page's field type, so one
                // listener can tell the two field pages apart.
                if (mCreditorReferenceListener != null) {
                    mCreditorReferenceListener!!.onCreditorReferenceChanged(value, type)
                }
            }
        }
    }

    /**
     * Always valid, so an empty or partial value never blocks navigation.
     */
    override fun isValid(): Boolean = true

    companion object {
        private val DATA_TYPE = TransferCreditorReferenceFragment::class.java.name + ".TYPE"
        private val LOG_TAG = TransferCreditorReferenceFragment::class.java.simpleName
        fun newInstance(message: String?, hint: String, maxLength: Int,
                        type: FieldType?): TransferCreditorReferenceFragment {
            Log.d(LOG_TAG, "newInstance, value: [$hint]")
            val fragment = TransferCreditorReferenceFragment()
            val bundle = newArguments(message, hint, maxLength, true)
            // The field type is stored beside the base text arguments under this class's own key,
            // so the type getter can read it back.
            bundle.putSerializable(DATA_TYPE, type)
            fragment.arguments = bundle
            return fragment
        }
    }
}
