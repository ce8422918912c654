/*
 * Base for the e-invoice master form fragments. The two static fillWithArguments builders put a
 * value object and a mode into an argument bundle. onAttach stores the host activity as the
 * Callback in mListener, and subclasses use it to report field clicks and object updates back to
 * the host.
 */
package dk.daldelia.android.paymentagreement.einvoicemaster;

import android.app.Activity;
import android.os.Bundle;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoiceMaster;

public abstract class AbstractEinvoiceMasterFormFragment extends AbstractTaskFragment {

    protected interface Callback {
        void onPhoneNumberClicked(String initialValue);
        void onEmailAddressClicked(String initialValue);
        void onEinvoiceMasterUpdated(ValueObjectEinvoiceMaster eInvoiceMaster);
        void onEinvoiceMasterUpdated(String statusMsg);
    }

    protected Callback mListener;

    protected static final int CREATE_MODE = 1;
    protected static final int UPDATE_MODE = 2;


    /**
     * Both keys are prefixed with the class name so they cannot clash with other entries in the
     * same bundle.
     */
    protected static final String DATA_EINVOICE_MASTER = AbstractEinvoiceMasterFormFragment.class.getName() + "DATA_EINVOICE_MASTER";
    protected static final String DATA_EINVOICE_MASTER_MODE = AbstractEinvoiceMasterFormFragment.class.getName() + "DATA_EINVOICE_MASTER_MODE";


    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback, otherwise this cast throws ClassCastException
        // when the fragment attaches.
        mListener = (Callback) activity;
    }

    protected static Bundle fillWithArguments() {
        Bundle arguments = new Bundle();
        // Create mode starts from a new empty object, so the form always has an object to fill.
        arguments.putSerializable(DATA_EINVOICE_MASTER, new ValueObjectEinvoiceMaster());
        arguments.putInt(DATA_EINVOICE_MASTER_MODE, CREATE_MODE);
        return arguments;
    }

    protected static Bundle fillWithArguments(ValueObjectEinvoiceMaster eInvoiceMaster) {
        Bundle arguments = new Bundle();
        // Update mode stores the caller's object as given, without a null check.
        arguments.putSerializable(DATA_EINVOICE_MASTER, eInvoiceMaster);
        arguments.putInt(DATA_EINVOICE_MASTER_MODE, UPDATE_MODE);
        return arguments;
    }

    public abstract void updateView(final ValueObjectEinvoiceMaster eInvoiceMaster);
}
