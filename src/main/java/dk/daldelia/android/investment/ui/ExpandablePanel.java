package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Section of a screen that the user folds away and opens again by tapping its header.
 */
public class ExpandablePanel extends LinearLayout {

	public ExpandablePanel(Context context) {
		super(context);
	}

	public ExpandablePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the panel when it is folded away, otherwise folds it away.
	 */
	public void togglePanel() {
		// GONE rather than INVISIBLE, so a folded panel takes no space. A panel that is INVISIBLE
		// is opened by the toggle.
		setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
	}
}
