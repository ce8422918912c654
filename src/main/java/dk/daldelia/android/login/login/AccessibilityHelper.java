package dk.daldelia.android.login.login;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

public class AccessibilityHelper {

    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean accessibilityEnabled = manager.isEnabled();
        float fontSize = context.getResources().getConfiguration().fontScale;

        // screen reader is enabled or the font is large, user need high
        // usability
        return accessibilityEnabled || fontSize > 1;
    }
}
