/*
 * Shows a multi-line receiver message editor in edit mode, without its own validation or change
 * handling. An enabled flag kept in the fragment arguments decides whether the text can be edited
 * and which status label appears, and it is reapplied each time the view is created.
 */
package dk.daldelia.android.payment.giro;

import android.os.Bundle;
import android.text.InputFilter;

import dk.daldelia.android.payment.R;
import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.Mode;

public class ReceiverMessageFragmentSE extends AbstractTextFragment {

    private static final String DATA_ENABLED = ReceiverMessageFragmentSE.class.getName() + ".Enabled";

    public static ReceiverMessageFragmentSE newInstance(boolean enabled, String text) {
        ReceiverMessageFragmentSE fragment = new ReceiverMessageFragmentSE();
        Bundle bundle = newArguments(text, null, Mode.Edit);
        bundle.putBoolean(DATA_ENABLED, enabled);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Storing the flag in the arguments keeps it across rebuilds. The view is updated only once it
     * exists, and only Edit mode changes the editable state.
     */
    void setEditTextEnabled(boolean enabled) {
        getArguments().putBoolean(DATA_ENABLED, enabled);
        if (getEditText() != null) {
            if (getMode() == Mode.Edit) {
                getEditText().setEnabled(enabled);
            }
            getStatusText().setText(isEditTextEnabled() ? R.string.giro_receiverMessage_placeholder : R.string.giro_receiverMessage_unavailable_label);
        }
    }

    private boolean isEditTextEnabled() {
        return getArguments().getBoolean(DATA_ENABLED);
    }

    @Override
    protected void changed() {

    }

    /**
     * Every message is accepted, including an empty one.
     */
    @Override
    protected boolean isValid() {
        return true;
    }

    @Override
    protected void onCreateView(Bundle savedState) {

        getStatusText().setSingleLine(false);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(444); // set max length 444.
        getEditText().setSingleLine(false);
        getEditText().setFilters(FilterArray);
        setEditTextEnabled(isEditTextEnabled());
        // Places the cursor after any existing text.
        getEditText().setSelection(getEditText().getText().length());

    }

    @Override
    protected boolean showKeyboard() {
        return false;
    }
}
