/*
 * Base for task fragments used as form steps; each subclass reports an int title and hosts can
 * receive a cancellation callback.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import dk.daldelia.android.AbstractTaskFragment;

public abstract class AbstractFormInputFragment extends AbstractTaskFragment {
    protected interface Callback {
        void onCancelled();
    }

    public abstract int getTitle();
}
