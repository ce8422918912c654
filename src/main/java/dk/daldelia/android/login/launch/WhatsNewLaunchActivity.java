/*
 * Shows the what's-new pages in the pager set up by the parent activity, behind a fixed layout
 * with a single login button. Pressing the button sends WHATSNEW_DISMISSED to the current
 * StateMachine state, and the resulting state goes to handleNextState with this activity.
 */
package dk.daldelia.android.login.launch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import dk.daldelia.android.login.R;
import dk.daldelia.android.login.statemachine.StateMachine;

public class WhatsNewLaunchActivity extends AbstractLaunchActivity {

    public static Intent getLauncherIntent(Context target) {
        return new Intent(target, WhatsNewLaunchActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View loginButton = findViewById(R.id.firstlaunch_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateMachine.handleNextState(StateMachine.getInstance().getCurrentState()
                        .process(StateMachine.Event.WHATSNEW_DISMISSED), WhatsNewLaunchActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state returned for this resume event is discarded, so only the dismiss button passes
        // a state on to handleNextState.
        StateMachine.getInstance().getCurrentState().process(StateMachine.Event.WHATS_NEW_ONRESUME);
    }

    @Override
    protected int getMainLayoutResourceId() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Unlike the welcome screen, this layout is fixed and does not depend on any configured
        // State.
        return R.layout.launch_whatsnew_activity;
    }

    @Override
    protected void setAdapterData(FirstLaunchPagerAdapter adapter) {
        adapter.setPageData(getWhatsNewPageList());
    }
}
