/*
 * Provides a numeric entry field for a giro reference number, validated with the mod-10 check
 * digit. The creditor type sets the maximum length and the secondary label. The type comes from
 * setSecondaryValue, or else from the saved state or the creation arguments. Done and change
 * events go to the host activity, which must implement CallBack and EditDoneInterface.
 */
package dk.daldelia.android.payment.giro;

import android.app.Activity;
import android.os.Bundle;

import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.payment.R;

public class GiroReferenceNoFragment extends AbstractNumberFragment {

    private static final String DATA_CREDITOR_TYPE = GiroReferenceNoFragment.class.getName() + "CreditorType";
    private CreditorType mCreditorType;

    private CallBack mListener;
    private EditDoneInterface mEditDone;

    public static GiroReferenceNoFragment newInstance(final CreditorType type, final String fmt) {
        final GiroReferenceNoFragment f = new GiroReferenceNoFragment();
        // The secondary label is the type's string form, so a type is required here.
        Bundle args = addExtras(fmt, type.toString());
        args.putSerializable(DATA_CREDITOR_TYPE, type);
        f.setArguments(args);
        return f;
    }

    public void setSecondaryValue(CreditorType type) {
        setSecondary(type.toString());
        mCreditorType = type;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mListener = (CallBack) activity;
        mEditDone = ((EditDoneInterface) activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isCorrectSavedInstanceState(savedInstanceState)) {
            savedInstanceState = null;
        }
        // A type already given through setSecondaryValue takes precedence over any stored one.
        if (mCreditorType == null) {
            final Bundle da = savedInstanceState == null ? getArguments() : savedInstanceState;
            mCreditorType = (CreditorType) da.getSerializable(DATA_CREDITOR_TYPE);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_CREDITOR_TYPE, mCreditorType);
    }

    protected int getMaxLength() {
        // FI71 references allow 15 digits; every other type allows 16.
        if (mCreditorType == CreditorType.FI71) return 15;
        return 16;
    }

    protected boolean addZerosInHintText() {
        return true;
    }

    protected boolean isValid(final String txt) {
        return ModuloCalculator.checkModuloTen(txt);
    }

    protected void onPrimaryPressed() {
        mListener.onDone();
    }

    protected void onSecondaryPressed() {
        mEditDone.onEditDoneOrNext();
    }

    protected void onChange(final String fullTxt) {
        mListener.onReferenceNoChanged(fullTxt);
    }

    protected String getErrorMessage(String value) {
        // Values of at most one character get no message. Anything longer gets the generic
        // payment-ID error.
        if (value.length() > 1)
            return getString(R.string.giro_payIdNotCorrect_error);
        return "";
    }

    protected String getPostSplit(String txt) {
        // The "+" separator appears only once something has been entered. The "<" prefix below is
        // always shown.
        if (txt.length() == 0) return "";
        return "+";
    }

    protected String getPreSplit(String fullTxt) {
        return "<";
    }

    interface CallBack {
        void onDone();

        void onReferenceNoChanged(String fullTxt);
    }
}
