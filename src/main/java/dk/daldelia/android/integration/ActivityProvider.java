package dk.daldelia.android.integration;

import dk.daldelia.android.AbstractTaskActivity;

/**
 * Interface for a provider for an Activity on which to start tasks and call back to.
 *
 */
public interface ActivityProvider
{
  /**
   * Returns the activity on which tasks are started and that receives their callbacks.
   */
  AbstractTaskActivity getTaskActivity();

}
