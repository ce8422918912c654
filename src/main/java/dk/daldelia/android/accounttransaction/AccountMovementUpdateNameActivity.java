/*
 * Hosts a one-page editor for an account's name. The launcher intent carries the account, and
 * onCreate adds the editing fragment only once, reusing it by tag after recreation. The fragment
 * reports back through the Callback methods. A successful rename shows a toast, returns the new
 * name in the result intent and finishes. A cancel returns RESULT_CANCELED. The wizard navigation
 * hooks do nothing or describe a single page.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.OnNavigationListener;

public class AccountMovementUpdateNameActivity extends AbstractTaskActivity
        implements OnNavigationListener, AccountMovementUpdateNameFragment.Callback {

    public final static int REQUEST_CODE_ACCOUNTNAME_UPDATE = 443;
    /**
     * Extra keys are prefixed with the class name so they cannot clash with other extras in the
     * same intent or result.
     */
    private final static String DATA_ACCOUNT_UPDATE_NAME = AccountMovementUpdateNameActivity.class
            .getName() + "DATA_ACCOUNT_UPDATE_NAME";
    /**
     * Public so the calling activity can read the new name from the result intent.
     */
    public final static String DATA_NEW_ACCOUNT_NAME = AccountMovementUpdateNameActivity.class
            .getName() + "DATA_NEW_ACCOUNT_NAME";
    private final static String TAG_ACCOUNT_UPDATE_NAME_FRAGMENT = AccountMovementUpdateNameActivity.class
            .getName() + "TAG_ACCOUNT_UPDATE_NAME_FRAGMENT";

    private AccountBase account;
    private AccountMovementUpdateNameFragment fragment;


    /**
     * Builds the explicit intent, attaching the account as a Serializable extra under the key that
     * onCreate reads back.
     */
    static Intent getLauncherIntent(Context context, AccountBase account) {

        Intent intent = new Intent(context, AccountMovementUpdateNameActivity.class);
        if(account != null) {
            intent.putExtra(DATA_ACCOUNT_UPDATE_NAME, account);
        }

        return intent;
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
    protected boolean showActionbarUp(){
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag lets a fragment restored by the FragmentManager after
        // recreation be reused instead of adding a second copy.
        fragment = (AccountMovementUpdateNameFragment) fm.findFragmentByTag(TAG_ACCOUNT_UPDATE_NAME_FRAGMENT);
        // The account is re-read from the launching intent on every create, including recreation,
        // and getExtras() assumes the intent carries extras.
        account = (AccountBase) getIntent().getExtras().getSerializable(DATA_ACCOUNT_UPDATE_NAME);

        if(fragment == null) {
            fragment = AccountMovementUpdateNameFragment.newInstance(account);
            fm.beginTransaction().
                    add(getMainContentFrameResourceId(),fragment, TAG_ACCOUNT_UPDATE_NAME_FRAGMENT).commit();
        }
    }

    @Override
    protected int getTitleId(){
        return R.string.account_name_edit_title;
    }

    @Override
    public void onEditNext() {
        //unused
    }

    @Override
    public void onTextChanged(AbstractTextFragment fragment, String value, boolean valid){
        //unused
    }

    @Override
    public void onTextSelected(AbstractTextFragment fragment, String value, boolean valid){
        //unused
    }

    @Override
    public void onEditDoneOrNext() {
        //unused
    }

    @Override
    public void onAccountNameChanged(String newAccountName) {

        DefaultToast.showShortToast(getString(R.string.account_name_changed_label) + " " + newAccountName);
        Intent intent = new Intent();
        intent.putExtra(DATA_NEW_ACCOUNT_NAME, newAccountName);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean isFirstPage(Fragment fragment) {
        // Returning true from both page checks makes the wizard treat the single fragment as both
        // the first and the last page.
        return true;
    }

    @Override
    public boolean isLastPage(Fragment fragment) {
        return true;
    }

    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
