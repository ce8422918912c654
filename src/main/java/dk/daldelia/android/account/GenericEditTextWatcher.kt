/*
 * Calls back only when an edit really changes the text: beforeTextChanged saves the field's text,
 * and afterTextChanged compares the result with it, so replacing "12" with "12" sends no callback.
 */
package dk.daldelia.android.account

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class GenericEditTextWatcher(mListener: Callback, mEditText: EditText) : TextWatcher {

    interface Callback {
        fun onEditTextChanged()
    }

    private val mListener: Callback = mListener
    private val mEditText: EditText = mEditText
    private var mPreviousValue: String? = null

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // The saved text comes from the EditText, not from s.
        mPreviousValue = mEditText.text.toString()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        val value = s.toString()

        if (value != mPreviousValue) {
            mListener.onEditTextChanged()
        }
    }

}
