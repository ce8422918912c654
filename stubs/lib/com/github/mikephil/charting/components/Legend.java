/*
 * Stand-in of the MPAndroidChart chart library (3.0 beta API), written from the app's callers
 * (investment/security/SecurityHistoryFragment): only the members the app calls.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's legend; this stand-in draws none, it only keeps the setting.
 */
public class Legend {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
