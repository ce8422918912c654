/*
 * Callback with one method signalling that the activity list changed; OverviewService clears its
 * cached overview when it fires.
 */
package dk.daldelia.android.integration;

public interface OnActivityListChanged {

	void changed();
	
}
