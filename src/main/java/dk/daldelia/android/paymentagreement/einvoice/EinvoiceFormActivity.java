/*
 * Hosts the e-invoice form screen and owns the ValueObjectEinvoice being edited. The form fragment
 * comes from the State strategy in the payment-agreements configuration. Tapping phone or email
 * makes the form call back here, and an editor fragment is laid over the form. The editor's
 * result, routed by request id, is written into the object, the editor is removed, and the form is
 * refreshed through updateView. When the form reports a successful update, the activity returns
 * RESULT_OK with the agreement type and finishes. Fragments are found by tag and the object is
 * kept in saved state, so the screen survives recreation.
 */
package dk.daldelia.android.paymentagreement.einvoice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.PaymentAgreementListActivity;
import dk.daldelia.android.paymentagreement.PaymentAgreementsConfigurationProvider;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.NumberFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.TextFormInputFragment;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoice;

public class EinvoiceFormActivity extends AbstractSignActivity implements
        AbstractEinvoiceFormFragment.Callback,
        NumberFormInputFragment.Callback,
        TextFormInputFragment.Callback {

    /**
     * Public request code for callers that start this activity for a result.
     */
    public static final int REQUEST_CODE_EINVOICE_FORM = 700;

    private static final String DATA_EINVOICE_OBJECT = EinvoiceFormActivity.class.getName() + "DATA_EINVOICE_OBJECT";
    private static final String TAG_EINVOICE_FRAGMENT = EinvoiceFormActivity.class.getName() + "TAG_EINVOICE_FRAGMENT";
    private static final String TAG_ACTIVE_FRAGMENT = EinvoiceFormActivity.class.getName() + "TAG_ACTIVE_FRAGMENT";

    /**
     * Request ids are passed to the input fragments and returned in onNumberSet and onTextSet to
     * tell which field the value belongs to.
     */
    private static final String FIELD_PHONE_NUMBER = "FIELD_PHONE_NUMBER";
    private static final String FIELD_EMAIL_ADDRESS = "FIELD_EMAIL_ADDRESS";

    private ValueObjectEinvoice mEInvoice;

    /**
     * The strategy that creates the form fragment, read from configuration on every onCreate.
     */
    private EinvoiceFormActivity.State mState;

    public static Intent getLauncherIntent(Context context, ValueObjectEinvoice eInvoice) {
        final Intent intent = new Intent(context, EinvoiceFormActivity.class);
        intent.putExtra(DATA_EINVOICE_OBJECT, eInvoice);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mState = PaymentAgreementsConfigurationProvider.getPaymentAgreementsConfiguration().getEinvoiceFormState();

        // After recreation the fragment manager has already restored both fragments, but not the
        // action bar subtitle, so the subtitle is set again from the open editor's title.
        AbstractEinvoiceFormFragment einvoiceFormFragment = (AbstractEinvoiceFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_EINVOICE_FRAGMENT);

        AbstractFormInputFragment mActiveFragment = (AbstractFormInputFragment) getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        if (mActiveFragment != null) {
            getSupportActionBar().setSubtitle(mActiveFragment.getTitle());
        }

        // Saved state takes precedence over the intent extra, so values edited before a rotation
        // are not replaced by the original object.
        if (savedInstanceState != null) {
            mEInvoice = (ValueObjectEinvoice) savedInstanceState.getSerializable(DATA_EINVOICE_OBJECT);
        } else if (getIntent().getSerializableExtra(DATA_EINVOICE_OBJECT) != null) {
            mEInvoice = (ValueObjectEinvoice) getIntent().getSerializableExtra(DATA_EINVOICE_OBJECT);
        }

        // A form fragment is added only on first creation. A restored one is reused, which avoids
        // a second copy in the content frame. With no object supplied, a new empty
        // ValueObjectEinvoice is created and the State's no-argument factory is used.
        if (einvoiceFormFragment == null) {
            // create new EinvoiceFormFragment
            if (mEInvoice != null) {
                // edit existing einvoice
                einvoiceFormFragment = mState.formFragmentInstance(mEInvoice);
            } else {
                // create einvoice
                mEInvoice = new ValueObjectEinvoice();
                einvoiceFormFragment = mState.formFragmentInstance();
            }

            getSupportFragmentManager().beginTransaction()
                    .add(getMainContentFrameResourceId(), einvoiceFormFragment, TAG_EINVOICE_FRAGMENT)
                    .commit();
        }


        // The creditor name replaces the title only for the NO form and only when a name is set;
        // otherwise the title from getTitleId stays.
        if (einvoiceFormFragment != null) {
            if (einvoiceFormFragment instanceof EinvoiceFormNOFragment) {
                if (einvoiceFormFragment != null) {
                    if (mEInvoice.getCreditorName() != null) {
                        // Use creditor name in title
                        setTitle(mEInvoice.getCreditorName());
                    }
                }
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current object, including phone and email written back from the editors.
        outState.putSerializable(DATA_EINVOICE_OBJECT, mEInvoice);
    }

    @Override
    public void onPhoneNumberClicked(String number) {
        applyFragment(NumberFormInputFragment.newInstance(number, 20, FIELD_PHONE_NUMBER));
    }

    @Override
    public void onEmailAddressClicked(String email) {
        applyFragment(TextFormInputFragment.newInstance(email, "e-mail address", 50, true, FIELD_EMAIL_ADDRESS));
    }

    @Override
    public void onNumberSet(String number, String requestId) {
        // An unknown request id leaves the object unchanged, but the editor is still closed and
        // the form refreshed.
        switch (requestId) {
            case FIELD_PHONE_NUMBER:
                mEInvoice.setPhone(number);
                break;
        }

        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onTextSet(String text, String requestId) {
        switch (requestId) {
            case FIELD_EMAIL_ADDRESS:
                mEInvoice.setEmail(text);
                break;
        }
        closeActiveFragment();
        refreshFormFragment();
    }

    /**
     * The result carries the agreement type "EINVOICE" under PaymentAgreementListActivity's key,
     * so the caller knows which kind of agreement changed.
     */
    @Override
    public void onEinvoiceUpdated(String status) {
        DefaultToast.showLongToast(status);

        final Intent intent = new Intent();
        intent.putExtra(PaymentAgreementListActivity.DATA_AGREEMENTTYPE, "EINVOICE");
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCancelled() {
        // Cancelling only removes the editor; the object is not changed.
        closeActiveFragment();
    }

    @Override
    protected int getTitleId() {
        return R.string.payment_agreements_einvoice_title;
    }

    /**
     * The editor is added, not replaced, so the form fragment stays underneath with its state. The
     * subtitle shows the editor's title until the editor is closed.
     */
    private void applyFragment(AbstractFormInputFragment formInputFragment) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(getMainContentFrameResourceId(), formInputFragment, TAG_ACTIVE_FRAGMENT);
        transaction.commit();

        getSupportActionBar().setSubtitle(formInputFragment.getTitle());
    }

    @Override
    public void onBackPressed() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        // Back first closes an attached editor, hiding the keyboard before the editor goes away;
        // only without one does the activity handle back normally.
        if (fragment != null && getSupportFragmentManager().getFragments().contains(fragment)) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getMainContentFrame().getWindowToken(), 0);

            closeActiveFragment();
        } else {
            super.onBackPressed();
        }
    }

    private void closeActiveFragment() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        // The editor is removed only if it is found by tag and is still in the manager's fragment
        // list; the subtitle is then cleared.
        if (fragment != null && getSupportFragmentManager().getFragments().contains(fragment)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
            getSupportActionBar().setSubtitle("");
        }
    }

    private void refreshFormFragment() {
        final AbstractEinvoiceFormFragment fragment = (AbstractEinvoiceFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_EINVOICE_FRAGMENT);
        // Pushes the updated object into the form so its fields show the new values.
        fragment.updateView(mEInvoice);
    }

    /**
     * Strategy for creating the form fragment: with an existing object for editing, or without one
     * for a new agreement.
     */
    public static interface State {
        AbstractEinvoiceFormFragment formFragmentInstance(ValueObjectEinvoice eInvoice);

        AbstractEinvoiceFormFragment formFragmentInstance();
    }

    /**
     * Strategy that always creates EinvoiceFormNOFragment.
     */
    public static class NOState implements EinvoiceFormActivity.State {

        @Override
        public AbstractEinvoiceFormFragment formFragmentInstance() {
            return EinvoiceFormNOFragment.newInstance();
        }

        @Override
        public AbstractEinvoiceFormFragment formFragmentInstance(ValueObjectEinvoice eInvoice) {
            return EinvoiceFormNOFragment.newInstance(eInvoice);
        }
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
