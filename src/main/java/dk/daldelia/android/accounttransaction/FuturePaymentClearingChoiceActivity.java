/*
 * Hosts a FuturePaymentClearingChoiceFragment for the clearing choices passed in the launch intent
 * and returns the choice picked to the caller. getLauncherIntent stores the array as an extra,
 * onCreate gives it to the fragment on first creation only, and the fragment callbacks end the
 * activity with RESULT_OK and the choice, or with RESULT_CANCELED.
 */
package dk.daldelia.android.accounttransaction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.accounttransaction.model.FuturePaymentClearingChoice;
import dk.daldelia.android.model.login.ServiceConfiguration;

import java.io.Serializable;

public class FuturePaymentClearingChoiceActivity extends AbstractTaskActivity implements FuturePaymentClearingChoiceFragment.Callback
{

    static final String DATA_CLEARING_CHOICE = FuturePaymentClearingChoiceActivity.class.getName() + ".DATA_CLEARING_CHOICE";
    static final String DATA_CLEARING_CHOICE_LIST = FuturePaymentClearingChoiceActivity.class.getName() + ".DATA_CLEARING_CHOICE";

    /**
     * onCreate reads this array back with getSerializableExtra and casts it to the array type.
     */
    public static Intent getLauncherIntent(final Context context, final FuturePaymentClearingChoice[] clearingChoices)
    {
        final Intent intent = new Intent(context, FuturePaymentClearingChoiceActivity.class);
        intent.putExtra(DATA_CLEARING_CHOICE_LIST, clearingChoices);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final FragmentManager fm = getSupportFragmentManager();
        // Only on first creation; after a recreation the fragment manager restores the fragment
        // already added, so adding again would create a second one.
        if (savedInstanceState == null)
        {
            final Serializable choices = getIntent().getSerializableExtra(DATA_CLEARING_CHOICE_LIST);
            final FuturePaymentClearingChoiceFragment clearingChoiceFragment =
                    FuturePaymentClearingChoiceFragment.newInstance((FuturePaymentClearingChoice[]) choices);

            fm.beginTransaction().add(getMainContentFrameResourceId(), clearingChoiceFragment).commit();
        }
    }

    @Override
    protected int getTitleId()
    {
        return R.string.transfer_chooseClearingChoice_title;
    }

    @Override
    protected boolean isSecure()
    {
        return true;
    }

    @Override
    protected boolean showActionbarUp()
    {
        return false;
    }

    /**
     * Available only while the transfer service is.
     */
    @Override
    protected boolean isServiceAvailable(ServiceConfiguration operationalStatusServiceConfiguration)
    {
        return operationalStatusServiceConfiguration.isTransfer();
    }

    @Override
    public void onClearingSelected(final FuturePaymentClearingChoice clearingChoice)
    {
        // The caller reads the selected choice from the result intent under DATA_CLEARING_CHOICE.
        final Intent intent = new Intent();
        intent.putExtra(DATA_CLEARING_CHOICE, clearingChoice);

        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    @Override
    public void onCancelled()
    {
        // An empty intent is still sent with the cancel result.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }
}
