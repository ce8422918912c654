/*
 * Shows the welcome pages in the pager set up by the parent activity, with sign-up and login
 * buttons. Each button sends its event to the current StateMachine state and passes the returned
 * state to StateMachine.handleNextState. The layout comes from the configured first-launch State:
 * DefaultState returns launch_welcome_activity, and both subclasses override it to return
 * launch_welcome_activity_no_signup.
 */
package dk.daldelia.android.login.launch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.statemachine.StateMachine;

public class WelcomeLaunchActivity extends AbstractLaunchActivity {

    public static Intent getLauncherIntent(Context target) {
        return new Intent(target, WelcomeLaunchActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View signUpButton = findViewById(R.id.firstlaunch_signup_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The returned state goes to handleNextState with this activity as the context, so
                // the state decides where sign-up leads.
                StateMachine.handleNextState(StateMachine.getInstance().getCurrentState()
                        .process(StateMachine.Event.SIGN_UP_SELECTED), WelcomeLaunchActivity.this);
            }
        });
        final View loginButton = findViewById(R.id.firstlaunch_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateMachine.handleNextState(StateMachine.getInstance().getCurrentState()
                        .process(StateMachine.Event.LOGIN_SELECTED), WelcomeLaunchActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
       // The state returned for the resume event is discarded rather than handed to
       // handleNextState, unlike in the button handlers.
       StateMachine.getInstance().getCurrentState().process(StateMachine.Event.WELCOME_ONRESUME);
    }

    @Override
    protected int getMainLayoutResourceId() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // The layout id depends on the State set in the login configuration, so swapping that
        // State changes the inflated welcome layout.
        return LoginConfigurationProvider.getLoginConfiguration().getFirstLaunchState().inflateCorrectView();
    }

    @Override
    protected void setAdapterData(FirstLaunchPagerAdapter adapter) {
        // Only the welcome page list reaches the adapter; WhatsNewLaunchActivity supplies the
        // what's-new list instead.
        adapter.setPageData(getWelcomePageList());
    }

    /**
     * The default First Launch State
     */
    public static class DefaultState implements State {

        @Override
        public int inflateCorrectView() {
            return R.layout.launch_welcome_activity;
        }
    }

    /** first launch state for NO sign up button */
    public static class SEState extends DefaultState {


        @Override
        public int inflateCorrectView() {
            // Returns the same layout as EikaCreditState.
            return R.layout.launch_welcome_activity_no_signup;
        }
    }

    /** first launch state for NO sign up button */
    public static class EikaCreditState extends DefaultState {

        @Override
        public int inflateCorrectView() {
            return R.layout.launch_welcome_activity_no_signup;
        }
    }
}
