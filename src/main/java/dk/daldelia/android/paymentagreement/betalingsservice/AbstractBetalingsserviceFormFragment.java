/*
 * Base for the agreement form fragments: it keeps the hosting activity as a Callback for field
 * clicks and the finished save, builds argument bundles carrying the form's value object, and
 * requires subclasses to redraw the form from such an object.
 */
package dk.daldelia.android.paymentagreement.betalingsservice;

import android.app.Activity;
import android.os.Bundle;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.paymentagreement.model.ValueObjectBetalingsservice;

public abstract class AbstractBetalingsserviceFormFragment extends AbstractTaskFragment {

    /**
     * The class name is used as a prefix so this key stays distinct from other keys in the same
     * Bundle.
     */
    protected static final String DATA_BETALINGSSERVICE = AbstractBetalingsserviceFormFragment.class.getName() + "DATA_BETALINGSSERVICE";

    protected Callback mListener;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback; any other activity fails here with a
        // ClassCastException at attach time.
        mListener = (Callback) activity;
    }

    /**
     * Used for a new, blank agreement: the bundle carries a freshly constructed, empty value
     * object.
     */
    protected static Bundle fillWithArguments() {
        Bundle args = new Bundle();
        args.putSerializable(DATA_BETALINGSSERVICE, new ValueObjectBetalingsservice());
        return args;
    }

    /**
     * Used to edit an existing agreement; the given object is stored under the same key as in the
     * no-argument variant.
     */
    protected static Bundle fillWithArguments(final ValueObjectBetalingsservice data) {
        Bundle args = new Bundle();
        args.putSerializable(DATA_BETALINGSSERVICE, data);
        return args;
    }

    /**
     * <code>Callback</code> is the interface for the communication between the Beta
     * lingsserviceFormFragment-implementations and the BetalingsserviceFormActivity
     */
    protected interface Callback {

        void onFromAccountClicked(String id);

        void onDebitorIdClicked(String debitorId);

        void onDebitorGroupClicked(String debitorGroup);

        void onCustomerIdClicked(String customerId);

        void onBetalingsserviceCreated(String statusMsg);
    }

    /**
     * The host calls this after each value set on one of its input screens, passing the current
     * value object.
     */
    public abstract void updateView(ValueObjectBetalingsservice data);
}
