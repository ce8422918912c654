/*
 * Lets the user write a free multi-line message for the receiver, capped at 444 characters by an
 * input filter. The enabled flag is kept in the arguments bundle, so setEditTextEnabled works
 * before or after the view exists, and it picks the status label. The EditText itself is toggled
 * only in Mode.Edit. Non-empty text is saved across recreation and restored over the initial
 * message. isValid always returns true and changed does nothing, so any text, including none, is
 * accepted.
 */
package dk.daldelia.android.payment.kid;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;

import dk.daldelia.android.payment.R;
import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.Mode;

public class PaymentReceiverMessageFragment extends AbstractTextFragment
{
    private static final String DATA_ENABLED = PaymentReceiverMessageFragment.class.getName() + ".Enabled";
    private static final String DATA_MESSAGE = PaymentReceiverMessageFragment.class.getName() + ".Message";

    public static PaymentReceiverMessageFragment newInstance(final boolean enabled, final String message)
    {
        PaymentReceiverMessageFragment instance;
        Bundle arguments;

        instance = new PaymentReceiverMessageFragment();
        arguments = newArguments(message, null);
        arguments.putBoolean(DATA_ENABLED, enabled);
        instance.setArguments(arguments);

        return instance;
    }

    void setEditTextEnabled(final boolean enabled)
    {
        // Stores the flag first so onCreateView can reapply it when the view is created later.
        getArguments().putBoolean(DATA_ENABLED, enabled);

        if (getEditText() != null) {
            if (getMode() == Mode.Edit) {
                getEditText().setEnabled(enabled);
            }

            getStatusText().setText(isEditTextEnabled() ? R.string.payment_receiverMessage_label : R.string.payment_receiverMessage_unavailable_label);
        }
    }

    public void setMessage(final String message)
    {
        getEditText().setText(message);
    }

    private boolean isEditTextEnabled()
    {
        return getArguments().getBoolean(DATA_ENABLED);
    }

    @Override
    protected void onCreateView(final Bundle savedInstanceState)
    {
        getStatusText().setSingleLine(false);
        InputFilter[] FilterArray = new InputFilter[1];
        // Limits input to 444 characters, so longer typed or pasted text is cut at that length.
        FilterArray[0] = new InputFilter.LengthFilter(444);
        getEditText().setSingleLine(false);
        getEditText().setFilters(FilterArray);

        setEditTextEnabled(isEditTextEnabled());
        getEditText().setSelection(getEditText().getText().length());
        
        // Only a non-empty saved message replaces the text already set; an empty or missing one
        // leaves it unchanged.
        if (savedInstanceState != null){
            String saved = savedInstanceState.getString(DATA_MESSAGE);
            if (!TextUtils.isEmpty(saved)) {
                getEditText().setText(saved);
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        Editable editable = getEditText().getText();
        
        // Empty text is not saved, matching the restore rule in onCreateView.
        if ((editable != null) && (!TextUtils.isEmpty(editable.toString()))) {
            outState.putString(DATA_MESSAGE, editable.toString());
        }
    }

    @Override
    protected void changed()
    {
    }

    @Override
    protected boolean isValid()
    {
        return true;
    }
}
