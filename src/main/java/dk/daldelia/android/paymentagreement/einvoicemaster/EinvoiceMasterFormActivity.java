/*
 * Hosts the e-invoice master form and keeps the value object being edited in mEInvoiceMaster,
 * which is restored from saved state or the launch intent and saved again in onSaveInstanceState.
 * onCreate adds the form fragment that the configured State chooses. When the form reports a phone
 * or email click, a number or text input fragment is laid over the same container under
 * TAG_ACTIVE_FRAGMENT. Its result is written into the object's Notification, the overlay is
 * removed and the form is refreshed through updateView. When the form reports a finished save with
 * a status message, the activity shows it, returns RESULT_OK and finishes.
 */
package dk.daldelia.android.paymentagreement.einvoicemaster;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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
import dk.daldelia.android.paymentagreement.model.Notification;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoiceMaster;

/**
 * This class is the Activity containing the EinvoiceMasterFormNO form fragments. Use getLauncherIntent method to create a valid intent
 */
public class EinvoiceMasterFormActivity extends AbstractSignActivity implements AbstractEinvoiceMasterFormFragment.Callback,
        NumberFormInputFragment.Callback,
        TextFormInputFragment.Callback {

    private static final String FIELD_EMAIL_ADDRESS = "FIELD_EMAIL_ADDRESS";
    private static final String FIELD_PHONE_NUMBER = "FIELD_PHONE_NUMBER";
    public static final int REQUEST_CODE_EINVOICE_MASTER_FORM = 700;

    /**
     * Use the getLauncherIntent static method
     */
    private static final String DATA_EINVOICE_MASTER_OBJECT = EinvoiceMasterFormActivity.class.getName() + "DATA_EINVOICE_MASTER_OBJECT";
    private static final String TAG_EINVOICE_MASTER_FRAGMENT = EinvoiceMasterFormActivity.class.getName() + "TAG_EINVOICE_MASTER_FRAGMENT";
    private static final String TAG_ACTIVE_FRAGMENT = EinvoiceMasterFormActivity.class.getName() + "TAG_ACTIVE_FRAGMENT";

    private ValueObjectEinvoiceMaster mEInvoiceMaster;

    public static Intent getLauncherIntent(final Context context, final ValueObjectEinvoiceMaster eInvoiceMaster) {
        Intent intent = new Intent(context, EinvoiceMasterFormActivity.class);
        intent.putExtra(DATA_EINVOICE_MASTER_OBJECT, eInvoiceMaster);
        return intent;
    }

    private State mState;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The State comes from the shared configuration, so that configuration decides which
        // concrete form fragment appears; NOState yields EinvoiceMasterFormNOFragment.
        mState = PaymentAgreementsConfigurationProvider.getPaymentAgreementsConfiguration().getEinvoiceMasterFormState();
        AbstractEinvoiceMasterFormFragment einvoiceMasterFormFragment = (AbstractEinvoiceMasterFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_EINVOICE_MASTER_FRAGMENT);
        // After recreation the fragment manager may still hold an open input overlay, so its title
        // is restored as the subtitle.
        AbstractFormInputFragment activeFragment = (AbstractFormInputFragment) getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        if (activeFragment != null) {
            getSupportActionBar().setSubtitle(activeFragment.getTitle());
        }
        // Saved state takes precedence over the intent extra, so edits made before recreation are
        // not replaced by the launch object.
        if (savedInstanceState != null) {
            mEInvoiceMaster = (ValueObjectEinvoiceMaster) savedInstanceState.getSerializable(DATA_EINVOICE_MASTER_OBJECT);
        } else {
            if (getIntent().getSerializableExtra(DATA_EINVOICE_MASTER_OBJECT) != null) {
                mEInvoiceMaster = (ValueObjectEinvoiceMaster) getIntent().getSerializableExtra(DATA_EINVOICE_MASTER_OBJECT);
            }
        }
        // The form is added only when it is not found by tag; after recreation the fragment
        // manager has already restored it, and adding it again would stack a second form.
        if (einvoiceMasterFormFragment == null) {
            if (mEInvoiceMaster != null) {
                einvoiceMasterFormFragment = mState.formFragmentInstance(mEInvoiceMaster);
            } else {
                // With no object to edit, the activity creates its own empty object. The
                // create-mode fragment's arguments hold a separate empty object, and the two
                // become one instance once onEinvoiceMasterUpdated or updateView passes an object
                // across.
                mEInvoiceMaster = new ValueObjectEinvoiceMaster();
                einvoiceMasterFormFragment = mState.formFragmentInstance();
            }
            getSupportFragmentManager().beginTransaction().add(getMainContentFrameResourceId(), einvoiceMasterFormFragment, TAG_EINVOICE_MASTER_FRAGMENT).commit();
        }
        // The title becomes the creditor name only for the NO form and only when a creditor name
        // is present; otherwise the title is left as it is.
        if (einvoiceMasterFormFragment != null && einvoiceMasterFormFragment instanceof EinvoiceMasterFormNOFragment) {
            if (einvoiceMasterFormFragment != null) {
                if (mEInvoiceMaster.getCreditorName() != null) {
                    setTitle(mEInvoiceMaster.getCreditorName());
                }
            }

        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_EINVOICE_MASTER_OBJECT, mEInvoiceMaster);
    }

    @Override
    public void onPhoneNumberClicked(String initialValue) {
        // FIELD_PHONE_NUMBER is passed as the request id, but onNumberSet does not read it,
        // because the phone is the only number input opened here.
        applyFragment(NumberFormInputFragment.newInstance(initialValue, 20, FIELD_PHONE_NUMBER));
    }

    @Override
    public void onEmailAddressClicked(String initialValue) {
        applyFragment(TextFormInputFragment.newInstance(initialValue, getString(R.string.payment_agreements_einvoicemaster_create_contact_email_label), 50, true, FIELD_EMAIL_ADDRESS));
    }

    @Override
    public void onNumberSet(String number, String requestId) {
        // A Notification is created on demand because a new or loaded object may have none. The
        // overlay is then removed and the same object is pushed into the form so the field shows
        // the new number.
        if (mEInvoiceMaster.getNotification() == null) {
            mEInvoiceMaster.setNotification(new Notification());
        }
        mEInvoiceMaster.getNotification().setPhoneNumber(number);
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onTextSet(String text, String requestId) {
        // This mirrors onNumberSet for the email address, which is the only text input opened
        // here, so requestId is not checked.
        if (mEInvoiceMaster.getNotification() == null) {
            mEInvoiceMaster.setNotification(new Notification());
        }
        mEInvoiceMaster.getNotification().setEmailAddress(text);
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onEinvoiceMasterUpdated(final ValueObjectEinvoiceMaster eInvoiceMaster) {
        // The form hands its object over here, for example after default values load, so this
        // activity's later edits and saved state use that same instance.
        mEInvoiceMaster = eInvoiceMaster;
    }

    @Override
    public void onEinvoiceMasterUpdated(final String statusMsg) {
        // Called after a successful create or update. The result extra tells the caller which
        // agreement type changed before the activity closes.
        DefaultToast.showLongToast(statusMsg);
        Intent intent = new Intent();
        intent.putExtra(PaymentAgreementListActivity.DATA_AGREEMENTTYPE, "EINVOICE_MASTER");
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    public void onCancelled() {
        // Cancelling either input only removes the overlay; the value object is left untouched.
        closeActiveFragment();
    }

    @Override
    protected int getTitleId() {
        return R.string.payment_agreements_einvoicemaster_title;
    }

    /**
     * The input is added on top of the form in the same container instead of replacing it, so the
     * form fragment stays attached and keeps its views and state.
     */
    private void applyFragment(final AbstractFormInputFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(getMainContentFrameResourceId(), fragment, TAG_ACTIVE_FRAGMENT);
        transaction.commit();
        getSupportActionBar().setSubtitle(fragment.getTitle());
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open input overlay and hides the soft keyboard it may have raised;
        // it leaves the activity only when no overlay is among the manager's current fragments.
        Fragment active = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        if (active != null) {
            if (getSupportFragmentManager().getFragments().contains(active)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getMainContentFrame().getWindowToken(), 0);
                closeActiveFragment();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * This does nothing when no overlay is present, so callbacks can call it unconditionally. It
     * also clears the subtitle set in applyFragment.
     */
    private void closeActiveFragment() {
        Fragment active = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        if (active != null) {
            if (getSupportFragmentManager().getFragments().contains(active)) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(active);
                transaction.commit();
                getSupportActionBar().setSubtitle("");
            }
        }
    }

    private void refreshFormFragment() {
        // This relies on onCreate having added the form under TAG_EINVOICE_MASTER_FRAGMENT.
        AbstractEinvoiceMasterFormFragment formFragment = (AbstractEinvoiceMasterFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_EINVOICE_MASTER_FRAGMENT);
        formFragment.updateView(mEInvoiceMaster);
    }


    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    /**
     * The State picks the concrete form fragment: the no-argument method is used when there is no
     * object to edit (create mode), and the other when an existing object is passed in (update
     * mode).
     */
    public interface State {
        /**
         * To be implemented by subclasses to ensure valid parameters
         *
         * @return New {@link EinvoiceMasterFormNOFragment} instance
         */
        AbstractEinvoiceMasterFormFragment formFragmentInstance();

        /**
         * To be implemented by subclasses to ensure valid parameters
         *
         * @param eInvoiceMaster Value object to update with new fields
         * @return New {@link EinvoiceMasterFormNOFragment} instance with value object to update
         */
        AbstractEinvoiceMasterFormFragment formFragmentInstance(ValueObjectEinvoiceMaster eInvoiceMaster);
    }

    /**
     * This implementation returns EinvoiceMasterFormNOFragment for both create and update.
     */
    public static class NOState implements State {

        @Override
        public AbstractEinvoiceMasterFormFragment formFragmentInstance() {
            return EinvoiceMasterFormNOFragment.newInstance();
        }

        @Override
        public AbstractEinvoiceMasterFormFragment formFragmentInstance(ValueObjectEinvoiceMaster eInvoiceMaster) {
            return EinvoiceMasterFormNOFragment.newInstance(eInvoiceMaster);
        }
    }
}
