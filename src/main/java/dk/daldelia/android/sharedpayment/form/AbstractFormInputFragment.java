package dk.daldelia.android.sharedpayment.form;

import dk.daldelia.android.AbstractTaskFragment;

/**
 * Base for form input fragments. The hosting activity receives cancel notifications through
 * Callback.
 */
public abstract class AbstractFormInputFragment extends AbstractTaskFragment {
  public interface Callback {
    /**
     * Called when the form is cancelled.
     */
    void onCancelled();
  }

  /**
   * Gets the fragment's title.
   */
  public abstract int getTitle();

  public AbstractFormInputFragment() {
    super();
  }
}
