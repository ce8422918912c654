/*
 * Provides a numeric entry field for a giro receiver's OCR number, whose validity depends on an
 * enabled flag and the selected creditor type. Both values can be set through setters before the
 * activity is created. Otherwise they are restored from the saved state, or from the arguments
 * built by newInstance. Edits, the primary button and the secondary button go to the host
 * activity, which must implement both Callback and EditDoneInterface.
 */
package dk.daldelia.android.payment.giro;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.payment.R;

public class GiroReceiverOCRFragment extends AbstractNumberFragment {

    private static final String DATA_ENABlED = GiroReceiverOCRFragment.class.getName() + "Enabled";
    private static final String DATA_CREDITOR_TYPE = GiroReceiverOCRFragment.class.getName() + "CreditorType";
    Callback mListenet;
    Boolean enabled;
    CreditorType creditorTypeSE;
    EditDoneInterface mEditDone;

    public static Fragment newInstance(CreditorType creditorTypeSE, String fmt, boolean enabled) {
        final GiroReceiverOCRFragment f = new GiroReceiverOCRFragment();
        // The secondary label is the type name followed by ": ", or empty when there is no type;
        // setGiroType builds the same text.
        final Bundle da = addExtras(fmt, (creditorTypeSE == null ? "" : creditorTypeSE.name() + ": ") );
        da.putSerializable(DATA_CREDITOR_TYPE, creditorTypeSE);
        da.putBoolean(DATA_ENABlED, enabled);

        f.setArguments(da);
        return f;
    }


    public void setGiroType(CreditorType creditorTypeSE) {
        this.creditorTypeSE = creditorTypeSE;
        if (creditorTypeSE == null) {
            setSecondary("");
            return;
        }
        setSecondary(creditorTypeSE.name() + ": ");
    }

    public void setEnabled(boolean enabled) {
        // The first call only records the value and does not call innerChange. Later calls call
        // innerChange only when the value actually flips.
        if (this.enabled == null) {
            this.enabled = enabled;
            return;
        }
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        innerChange();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mListenet = (Callback) activity;
        mEditDone = ((EditDoneInterface) activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the saved state is rejected or absent, the values come from the arguments. Values
        // already set through setEnabled or setGiroType are kept.
        if (!isCorrectSavedInstanceState(savedInstanceState)) {
            savedInstanceState = null;
        }
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (enabled == null) {
            enabled = savedInstanceState.getBoolean(DATA_ENABlED);
        }
        if (creditorTypeSE == null) {
            creditorTypeSE = ((CreditorType) savedInstanceState.getSerializable(DATA_CREDITOR_TYPE));
        }


    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DATA_ENABlED, enabled);
        outState.putSerializable(DATA_CREDITOR_TYPE, creditorTypeSE);
    }


    protected int getMaxLength() {
        // A disabled field allows zero characters; an enabled one allows up to 25.
        return enabled ? 25 : 0;
    }

    protected boolean isValid(final String txt) {
        if (!enabled) return false;
        // With no creditor type, any text counts as valid while the field is enabled. With a type,
        // the text must reach the type's minimum OCR length and then pass the mod-10 check.
        if (creditorTypeSE == null) return true;

        if (txt.length() < creditorTypeSE.getOcrMinLength()) return false;
        if (!ModuloCalculator.checkModuloTen(txt)) return false;
        return true;
    }


    protected void onPrimaryPressed() {
        mListenet.onDone();
    }

    protected void onSecondaryPressed() {
        mEditDone.onEditDoneOrNext();
    }

    protected void onChange(final String fullTxt) {
        mListenet.onReceiverOCRChanged(fullTxt);
    }

    protected String getErrorMessage(String value) {
        // getString needs an attached fragment, so a detached fragment returns no message.
        if (!isAdded()) return "";
        if (!enabled) {
            return getString(R.string.giro_ocr_unavailable_label);
        }
        if (creditorTypeSE == null) return "";

        // The checks run in the same order as isValid, so the message names the first rule the
        // value breaks: length first, then check digit.
        if (value.length() < creditorTypeSE.getOcrMinLength())
            return getString(ValidateGiroSE.getOcrLengthErrorResId(creditorTypeSE));
        if (!ModuloCalculator.checkModuloTen(value))
            return getString(R.string.giro_payIdNotCorrect_error);
        return "";
    }

    /**
     * OCR numbers get no extra text before or after the entered digits.
     */
    @Override
    protected String getPostSplit(String fullTxt) {
        return "";
    }

    @Override
    protected String getPreSplit(String fullTxt) {
        return "";
    }

    interface Callback {
        void onDone();

        void onReceiverOCRChanged(String value);
    }

}
