/*
 * Details screen for a single mortgage loan, which arrives as a serializable intent extra under
 * the details fragment's key. onCreate adds TotalkreditMortgageLoanDetailsFragment for that loan
 * only when no fragment with the tag exists yet, and shows the loan title as the subtitle. Unlike
 * the list screen, isSecure returns false.
 */
package dk.daldelia.android.totalkredit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.totalkredit.model.TotalkreditMortgageLoan;

public class TotalkreditMortgageLoanDetailsActivity extends AbstractTaskActivity {

    private static final String TAG_TOTALKREDIT_MORTGAGELOAN_DETAILS_FRAGMENT = TotalkreditMortgageLoanDetailsActivity.class.getName()
            + ".TAG_TOTALKREDIT_MORTGAGELOAN_DETAILS_FRAGMENT";

    /**
     * The only shown way to build the intent this activity needs, because getTotalkreditLoan reads
     * the extra under the same key.
     */
    @SuppressWarnings("WeakerAccess")
    public static Intent getLauncherIntent(Context context, TotalkreditMortgageLoan totalkreditMortgageLoan) {
        Intent intent = new Intent(context, TotalkreditMortgageLoanDetailsActivity.class);
        intent.putExtra(TotalkreditMortgageLoanDetailsFragment.DATA_TOTALKREDIT_MORTGAGELOAN_DETAILS, totalkreditMortgageLoan);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        TotalkreditMortgageLoanDetailsFragment fragment = (TotalkreditMortgageLoanDetailsFragment) fragmentManager.findFragmentByTag(TAG_TOTALKREDIT_MORTGAGELOAN_DETAILS_FRAGMENT);
        if (fragment == null) {
            fragment = TotalkreditMortgageLoanDetailsFragment.newInstance(getTotalkreditLoan());
            fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), fragment, TAG_TOTALKREDIT_MORTGAGELOAN_DETAILS_FRAGMENT).commit();
        }

        // Runs on every creation, including recreation, because the subtitle is not kept with the
        // fragment.
        setSubtitle(getTotalkreditLoan().getTitle());
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected int getTitleId() {
        return R.string.totalkredit_title;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    /**
     * Requires the intent to carry extras. An intent without them makes getExtras return null and
     * this call throw; a missing key yields null and a later failure at getTitle.
     */
    private TotalkreditMortgageLoan getTotalkreditLoan() {
        //noinspection ConstantConditions
        return (TotalkreditMortgageLoan) getIntent().getExtras().getSerializable(TotalkreditMortgageLoanDetailsFragment.DATA_TOTALKREDIT_MORTGAGELOAN_DETAILS);
    }
}
