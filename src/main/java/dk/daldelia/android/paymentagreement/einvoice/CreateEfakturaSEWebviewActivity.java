/*
 * Hosts the webview fragment for the provider id carried in the launch intent. getLauncherIntent
 * puts the id into the extras and onCreate reads it back to build the fragment. When the fragment
 * reports an error, the activity shows it in a dialog and finishes once that dialog is dismissed
 * or confirmed.
 */
package dk.daldelia.android.paymentagreement.einvoice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.responses.StatusMessageApi;

/***************************************************************************************************
 * CreateEfakturaSEWebviewActivity
 *==================================================================================================
 * Activity that display CreateEfakturaSEWebviewFragment
 *
 */
public class CreateEfakturaSEWebviewActivity extends AbstractTaskActivity implements CreateEfakturaSEWebviewFragment.Callback {

    /**
     * The request code of the error dialog, matched in errorDismissed and questionOk so that only
     * this dialog closes the activity.
     */
    private static final int ERROR_DIALOG_ID = 666;

    /**
     * The extras key written by getLauncherIntent and read in onCreate.
     */
    private static final String ARG_PROVIDER_ID = CreateEfakturaSEWebviewActivity.class.getName() + "_PROVIDER_ID";

    private static final String TAG_FRAGMENT = CreateEfakturaSEWebviewActivity.class.getName() + "_TAG_WEBVIEWACTIVITY";

    private CreateEfakturaSEWebviewFragment mCreateEfakturaSEWebviewFragment;

    /**
     * Gets the launcher intent that can be used to launch this activity.
     *
     * @param context    the context
     * @param providerId - the provider id
     *
     * @return the launcher intent
     */
    public static Intent getLauncherIntent(final Context context, final String providerId) {
        Intent intent = new Intent(context, CreateEfakturaSEWebviewActivity.class);
        intent.putExtra(ARG_PROVIDER_ID, providerId);
        return intent;
    }

    @Override
    protected int getTitleId() {
        return R.string.payment_agreements_efakturaSE_create_title;
    }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment restored after recreation is found by its tag, so a new one is built only on
        // first creation.
        mCreateEfakturaSEWebviewFragment = (CreateEfakturaSEWebviewFragment) fragmentManager.findFragmentByTag(TAG_FRAGMENT);
        if (mCreateEfakturaSEWebviewFragment == null) {
            // Expects the activity to be started through getLauncherIntent, because getExtras()
            // returns null for an intent without extras.
            CreateEfakturaSEWebviewFragment fragment = CreateEfakturaSEWebviewFragment.newInstance(getIntent().getExtras().getString(ARG_PROVIDER_ID));
            fragmentManager.beginTransaction().replace(getMainContentFrameResourceId(), fragment, TAG_FRAGMENT).commit();
        }
    }

    @Override
    protected boolean closeOnError() {
        return true;
    }

    @Override
    public void error(final StatusMessageApi statusMessage) {
        // Shows the title and message of the status message, tagged with ERROR_DIALOG_ID so that
        // closing it reaches errorDismissed or questionOk below.
        commitErrorDialog(statusMessage.getTitle(), statusMessage.getMessage(), false, 0, ERROR_DIALOG_ID);
    }

    @Override
    public void errorDismissed(final int requestCode, final int buttonPressed) {
        // Dismissing the error dialog ends the activity. Other request codes go to the superclass.
        if (ERROR_DIALOG_ID == requestCode) {
            finish();
        } else {
            super.errorDismissed(requestCode, buttonPressed);
        }
    }

    @Override
    public void questionOk(final int requestCode) {
        // Confirming the error dialog also ends the activity. Other request codes keep the
        // superclass behaviour.
        if (ERROR_DIALOG_ID == requestCode) {
            finish();
        } else {
            super.questionOk(requestCode);
        }
    }
}
