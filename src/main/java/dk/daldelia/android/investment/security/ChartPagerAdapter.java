/*
 * Supplies two chart pages to a pager: the price history for a security at position 0 and the
 * market depth from its details at position 1. Both fragments are created once in the constructor,
 * and each getItem call returns the same instances.
 */
package dk.daldelia.android.investment.security;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.model.SecurityModel;

public class ChartPagerAdapter extends FragmentPagerAdapter {

    /**
     * Page count; it must match the cases in getItem, whose other positions return null.
     */
    private static int NUM_ITEMS = 2;
    private SecurityHistoryFragment mSecurityHistoryFragment;
    private SecurityMarketDepthFragment mSecurityMarketDepthFragment;

    public ChartPagerAdapter(FragmentManager fm, SecurityDetailsModel securityDetailsModel, SecurityModel securityModel) {
        super(fm);

        mSecurityHistoryFragment = SecurityHistoryFragment.newInstance(securityModel);
        mSecurityMarketDepthFragment = SecurityMarketDepthFragment.newInstance(securityDetailsModel);

    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: // History chart
                return mSecurityHistoryFragment;
            case 1: // Market depth
                return mSecurityMarketDepthFragment;
            default:
                return null;
        }
    }
}
