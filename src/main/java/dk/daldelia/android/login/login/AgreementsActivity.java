/*
 * Hosts the agreement list fragment inside a login toolbar layout and turns the fragment's
 * callbacks into navigation. On creation it sets up the toolbar and adds the fragment once under a
 * fixed tag. Close, back and the signup menu item work only when the login configuration already
 * holds a preferred agreement. A callback either restarts the app at its default screen, finishes
 * this screen with a result for its caller, or starts the app-enablement screen, whose result is
 * passed back to the fragment to fetch the chosen agreement again. The launching intent's extras
 * decide which of these paths is taken.
 */
package dk.daldelia.android.login.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * Activity that is the "host" for the {@link AgreementsFragment}. It handles what to do when the user chooses an
 * agreement:<br/>
 * <ul>
 * <li>User presses back or the close button - Only works when a preferred agreement is already chosen</li>
 * <li>User selects an agreement - Without {@link #DATA_AGREEMENT_CHANGED_AFTER_LOGON},
 * {@link MobilebankConfiguration#getDefaultIntent(Context)} is launched and this activity finishes as well as the
 * activities below it in the task; with it, this activity just finishes</li>
 * <li>User selects currently chosen (preferred) agreement - This activity finishes</li>
 * </ul>
 */
public class AgreementsActivity extends AbstractTaskActivity implements AgreementsFragment.Callback {
    /**
     * Tag under which the fragment is added and later looked up, so a recreated activity reuses
     * the restored fragment instead of adding a second one.
     */
    private static final String TAG_AGREEMENTS_FRAGMENT = AgreementsActivity.class.getName() + ".AgreementsFragment";
    /**
     * Boolean extra read in agreementSelected; getLauncherIntent always sets it, so intents built
     * there always carry an explicit value.
     */
    public static final String DATA_AGREEMENT_CHANGED_AFTER_LOGON = AgreementsActivity.class.getName() + "DATA_AGREEMENT_CHANGED_AFTER_LOGON";

    private Toolbar mToolbar;

    /**
     * Passing true makes a selection just close this screen instead of restarting the app at its
     * default screen.
     */
    public static Intent getLauncherIntent(Context c, boolean isAgreementChangedMode) {
        Intent intent = new Intent(c, AgreementsActivity.class);
        intent.putExtra(DATA_AGREEMENT_CHANGED_AFTER_LOGON, isAgreementChangedMode);

        return intent;
    }

    @Override
    protected int getTitleId() {
        return R.string.agreements_title;
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.None;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes the layout from getMainLayoutResourceId holds an androidx Toolbar with
        // this id.
        mToolbar = (Toolbar) findViewById(R.id.loginToolbar);
        mToolbar.setTitle(getTitleId());
        // The close icon appears only once a preferred agreement exists, matching onBackPressed,
        // so a user who has not chosen yet cannot leave without picking one.
        if (showActionbarUp()) {
            mToolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
            mToolbar.setNavigationContentDescription(R.string.app_close_action);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        createOptionsMenu();

        // After a configuration change the fragment manager restores the fragment, so a new one is
        // added only when none is found by tag.
        if (getSupportFragmentManager().findFragmentByTag(TAG_AGREEMENTS_FRAGMENT) == null) {
            AgreementsFragment fragment = AgreementsFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(getContentFrame(), fragment, TAG_AGREEMENTS_FRAGMENT).commit();
        }
    }

    /**
     * Must run after mToolbar is assigned in onCreate; with a null toolbar it does nothing.
     */
    private void createOptionsMenu(){
        if(mToolbar == null) {
            return;
        }

        // The menu, and with it the signup item, exists only after a preferred agreement is set;
        // the item's visibility then follows the configured State, so StateDefault shows it and
        // the other three State classes hide it.
        if(LoginConfigurationProvider.getLoginConfiguration().getPreferredAgreement() != null ) {
            mToolbar.inflateMenu(R.menu.agreements_menu);
            mToolbar.setOnMenuItemClickListener(mOnMenuItemClickListener);
            mToolbar.getMenu().findItem(R.id.action_agreements_signup).setVisible(LoginConfigurationProvider.getLoginConfiguration().getSignupAgreementState().isSignupAgreementEnabled());
        }

    }

    private final Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            final int id = item.getItemId();

            // Returning false for any other id leaves that item to default handling.
            if (id == R.id.action_agreements_signup) {
                startActivity(LoginConfigurationProvider.getLoginConfiguration().getSignupIntent(AgreementsActivity.this));

                return true;
            }

            return false;
        }
    };

    /**
     * Back is swallowed while no preferred agreement exists, so the screen stays until one is
     * picked.
     */
    @Override
    public void onBackPressed() {
        if(LoginConfigurationProvider.getLoginConfiguration().getPreferredAgreement() != null) {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration config) {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful enablement returns the enabled agreement, which the fragment requests
        // again; other request codes and results go to the superclass.
        if (requestCode == REQUEST_ENABLE_APP && resultCode == RESULT_OK) {
            AgreementsFragment fragment = getAgreementsFragment();
            UserAndAgreement selected = (UserAndAgreement) data.getExtras().getSerializable(EnableAppActivity.DATA_SELECTED_AGREEMENT);
            fragment.getAgreement(selected);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public UserAndAgreement[] getAgreements() {
        return getMobilbankApplication().getAgreements();
    }

    @Override
    public void agreementSelected(UserAndAgreement agreement) {
        // Without the flag, the default screen starts and finishAffinity closes the activities
        // below this one in the task. With it, only this screen closes, reporting the agreement as
        // RESULT_CANCELED when it was opened to pick a different agreement during app enablement.
        if (!getIntent().getExtras().getBoolean(DATA_AGREEMENT_CHANGED_AFTER_LOGON)) {
            startActivity(MobilebankConfiguration.getInstance().getDefaultIntent(this));
            finishAffinity();
        } else {
            if (isChangeAgreementDuringAppEnablement()) {
                setResult(RESULT_CANCELED, new Intent().putExtra(EnableAppActivity.DATA_SELECTED_AGREEMENT, agreement));
            }
            finish();
        }
    }

    /**
     * Request code sent in onMustEnableApp and matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_APP = 3;

    @Override
    public int getEmptyItemTextResourceId() {
        // Zero means no empty-list text, so the fragment keeps its empty view hidden.
        return 0;
    }

    /**
     * Tapping the agreement that is already preferred needs no server call; the screen closes with
     * the same result that agreementSelected gives in app-enablement mode.
     */
    @Override
    public void preferredAgreementSelected(UserAndAgreement agreement) {
        if (isChangeAgreementDuringAppEnablement()) {
            setResult(RESULT_CANCELED, new Intent().putExtra(EnableAppActivity.DATA_SELECTED_AGREEMENT, agreement));
        }
        finish();
    }

    @Override
    public UserAndAgreement getPreferredAgreement() {
        return LoginConfigurationProvider.getLoginConfiguration().getPreferredAgreement();
    }

    @Override
    protected boolean showActionbarUp() {
        // Also decides whether the close icon is set in onCreate.
        return LoginConfigurationProvider.getLoginConfiguration().getPreferredAgreement() != null;
    }

    protected int getContentFrame() {
        return R.id.loginContentFrame;
    }

    @Override
    protected int getMainLayoutResourceId() {
        return R.layout.login_activity;
    }

    /**
     * When opened from the enablement flow to choose a different agreement, the agreement needing
     * enablement goes back with RESULT_OK so the caller can carry on. Otherwise the enablement
     * screen starts here and its result arrives in onActivityResult.
     */
    @Override
    public void onMustEnableApp(UserAndAgreement agreement) {
        if (isChangeAgreementDuringAppEnablement()) {
            setResult(RESULT_OK, new Intent().putExtra(EnableAppActivity.DATA_SELECTED_AGREEMENT, agreement));
            finish();
        } else {
            startActivityForResult(EnableAppActivity.getLauncherIntent(this, agreement), REQUEST_ENABLE_APP);
        }
    }

    private AgreementsFragment getAgreementsFragment() {
        return (AgreementsFragment) getSupportFragmentManager().findFragmentByTag(TAG_AGREEMENTS_FRAGMENT);
    }

    private boolean isChangeAgreementDuringAppEnablement() {
        // True only when the launching intent carries an int extra "requestCode" equal to
        // EnableAppActivity.REQUEST_SELECT_DIFFERENT_AGREEMENT; with no extras it is false.
        return getIntent().getExtras() != null && getIntent().getExtras().getInt("requestCode") == EnableAppActivity.REQUEST_SELECT_DIFFERENT_AGREEMENT;
    }

    /**
     * Strategy read in createOptionsMenu through the login configuration's signup agreement state
     * to decide whether the signup item is visible.
     */
    public interface State{
        boolean isSignupAgreementEnabled();
    }

    /**
     * The only implementation here that shows the signup item.
     */
    public static class StateDefault implements State{
        @Override
        public boolean isSignupAgreementEnabled() {
            return true;
        }
    }

    public static class StateSparnord implements State{
        @Override
        public boolean isSignupAgreementEnabled() {
            return false;
        }
    }

    public static class StateSweeden implements State{
        @Override
        public boolean isSignupAgreementEnabled() {
            return false;
        }
    }

    public static class StateEikaCredit implements State{
        @Override
        public boolean isSignupAgreementEnabled() {
            return false;
        }
    }
}
