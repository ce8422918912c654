/*
 * The splash screen: it keeps a retained SplashScreenWorker by tag, and the worker's callbacks
 * drive its progress bar and its next step. If loading launch data or images fails, it cancels the
 * worker's tasks once. When the worker is ready, it checks the state machine in order: welcome
 * pages, then what's new pages, otherwise the default intent or login. A guard makes the first of
 * these paths the only one that starts an activity and finishes the splash.
 */
package dk.daldelia.android.login.launch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.LoginActivity;
import dk.daldelia.android.login.statemachine.StateMachine;

/**
 * Splash screen shown while SplashScreenWorker gets the operational status, the launch data and
 * its images; then the screen the state machine asks for is opened.
 */
public class SplashScreenActivity extends AbstractTaskActivity implements SplashScreenWorker.Callback {

    /**
     * The fixed tag is how onCreate finds the worker added before a recreation.
     */
    private static final String TAG_SPLASH_SCREEN_WORKER = SplashScreenActivity.class.getSimpleName() + ".worker";

    private SplashScreenWorker mWorker;
    private ProgressBar mProgressBar;
    /** Launch data is taken from the assets at most once. */
    private boolean mAssetsRequested;
    /**
     * Set by the first continueWith call, so later ready or build callbacks cannot start a second
     * activity.
     */
    private boolean mContinued;

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, SplashScreenActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressBar = (ProgressBar) findViewById(R.id.splashProgressBar);
        // The worker is added without a container, which makes it headless; finding it by tag
        // keeps one worker across recreation.
        mWorker = (SplashScreenWorker) getSupportFragmentManager().findFragmentByTag(TAG_SPLASH_SCREEN_WORKER);
        if (mWorker == null) {
            mWorker = SplashScreenWorker.newInstance();
            getSupportFragmentManager().beginTransaction().add(mWorker, TAG_SPLASH_SCREEN_WORKER).commit();
        }
    }

    @Override
    protected int getMainLayoutResourceId() {
        // The layout comes from the login configuration's splash state, so mProgressBar may be
        // null when that layout has no splashProgressBar.
        return LoginConfigurationProvider.getLoginConfiguration().getSplashScreenState().inflateCorrectView();
    }

    @Override
    protected boolean hasStandardToolBar() {
        return false;
    }

    @Override
    protected int getTitleId() {
        return R.string.mobilebank_app_title;
    }

    @Override
    protected boolean isSecure() {
        // Not secure, since the splash runs before the user has logged in.
        return false;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Always available, so the launch flow is never blocked by service configuration.
        return true;
    }

    @Override
    public void onGetLaunchDataHasError() {
        useLaunchDataFromAssets();
    }

    @Override
    public void onLaunchImageDownloadingFailed() {
        useLaunchDataFromAssets();
    }

    /**
     * Both failure callbacks come here; the flag cancels the worker's tasks only on the first
     * failure, even if both fire.
     */
    private void useLaunchDataFromAssets() {
        if (!mAssetsRequested) {
            mAssetsRequested = true;
            mWorker.cancelTasksInProgress(true);
        }
    }

    @Override
    public void onReadyToContinue() {
        // Welcome pages take priority over what's new pages; the state is read when the worker
        // signals readiness.
        final StateMachine.State state = StateMachine.getInstance().getCurrentState();
        if (state.shouldWelcomePagesBeDisplayed()) {
            continueWith(WelcomeLaunchActivity.getLauncherIntent(this));
        } else if (state.shouldWhatsNewPagesBeDisplayed()) {
            continueWith(WhatsNewLaunchActivity.getLauncherIntent(this));
        } else {
            continueWithoutPages(state);
        }
    }

    @Override
    public void setProgressBarProgess(int maxValue, int progress) {
        // The null check covers splash layouts that hold no progress bar.
        if (mProgressBar != null) {
            mProgressBar.setMax(maxValue);
            mProgressBar.setProgress(progress);
        }
    }

    @Override
    public void onBuildWithoutAssets() {
        // No pages can be shown: go on as if they had been seen.
        continueWithoutPages(StateMachine.getInstance().getCurrentState());
    }

    private void continueWithoutPages(StateMachine.State state) {
        final Intent defaultIntent = MobilebankConfiguration.getInstance().getDefaultIntent(this);
        // For example, useDefaultIntent true starts the default intent directly; otherwise that
        // intent is wrapped in LoginActivity's launcher intent.
        continueWith(state.useDefaultIntent() ? defaultIntent : LoginActivity.getLaucherIntent(this, defaultIntent));
    }

    private void continueWith(Intent intent) {
        // The isFinishing check avoids starting an activity from a splash that is already closing.
        if (!mContinued && !isFinishing()) {
            mContinued = true;
            startActivity(intent);
            finish();
        }
    }

    /**
     * Look of the splash screen.
     */
    public interface State {
        /**
         * @return layout of the splash screen; it may hold a ProgressBar with id splashProgressBar
         */
        int inflateCorrectView();
    }

    /**
     * The standard look, using splash_screen_activity as the layout.
     */
    public static class DefaultState implements State {
        @Override
        public int inflateCorrectView() {
            return R.layout.splash_screen_activity;
        }
    }
}
