/*
 * Sets the accessibility importance of every fragment view that the given manager holds at call
 * time. The enable method hides each of those views, with all their descendants, from
 * accessibility services. The disable method restores them to AUTO.
 */
package dk.daldelia.android.paymentagreement;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class AccessibilityHelper {

    public static void enableAccessibilityOnlyForTopFragment(FragmentManager fragmentManager) {
        for (Fragment fragment: fragmentManager.getFragments()) {
            // Null fragment entries are skipped, and so are fragments whose view is not yet
            // created or already destroyed; fragments added later are not affected.
            if (fragment != null) {
                View view = fragment.getView();
                if (view != null) {
                    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                }
            }
        }
    }

    public static void disableAccessibilityOnlyForTopFragment(FragmentManager fragmentManager) {
        for (Fragment fragment: fragmentManager.getFragments()) {
            if (fragment != null) {
                View view = fragment.getView();
                if (view != null) {
                    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                }
            }
        }
    }
}
