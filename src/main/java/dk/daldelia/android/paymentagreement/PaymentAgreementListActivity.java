/*
 * Signed-in activity that hosts the agreement list fragment and coordinates the fragments around
 * it, finding each one by its fixed tag. Selecting an EFAKTURA_SE agreement opens its details URL
 * in an external app, and any other agreement opens a details sheet. Change and delete callbacks,
 * and OK results from other activities, reload the main list and any by-type sheet. An agreement
 * passed in the launch intent opens its details on the first create.
 */
package dk.daldelia.android.paymentagreement;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.avtalegiro.AvtaleGiroSuggestionListActivity;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;

public class PaymentAgreementListActivity extends AbstractSignActivity
        implements PaymentAgreementListFragment.Callback,
                    PaymentAgreementSheetListFragment.Callback,
                    PaymentAgreementSheetDetailsFragment.Callback {

    /**
     * Each tag is prefixed with the class name so it stays unique within the fragment manager.
     */
    private static final String TAG_PAYMENT_AGREEMENTS_FRAGMENT =
            PaymentAgreementListActivity.class.getName() +
                    "TAG_PAYMENT_AGREEMENTS_FRAGMENT";
    private static final String TAG_PAYMENT_AGREEMENTS_SPECIFIC_LIST_FRAGMENT =
            PaymentAgreementListActivity.class.getName() +
                    "TAG_PAYMENT_AGREEMENTS_SPECIFIC_LIST_FRAGMENT";
    private static final String TAG_PAYMENT_AGREEMENTS_DETAILS_FRAGMENT =
            PaymentAgreementListActivity.class.getName() +
                    "TAG_PAYMENT_AGREEMENTS_DETAILS_FRAGMENT";

    /**
     * The value equals the details fragment tag's string. This causes no clash, because one is an
     * intent extra key and the other is a fragment tag.
     */
    private static final String DATA_PAYMENT_AGREEMENT = PaymentAgreementListActivity.class.getName() +
            "TAG_PAYMENT_AGREEMENTS_DETAILS_FRAGMENT";

    /**
     * Public key under which result intents carry the agreement type read in onActivityResult.
     */
    public static final String DATA_AGREEMENTTYPE = PaymentAgreementListActivity.class.getName() +
            "DATA_AGREEMENTTYPE";

    private static final String TAG = PaymentAgreementListActivity.class.getName() + ".TAG";

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, PaymentAgreementListActivity.class);
    }

    /**
     * onCreate reads the agreement from this extra and opens its details.
     */
    public static Intent getLauncherIntent(Context context, PaymentAgreement paymentAgreement) {
        Intent intent = new Intent(context, PaymentAgreementListActivity.class);
        intent.putExtra(DATA_PAYMENT_AGREEMENT, paymentAgreement);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the list fragment, so adding it again here
        // would create a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(getMainContentFrameResourceId(), PaymentAgreementListFragment.newInstance(), TAG_PAYMENT_AGREEMENTS_FRAGMENT)
                    .commit();
        }

        // This runs only on the first create; on recreation the fragment manager restores the
        // details sheet for the intent's agreement itself.
        if (savedInstanceState == null && getCurrentAgreement() != null) {
            onPaymentAgreementSelected(getCurrentAgreement());
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.payment_agreements_title;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. Both branches below assume that data and its
        // extras are non-null.
        if (resultCode == RESULT_OK) {
            // Result of creating an AvtaleGiro agreement
            if (requestCode == PaymentAgreementListFragment.REQUEST_CODE_AVTALE_GIRO) {
                // A missing flag reads as false, and then nothing is refreshed.
                boolean bValidInput = data.getExtras().getBoolean(AvtaleGiroSuggestionListActivity.DATA_AVTALE_GIRO_SAVED);
                if(bValidInput)
                    onPaymentAgreementChanged("AVTALE_GIRO",null);
            } else {
                // For every other request code, the details sheet is closed first, then the lists
                // refresh using the type from the result. A null type refreshes only the main
                // list.
                closeFragment(TAG_PAYMENT_AGREEMENTS_DETAILS_FRAGMENT);
                onPaymentAgreementChanged(data.getExtras().getString(DATA_AGREEMENTTYPE), null);
            }
        }
    }

    @Override
    public void onPaymentAgreementSelected(PaymentAgreement paymentAgreement) {
        // The type comparison here ignores case, unlike PaymentAgreementHelper's. A null type
        // throws.
        if (paymentAgreement.getType().equalsIgnoreCase("EFAKTURA_SE")) {
            // An empty or null URL makes selection do nothing. If no app can handle the URL, the
            // user sees a toast and a warning is logged.
            if (!TextUtils.isEmpty(paymentAgreement.getDetailsUrl())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(paymentAgreement.getDetailsUrl())));
                } catch (ActivityNotFoundException e) {
                    DefaultToast.showLongToast(R.string.einvoice_link_error);
                    Log.w(TAG, "activity not found for url [" + paymentAgreement.getDetailsUrl() + "]");
                }
            }
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            PaymentAgreementSheetDetailsFragment paymentAgreementSheetDetailsFragment =
                    PaymentAgreementSheetDetailsFragment.newInstance(paymentAgreement);
            // Added without a container, as a dialog fragment. The tag lets closeFragment and
            // onActivityResult find it later.
            transaction.add(paymentAgreementSheetDetailsFragment, TAG_PAYMENT_AGREEMENTS_DETAILS_FRAGMENT);

            transaction.commit();
        }
    }

    @Override
    public void onPaymentAgreementChanged(String agreementType, String message) {
        PaymentAgreementListFragment fragment = (PaymentAgreementListFragment)
                getSupportFragmentManager().findFragmentByTag(TAG_PAYMENT_AGREEMENTS_FRAGMENT);
        PaymentAgreementSheetListFragment byTypeFragment = (PaymentAgreementSheetListFragment)
                getSupportFragmentManager().findFragmentByTag(TAG_PAYMENT_AGREEMENTS_SPECIFIC_LIST_FRAGMENT);

        if(message != null)
            DefaultToast.showLongToast(message);

        // Either fragment may be absent. The main list reloads whenever it is present, but the
        // by-type sheet reloads only when a type is given.
        if (fragment != null) {
            fragment.loadPaymentAgreementsAndRefreshView();
        }
        if (byTypeFragment != null) {
            if(agreementType != null) {
                byTypeFragment.loadPaymentAgreementsAndRefreshView(agreementType);
            }
        }
    }

    @Override
    public void onPaymentAgreementDeleted(String agreementType, String message) {
        PaymentAgreementListFragment listFragment = (PaymentAgreementListFragment)
                getSupportFragmentManager().findFragmentByTag(TAG_PAYMENT_AGREEMENTS_FRAGMENT);
        PaymentAgreementSheetListFragment byTypeFragment = (PaymentAgreementSheetListFragment)
                getSupportFragmentManager().findFragmentByTag(TAG_PAYMENT_AGREEMENTS_SPECIFIC_LIST_FRAGMENT);

        if(message != null)
            DefaultToast.showLongToast(message);

        if (listFragment != null) {
            listFragment.loadPaymentAgreementsAndRefreshView();
        }

        if (byTypeFragment != null) {
            if(agreementType != null) {
                // Deleting an EINVOICE_MASTER agreement dismisses the by-type sheet instead of
                // reloading it. This match is case-sensitive.
                if(agreementType.equals("EINVOICE_MASTER"))
                    byTypeFragment.dismiss();
                else
                    byTypeFragment.loadPaymentAgreementsAndRefreshView(agreementType);
            }
        }
    }

    private void closeFragment(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        // The fragment is removed only if it is found by tag and is also in the manager's current
        // fragment list; otherwise nothing happens.
        if (fragment != null &&
                getSupportFragmentManager().getFragments().contains(fragment)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    private PaymentAgreement getCurrentAgreement() {
        // Returns null when the activity was started through the launcher intent that takes no
        // agreement.
        return (PaymentAgreement) getIntent().getSerializableExtra(DATA_PAYMENT_AGREEMENT);
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration services) {
        // Returns true whatever the service configuration holds.
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
