/*
 * Widget entry contract: a launch intent, a label, and a count taken from an Overview.
 */
package dk.daldelia.android.model.miscellanious;

import android.content.Intent;

public interface WidgetAction {
	Intent getAction();

	int getOverviewCount(Overview overview);

	CharSequence getlabel();
}
