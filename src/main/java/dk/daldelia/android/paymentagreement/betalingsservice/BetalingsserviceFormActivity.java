/*
 * Hosts the agreement form and the small input screens that edit its fields, and keeps the form
 * data across recreation. The form fragment is built by a State implementation taken from the
 * payment agreement configuration. Tapping a field makes the form call back here; the activity
 * hides the form and adds one input fragment under a shared tag. When the input fragment reports a
 * value, the activity writes it into mBetalingsserviceData, removes the input fragment, shows the
 * form again and passes the updated object to updateView. A successful save ends the activity with
 * RESULT_OK.
 */
package dk.daldelia.android.paymentagreement.betalingsservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.PaymentAgreementListActivity;
import dk.daldelia.android.paymentagreement.PaymentAgreementsConfigurationProvider;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFromAccountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.FromAccountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.NumberFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.TextFormInputFragment;
import dk.daldelia.android.paymentagreement.model.ValueObjectBetalingsservice;

public class BetalingsserviceFormActivity extends AbstractSignActivity implements
        AbstractBetalingsserviceFormFragment.Callback,
        AbstractFromAccountFormInputFragment.Callback,
        NumberFormInputFragment.Callback,
        TextFormInputFragment.Callback {

    /**
     * Factory for the form fragment; each method returns the fragment that this activity adds
     * under TAG_BETALINGSSERVICE_FRAGMENT.
     */
    public interface State {

        AbstractBetalingsserviceFormFragment formFragmentInstance();

        AbstractBetalingsserviceFormFragment formFragmentInstance(final ValueObjectBetalingsservice data);

    }
    /**
     * Unique request code for this activities result
     */
    public static final int REQUEST_CODE_BETALINGSSERVICE_FORM = 4 * 200;
    /**
     * Key used both for the launch Intent extra and for the saved instance state, so onCreate
     * reads the value object the same way from either source.
     */
    private static final String DATA_BETALINGSSERVICE_OBJECT = BetalingsserviceFormActivity.class.getName() + "DATA_BETALINGSSERVICE_OBJECT";
    private static final String TAG_BETALINGSSERVICE_FRAGMENT = BetalingsserviceFormActivity.class.getName() + "TAG_BETALINGSSERVICE_FRAGMENT";
    private static final String TAG_ACTIVE_FRAGMENT = BetalingsserviceFormActivity.class.getName() + "TAG_ACTIVE_FRAGMENT";
    /**
     * Request ids given to the input fragments and returned with their answer, so onNumberSet and
     * onTextSet know which model field to set.
     */
    private static final String FIELD_DEBITOR_ID = "FIELD_DEBITOR_ID";
    private static final String FIELD_DEBITOR_GROUP = "FIELD_DEBITOR_GROUP";
    private static final String FIELD_CUSTOMER_ID = "FIELD_CUSTOMER_ID";

    // State
    private ValueObjectBetalingsservice mBetalingsserviceData;
    private BetalingsserviceFormActivity.State mState;
    /**
     * Found by tag after a recreation, or created in onCreate; it is hidden while an input
     * fragment is shown and shown again when that fragment closes.
     */
    private AbstractBetalingsserviceFormFragment mBetalingsserviceFragment;

    /**
     * Pass the agreement to edit; a null extra makes onCreate start from an empty value object.
     */
    public static Intent getLauncherIntent(final Context context, final ValueObjectBetalingsservice data) {
        Intent intent = new Intent(context, BetalingsserviceFormActivity.class);
        intent.putExtra(DATA_BETALINGSSERVICE_OBJECT, data);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mState = PaymentAgreementsConfigurationProvider.getPaymentAgreementsConfiguration().getBetalingsserviceFormState();

        // After a recreation the fragment manager has already restored both fragments, so they are
        // looked up by tag rather than created again.
        mBetalingsserviceFragment = (AbstractBetalingsserviceFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_BETALINGSSERVICE_FRAGMENT);
        final AbstractFormInputFragment fragment = (AbstractFormInputFragment) getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        // The subtitle is not kept by the fragment manager, so it is set again from an input
        // fragment that is still open.
        if (fragment != null) {
            getSupportActionBar().setSubtitle(fragment.getTitle());
        }
        // Saved state takes precedence over the launch extra, so edits made before a rotation are
        // not replaced by the original Intent data.
        if (savedInstanceState != null) { // restore state
            mBetalingsserviceData = (ValueObjectBetalingsservice) savedInstanceState.getSerializable(DATA_BETALINGSSERVICE_OBJECT);
        } else if (getIntent().getSerializableExtra(DATA_BETALINGSSERVICE_OBJECT) != null) {
            mBetalingsserviceData = (ValueObjectBetalingsservice) getIntent().getSerializableExtra(DATA_BETALINGSSERVICE_OBJECT);
        }
        // Only on first creation: with no data the form gets a new empty object, otherwise it is
        // built from the existing agreement.
        if (mBetalingsserviceFragment == null) {
            if (mBetalingsserviceData != null) {
                mBetalingsserviceFragment = mState.formFragmentInstance(mBetalingsserviceData);
            } else {
                mBetalingsserviceData = new ValueObjectBetalingsservice();
                mBetalingsserviceFragment = mState.formFragmentInstance();
            }
            getSupportFragmentManager().beginTransaction().add(getMainContentFrameResourceId(), mBetalingsserviceFragment, TAG_BETALINGSSERVICE_FRAGMENT).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Store the current value object so that onCreate can restore it after recreation.
        super.onSaveInstanceState(outState);
        // save data on rotation
        outState.putSerializable(DATA_BETALINGSSERVICE_OBJECT, mBetalingsserviceData);
    }

    @Override
    public void onFromAccountClicked(String senderAccountId) {
        // Each click handler opens an input screen that starts with the field's current value and
        // reports back through one of the Callback methods below.
        applyFragment(FromAccountFormInputFragment.newInstance(senderAccountId));
    }

    @Override
    public void onDebitorIdClicked(String debitorId) {
        applyFragment(NumberFormInputFragment.newInstance(debitorId, 8, FIELD_DEBITOR_ID));
    }

    @Override
    public void onDebitorGroupClicked(String debitorGroup) {
        applyFragment(NumberFormInputFragment.newInstance(debitorGroup, 5, FIELD_DEBITOR_GROUP));
    }

    @Override
    public void onCustomerIdClicked(String customerId) {
        // The placeholder string and FIELD_CUSTOMER_ID are passed so the answer reaches onTextSet
        // tagged with FIELD_CUSTOMER_ID.
        applyFragment(TextFormInputFragment.newInstance(customerId, getString(R.string.payment_agreements_betalingsService_customerNumber_placeholder), 15, true, FIELD_CUSTOMER_ID));
    }

    @Override
    public void onFromAccountSelected(AccountImpl account) {
        // Only the account id is stored; the form looks the account up again in updateView to show
        // its name.
        mBetalingsserviceData.setFromAccount(account.getId());
        closeActiveFragment();
        refreshFormFragment();
    }

    /**
     * The User has set a new Value for the debitor or debitor group field
     */
    @Override
    public void onNumberSet(String number, String requestId) {
        // An unknown request id changes no field, but the input screen is still closed and the
        // form is redrawn.
        switch (requestId) {
            case FIELD_DEBITOR_ID:
                mBetalingsserviceData.setDebitorId(number);
                break;
            case FIELD_DEBITOR_GROUP:
                mBetalingsserviceData.setDebitorGroup(number);
                break;
        }
        // Closing first brings the form back into view, and the refresh then writes the new value
        // into its fields.
        closeActiveFragment();
        refreshFormFragment();
    }

    /**
     * The user has set a new Value for the customer id field
     */
    @Override
    public void onTextSet(String text, String requestId) {
        // A switch with a single case, so any other request id leaves the model untouched.
        switch (requestId) {
            case FIELD_CUSTOMER_ID:
                mBetalingsserviceData.setCustomerId(text);
                break;
        }
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onBetalingsserviceCreated(String statusMsg) {
        // Returns to the caller with the agreement type "BS" in the result Intent and closes this
        // screen.
        DefaultToast.showLongToast(statusMsg);
        Intent intent = new Intent();
        intent.putExtra(PaymentAgreementListActivity.DATA_AGREEMENTTYPE, "BS");
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCancelled(){
        // Closes the input screen without changing any model field, so the form keeps its previous
        // values.
        closeActiveFragment();
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration config) {
        // Returns true for any configuration passed in.
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected int getTitleId() {
        return R.string.payment_agreements_betalingsService_title;
    }

    private void applyFragment(AbstractFormInputFragment fragment) {
        // There is one tag for any input screen, so at most one is found by tag and closed later.
        String tag = TAG_ACTIVE_FRAGMENT;

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The form is hidden, not removed, so its views and its field values stay in place while
        // the input screen is shown.
        transaction.hide(mBetalingsserviceFragment);
        transaction.add(getMainContentFrameResourceId(), fragment, tag);
        transaction.commit();
        // The subtitle shows which field is being edited; closeActiveFragment clears it again.
        getSupportActionBar().setSubtitle(fragment.getTitle());
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        // Back first closes an open input screen; only when none is open does it leave the
        // activity.
        if (fragment != null && getSupportFragmentManager().getFragments().contains(fragment)) {
            // close the active fragment and show the Betalingsservice form again!
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The soft keyboard opened by the input screen is hidden before that screen is
            // removed.
            inputMethodManager.hideSoftInputFromWindow(getMainContentFrame().getWindowToken(), 0);
            closeActiveFragment();
        } else { // Betalingsserviceform is active, close activity
            super.onBackPressed();
        }
    }

    private void closeActiveFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        // Without a live input fragment this does nothing, so calling it after onCancelled or from
        // onBackPressed is harmless.
        if (fragment != null && getSupportFragmentManager().getFragments().contains(fragment)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.show(mBetalingsserviceFragment);
            transaction.commit();
            // The form is shown again and the subtitle set by applyFragment is cleared.
            getSupportActionBar().setSubtitle("");
        }
    }

    /**
     * Passes the activity's value object to the form fragment; after this call the fragment works
     * on that same instance.
     */
    private void refreshFormFragment() {
        ((AbstractBetalingsserviceFormFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_BETALINGSSERVICE_FRAGMENT))
                .updateView(mBetalingsserviceData);
    }

    /**
     * The State used when the configuration selects it; it builds BetalingsserviceFormDKFragment
     * with or without existing data.
     */
    public static class DKState implements BetalingsserviceFormActivity.State {

        @Override
        public AbstractBetalingsserviceFormFragment formFragmentInstance() {
            return BetalingsserviceFormDKFragment.newInstance();
        }

        @Override
        public AbstractBetalingsserviceFormFragment formFragmentInstance(final ValueObjectBetalingsservice data) {
            return BetalingsserviceFormDKFragment.newInstance(data);
        }
    }
}
