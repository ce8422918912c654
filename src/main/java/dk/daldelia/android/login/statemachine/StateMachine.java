package dk.daldelia.android.login.statemachine;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.launch.WelcomeLaunchActivity;
import dk.daldelia.android.login.launch.WhatsNewLaunchActivity;
import dk.daldelia.android.login.launch.model.OperationalStatus;
import dk.daldelia.android.login.launch.service.OperationalStatusService;
import dk.daldelia.android.login.login.LoginActivity;

/**
 * Decides which launch screen comes next: the welcome pages on the first launch, the what's new
 * pages after an update, the login page until a user has logged in, and the bank's default screen
 * after that. The progress is kept in preferences, so it survives restarts.
 */
public class StateMachine {

    public enum Event {
        SIGN_UP_SELECTED, LOGIN_SELECTED, WELCOME_ONRESUME, WHATSNEW_DISMISSED, WHATS_NEW_ONRESUME,
        LOGIN_ONRESUME, LOGIN_ONRESTART, OPERATIONAL_STATUS, LOGGED_IN_SUCCESSFULLY
    }

    public enum Action {
        REFRESH_OPERATIONAL_STATUS
    }

    public interface ActionHandler {
        void handleAction(Action action);
    }

    /** What handleNextState does for the last processed event. */
    private enum Step {
        NONE, START_SIGNUP, START_LOGIN, START_DEFAULT, REFRESH_OPERATIONAL_STATUS, SHOW_OPERATIONAL_STATUS
    }

    /**
     * There is one shared instance, and pendingStep is a single slot: a second process call before
     * handleNextState replaces the first step.
     */
    private static final StateMachine INSTANCE = new StateMachine();

    private Step pendingStep = Step.NONE;

    public static StateMachine getInstance() {
        return INSTANCE;
    }

    /**
     * The checks run in this order, so the welcome pages come before everything else. Example:
     * welcomePagesShown true, stored version 1.2 and running 1.3 give WhatsNewState; equal
     * versions give LoggedInState.
     */
    public State getCurrentState() {
        if (!PreferenceUtils.getMobilbankPreferences().getBoolean(PreferenceUtils.PreferenceKeys.welcomePagesShown.name(), false)) {
            return new WelcomeState();
        }
        final String loggedInVersion = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.loggedInAppVersion, null);
        // An empty version counts like a missing one: no user has logged in.
        if (TextUtils.isEmpty(loggedInVersion)) {
            return new LoginState();
        }
        if (!loggedInVersion.equals(MobilebankConfiguration.getInstance().getVersionName())) {
            return new WhatsNewState();
        }
        return new LoggedInState();
    }

    public static void handleNextState(State state, Activity activity) {
        handleNextState(state, activity, null);
    }

    public static void handleNextState(State state, final Activity activity, ActionHandler actionHandler) {
        // The step is cleared before it runs, so each recorded step is carried out at most once,
        // even if the activity calls again.
        final Step step = INSTANCE.pendingStep;
        INSTANCE.pendingStep = Step.NONE;
        switch (step) {
            // The START steps finish the current activity after starting the next one, so Back
            // does not lead to the launch screen.
            case START_SIGNUP:
                activity.startActivity(LoginConfigurationProvider.getLoginConfiguration().getSignupIntent(activity));
                activity.finish();
                break;
            case START_LOGIN:
                activity.startActivity(LoginActivity.getLaucherIntent(activity, MobilebankConfiguration.getInstance().getDefaultIntent(activity)));
                activity.finish();
                break;
            case START_DEFAULT:
                final Intent intent = MobilebankConfiguration.getInstance().getDefaultIntent(activity);
                activity.startActivity(intent);
                activity.finish();
                break;
            case REFRESH_OPERATIONAL_STATUS:
                // Without a handler the refresh is dropped, because the step is already cleared.
                if (actionHandler != null) {
                    actionHandler.handleAction(Action.REFRESH_OPERATIONAL_STATUS);
                }
                break;
            case SHOW_OPERATIONAL_STATUS:
                if (activity instanceof ActivityProvider && OperationalStatusService.isOperationalStatusAvailable()) {
                    // Served from the cache the worker has just filled.
                    OperationalStatusService.getOperationalStatus(new AbstractResponseListener<OperationalStatus>((ActivityProvider) activity) {
                        @Override
                        public void success(OperationalStatus status) {
                            // The reply arrives later, so the activity is checked again. A status
                            // without a priority shows nothing.
                            if (status != null && status.getPriority() != null && activity instanceof AbstractTaskActivity
                                    && !((AbstractTaskActivity) activity).isTaskActivityDestroyed()) {
                                ((AbstractTaskActivity) activity).showAlertDialog(status.getTitle(), status.getMessage());
                            }
                        }
                    }, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only Boolean and String values are expected, and any other type fails the String cast. A
     * null String removes the key.
     */
    private static void edit(final String key, final Object value) {
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else {
                    editor.putString(key, (String) value);
                }
            }
        });
    }

    /**
     * A launch state; process records what handleNextState is to do and gives the state that
     * follows.
     */
    public abstract static class State {

        /**
         * This records the step and writes the flags the event settles. It then reads the state
         * anew from preferences, so the returned state already reflects this event.
         */
        public State process(Event event) {
            switch (event) {
                case WELCOME_ONRESUME:
                    // Shown once: the next launch goes on to the login page.
                    edit(PreferenceUtils.PreferenceKeys.welcomePagesShown.name(), true);
                    INSTANCE.pendingStep = Step.NONE;
                    break;
                case WHATS_NEW_ONRESUME:
                    // Shown once per version.
                    edit(PreferenceUtils.PreferenceKeys.loggedInAppVersion.name(), MobilebankConfiguration.getInstance().getVersionName());
                    INSTANCE.pendingStep = Step.NONE;
                    break;
                case SIGN_UP_SELECTED:
                    INSTANCE.pendingStep = Step.START_SIGNUP;
                    break;
                case LOGIN_SELECTED:
                    INSTANCE.pendingStep = Step.START_LOGIN;
                    break;
                case WHATSNEW_DISMISSED:
                    INSTANCE.pendingStep = Step.START_DEFAULT;
                    break;
                case LOGIN_ONRESUME:
                case LOGIN_ONRESTART:
                    // Both resume and restart of the login page ask the handler for a fresh
                    // operational status.
                    INSTANCE.pendingStep = Step.REFRESH_OPERATIONAL_STATUS;
                    break;
                case OPERATIONAL_STATUS:
                    INSTANCE.pendingStep = Step.SHOW_OPERATIONAL_STATUS;
                    break;
                case LOGGED_IN_SUCCESSFULLY:
                    // Marks both launch flows as done, so the next getCurrentState gives
                    // LoggedInState.
                    edit(PreferenceUtils.PreferenceKeys.welcomePagesShown.name(), true);
                    edit(PreferenceUtils.PreferenceKeys.loggedInAppVersion.name(), MobilebankConfiguration.getInstance().getVersionName());
                    INSTANCE.pendingStep = Step.NONE;
                    break;
                default:
                    INSTANCE.pendingStep = Step.NONE;
                    break;
            }
            return INSTANCE.getCurrentState();
        }

        /** @return true when the launch screens are skipped and the bank's default screen opens */
        public boolean useDefaultIntent() {
            return false;
        }

        public boolean shouldWelcomePagesBeDisplayed() {
            return false;
        }

        public boolean shouldWhatsNewPagesBeDisplayed() {
            return false;
        }

        public boolean shouldLoginPageBeDisplayed() {
            return false;
        }
    }

    /** First launch: welcome pages, then sign up or log in. */
    static class WelcomeState extends State {

        @Override
        public boolean shouldWelcomePagesBeDisplayed() {
            return true;
        }
    }

    /** Nobody has logged in yet: the login page follows the splash screen. */
    static class LoginState extends State {
        @Override
        public boolean shouldLoginPageBeDisplayed() {
            return true;
        }
    }

    /** A user has logged in with an earlier version: the what's new pages are shown once. */
    static class WhatsNewState extends State {

        @Override
        public boolean shouldWhatsNewPagesBeDisplayed() {
            return true;
        }
    }

    /** A user has logged in with this version: the bank's default screen opens at once. */
    static class LoggedInState extends State {
        @Override
        public boolean useDefaultIntent() {
            return true;
        }
    }
}
