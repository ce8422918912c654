/*
 * Hosts the provider search fragment and drives the sign-up flow around it. When the fragment
 * reports a chosen provider, it asks the user to confirm, then opens the webview activity with
 * that provider's id. When the fragment reports that terms must be accepted, it first hides the
 * soft keyboard, then opens the terms activity for a result. An OK result makes the fragment load
 * the providers again, and any other result closes this screen. The confirmation dialog and the
 * terms activity are told apart by their request codes.
 */
package dk.daldelia.android.paymentagreement.einvoice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.Provider;

/***************************************************************************************************
 * CreateEfakturaSEActivity
 *==================================================================================================
 * Activity that displays CreateEfakturaSEFragment
 * You select a provider and confirm it.
 * After the provider has been confirmed, CreateEfakturaSEWebviewActivity is started.
 *
 */
public class CreateEfakturaSEActivity extends AbstractSignActivity implements CreateEfakturaSEFragment.Callback {

    /**
     * Lets onCreate find the fragment that the FragmentManager restored after recreation, so a
     * second copy is not added.
     */
    private static final String TAG_FRAGMENT = CreateEfakturaSEActivity.class.getName() + "_TAG_CREATE_EFAKTURA_SE";

    /**
     * Passed to showConfirmationDialog and matched in questionOk, so only this dialog's OK starts
     * the webview activity.
     */
    private static final int DATA_CONFIRMATION_DIALOG_REQUEST_CODE_CREATE = 121212;

    /**
     * Matched in onActivityResult to pick out the result of the terms activity.
     */
    private static final int ACCEPT_TERMS_REQUEST = 13;

    private CreateEfakturaSEFragment mCreateEfakturaSEFragment;

    /**
     * Gets the launcher intent that can be used to launch this activity.
     *
     * @param context the context
     *
     * @return the launcher intent
     */
    public static Intent getLauncherIntent(final Context context) {
        Intent intent = new Intent(context, CreateEfakturaSEActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment is already attached under TAG_FRAGMENT, so it is reused
        // and the field points at the live instance. If a fragment of another type held the tag,
        // the field would stay null.
        Fragment createEfakturaSEFragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        if (createEfakturaSEFragment == null) {
            mCreateEfakturaSEFragment = CreateEfakturaSEFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(getMainContentFrameResourceId(), mCreateEfakturaSEFragment, TAG_FRAGMENT)
                    .commit();
        } else if (createEfakturaSEFragment instanceof CreateEfakturaSEFragment) {
            mCreateEfakturaSEFragment = (CreateEfakturaSEFragment) createEfakturaSEFragment;
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.payment_agreements_efakturaSE_create_title;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    public void providerSelected(final Provider provider) {
        String providerName = provider.getName();
        // The title and the label with the provider's name appended after a space are shown, and
        // the user's OK comes back through questionOk with this request code.
        showConfirmationDialog(getString(R.string.payment_agreements_efakturaSE_create_title),
                getString(R.string.payment_agreements_efakturaSE_create_confirmation_label) + " " + providerName,
                DATA_CONFIRMATION_DIALOG_REQUEST_CODE_CREATE);
    }

    @Override
    public void questionOk(final int requestCode) {
        if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE_CREATE == requestCode) {
            // The id comes from the fragment, which stores the selected provider in its
            // providerSelected before forwarding the selection here.
            startActivity(CreateEfakturaSEWebviewActivity.getLauncherIntent(this, mCreateEfakturaSEFragment.getSelectedProviderId()));
        } else {
            super.questionOk(requestCode);
        }
    }

    @Override
    public void acceptTermsNeeded() {
        // Show the terms once the keyboard has been hidden, or right away if it was not hidden
        View view = getCurrentFocus();
        // The terms are shown right away unless a hide request is accepted below, and also when no
        // view has focus.
        boolean oneTimeDialogNeeded = true;
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // hideSoftInputFromWindow returns true when the hide request is taken. In that case
            // the receiver opens the terms once the keyboard reports back, so the terms are not
            // drawn while the keyboard is closing. A false return means no callback is relied on,
            // so the terms are shown directly.
            oneTimeDialogNeeded = !imm.hideSoftInputFromWindow(view.getWindowToken(), 0, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    displayTermsFragment();
                }
            });
        }
        if (oneTimeDialogNeeded) {
            displayTermsFragment();
        }
    }

    @Override
    public void eFakturaCreated() {
        finish();
    }

    /**
     * This method display the termsFragment in a terms activity.
     */
    private void displayTermsFragment() {
        Intent intent = CreateEfakturaSETermsActivity.getLauncherIntent(this);
        // Started for a result so that onActivityResult can react to acceptance or decline.
        startActivityForResult(intent, ACCEPT_TERMS_REQUEST);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACCEPT_TERMS_REQUEST) {
            // The terms activity returns RESULT_OK only on acceptance, and the fragment then
            // retries loading providers. A decline, back press or close icon gives
            // RESULT_CANCELED, and this screen finishes.
            if (resultCode == RESULT_OK) {
                mCreateEfakturaSEFragment.termsAccepted();
            } else {
                finish();
            }
        }
    }
}
