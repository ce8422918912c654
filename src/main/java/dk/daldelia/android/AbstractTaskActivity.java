package dk.daldelia.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.viewpagerindicator.LinePageIndicator;

import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.configuration.ShakeAndBakeActivity;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.Shaker;

/**
 * Base of all screens: builds the default layout (toolbar, content frame and, per getPagerType, a
 * pager with its line indicator), sends a secure screen to login when nobody is logged in, keeps a
 * retained CommonTaskWorker and offers the dialog, progress and menu helpers. Dialog buttons come
 * back through questionOk, questionCancelled, alertOk and errorDismissed.
 */
public abstract class AbstractTaskActivity extends AppCompatActivity implements ActivityProvider, CommonTaskWorker.Callback,
        GenericDialog.Callback, Pingable {

    /**
     * Tag under which the fragment manager finds the worker again after the activity is recreated.
     */
    private static final String TAG_COMMON_TASK_WORKER = AbstractTaskActivity.class.getName() + ".TAG_COMMON_TASK_WORKER";
    private static final String TAG_DIALOG = AbstractTaskActivity.class.getName() + ".TAG_DIALOG";
    /**
     * The overlay's resource entry name is appended, so each overlay layout has its own "shown"
     * flag.
     */
    private static final String PREFERENCE_OVERLAY_SHOWN = AbstractTaskActivity.class.getName() + ".OVERLAY_SHOWN.";
    /**
     * Dialogs shown without a request code all use 0, so they share the tag TAG_DIALOG + "0".
     */
    private static final int DEFAULT_REQUEST_CODE = 0;

    public enum PagerType {
        /** Content frame only */
        None,
        /** A pager over the content frame */
        Default,
        /** A pager with a line indicator above it */
        LineIndicator
    }

    /**
     * A layout laid over the whole screen (e.g. a guide) until the user taps it.
     */
    public interface Overlay {
        void overlayClosed();

        int getResourceId();

        /** true: once closed the overlay is never shown again */
        boolean onlyShowOnce();
    }

    /** Retained worker for simple requests of the activity; calls workerReady when started */
    protected CommonTaskWorker commonTaskWorker;

    private ProgressDialog progressDialog;
    private Menu menu;
    private MenuItem menuProgressItem;
    /**
     * 0 means no menu item is showing progress.
     */
    private int menuProgressItemId;
    /**
     * Kept outside the menu so that a rebuilt menu comes back disabled.
     */
    private boolean menuItemsEnabled = true;
    /**
     * Set in onDestroy; the dialog helpers check it and do nothing afterwards.
     */
    private boolean destroyed;
    /** Test builds: shaking the phone opens the environment / app id switch. */
    private final Shaker shaker = new Shaker();

    protected abstract int getTitleId();

    /**
     * @return true when the screen needs a logged in user
     */
    protected abstract boolean isSecure();

    /**
     * @return false when the agreement of the logged in user does not include this service
     */
    protected abstract boolean isServiceAvailable(ServiceConfiguration serviceConfiguration);

    protected PagerType getPagerType() {
        return PagerType.None;
    }

    protected int getMainLayoutResourceId() {
        return R.layout.abstract_task_activity;
    }

    protected int getMainContentFrameResourceId() {
        return R.id.mainContentFrame;
    }

    /**
     * @return true to show the up arrow in the toolbar, which acts as back
     */
    protected boolean showActionbarUp() {
        return false;
    }

    /**
     * @return false when the layout's toolbar is not to be the action bar
     */
    protected boolean hasStandardToolBar() {
        return true;
    }

    /**
     * @return true to finish the activity when an error dialog is dismissed
     */
    protected boolean closeOnError() {
        return false;
    }

    /**
     * @return true to finish the activity when a status message dialog is dismissed
     */
    protected boolean finishActivityOnDialogDismiss() {
        return false;
    }

    protected boolean reloadWithNavigationDrawer() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: every findViewById below looks in this layout.
        setContentView(getMainLayoutResourceId());

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a toolbar is allowed; the up arrow is then only set when the toolbar
        // became the action bar.
        if (hasStandardToolBar() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(showActionbarUp());
        }
        // A title id of 0 keeps the title the activity already has.
        if (getTitleId() != 0) {
            setTitle(getTitleId());
        }

        final PagerType pagerType = getPagerType();
        final View viewPager = findViewById(R.id.viewPager);
        // The pager and indicator views are optional, so layouts without them still work.
        if (viewPager != null) {
            viewPager.setVisibility(pagerType == PagerType.Default || pagerType == PagerType.LineIndicator ? View.VISIBLE : View.GONE);
        }
        final View linePageIndicator = findViewById(R.id.linePageIndicator);
        if (linePageIndicator != null) {
            linePageIndicator.setVisibility(pagerType == PagerType.LineIndicator ? View.VISIBLE : View.GONE);
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation the fragment manager already holds the worker, so it is reused rather
        // than a second one being added.
        commonTaskWorker = (CommonTaskWorker) fragmentManager.findFragmentByTag(TAG_COMMON_TASK_WORKER);
        if (commonTaskWorker == null) {
            commonTaskWorker = new CommonTaskWorker();
            // The commit is asynchronous, so the worker is not attached when onCreate returns.
            fragmentManager.beginTransaction().add(commonTaskWorker, TAG_COMMON_TASK_WORKER).commit();
        }

        // The worker is added before this check, so it also exists on a screen that finishes at
        // once.
        if (isSecure() && !MobilebankApplication.isLoggedIn()) {
            // Login first; it opens this screen again when it succeeds.
            startActivity(getBankConfiguration().getDashBoardIntent(this, getIntent()));
            finish();
        } else if (MobilebankApplication.isLoggedIn()
                && !isServiceAvailable(getBankConfiguration().<ServiceConfiguration>getServiceConfiguration())) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is only registered in test mode, but onPause unregisters it in every mode.
        if (getBankConfiguration().isTestMode()) {
            shaker.setOnShakeListener(() -> startActivity(ShakeAndBakeActivity.getLauncherIntent(this)));
            final SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensorManager.registerListener(shaker, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(shaker);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The flag is set first, so no dialog can be shown after this point; the progress dialog
        // is dismissed while its window still exists.
        destroyed = true;
        cancelProgressDialog();
        super.onDestroy();
    }

    public boolean isTaskActivityDestroyed() {
        return destroyed;
    }

    @Override
    public AbstractTaskActivity getTaskActivity() {
        return this;
    }

    public MobilebankApplication getMobilbankApplication() {
        return MobilebankApplication.getMobilbankApplication();
    }

    public BankConfiguration getBankConfiguration() {
        return MobilebankConfiguration.getInstance();
    }

    /**
     * Called on every resume of a task fragment: while logged in the session is pinged, which the
     * service only does after the session has been idle longer than its timeout.
     */
    @Override
    public void ping() {
        if (MobilebankApplication.isLoggedIn()) {
            CoreService.silentPing();
        }
    }

    @Override
    public void workerReady() {
    }

    public ViewGroup getMainContentFrame() {
        return (ViewGroup) findViewById(getMainContentFrameResourceId());
    }

    public MobilebankViewPager getViewPager() {
        return (MobilebankViewPager) findViewById(R.id.viewPager);
    }

    public LinePageIndicator getLinePageIndicator() {
        return (LinePageIndicator) findViewById(R.id.linePageIndicator);
    }

    public void setSubtitle(CharSequence subtitle) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    public void setSubtitle(int subtitleId) {
        setSubtitle(getString(subtitleId));
    }

    /**
     * Starts the main screen of the app and leaves this one.
     */
    public void startMainActivity(Intent intent) {
        startActivity(intent);
        finish();
    }

    /**
     * Logs out; with getOverview the default screen (the overview) is brought back to the front,
     * closing the screens above it.
     */
    public void logoutWithGetOverview(boolean getOverview) {
        getMobilbankApplication().logout();
        if (getOverview) {
            final Intent intent = getBankConfiguration().getDefaultIntent(this);
            // If the default screen is already in the task, the screens above it close and that
            // instance gets the intent instead of a new one being created.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Logs out for screens that show a progress indicator while doing so (the simple menu).
     */
    public LogoutWorker getLogoutWorker() {
        return new LogoutWorker();
    }

    public class LogoutWorker {
        public void getOverview(boolean getOverview) {
            hideProgressIndicator();
            logoutWithGetOverview(getOverview);
        }
    }

    public void logoutAndRestart() {
        getMobilbankApplication().logoutAndRestart();
        finish();
    }

    /**
     * Switches the app to the given language and starts it over so every screen shows it.
     */
    public void onLanguageChangeRequested(Language language) {
        getMobilbankApplication().setLanguage(language);
        onRestartRequested();
    }

    /**
     * Starts the app over at its default screen, closing every open screen.
     */
    public void onRestartRequested() {
        final Intent intent = getBankConfiguration().getDefaultIntent(this);
        // The whole task is cleared, so the default screen is the only one left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // Overlay

    public void insertOverlay(final Overlay overlay) {
        // When overlays are disabled nothing is stored, so once-only overlays can still appear if
        // the setting is switched on.
        if (!getBankConfiguration().isDisplayOverlayEnabled()) {
            return;
        }
        // The key uses the entry name rather than the numeric id, so it stays the same when
        // resource ids are renumbered.
        final String key = PREFERENCE_OVERLAY_SHOWN + getResources().getResourceEntryName(overlay.getResourceId());
        if (overlay.onlyShowOnce() && PreferenceUtils.getMobilbankPreferences().getBoolean(key, false)) {
            return;
        }
        final ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        // The content view is passed only to get matching layout params; the overlay is attached
        // later by addView.
        final View overlayView = getLayoutInflater().inflate(overlay.getResourceId(), root, false);
        // Clickable so taps are consumed by the overlay and never reach the views beneath it.
        overlayView.setClickable(true);
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.removeView(overlayView);
                if (overlay.onlyShowOnce()) {
                    // The flag is written when the overlay is closed, not when it is shown, so an
                    // overlay left open shows again next time.
                    PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                        @Override
                        public void edit(SharedPreferences.Editor editor) {
                            editor.putBoolean(key, true);
                        }
                    });
                }
                overlay.overlayClosed();
            }
        });
        // Added as the last child of the content view, so it is drawn above the screen.
        root.addView(overlayView);
    }

    // Progress

    public void showProgressDialog(CharSequence text) {
        // A dialog cannot be shown in the window of a finishing or destroyed activity.
        if (isFinishing() || destroyed) {
            return;
        }
        // A single dialog is reused, so repeated calls only change the message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            // Back cannot close it; only cancelProgressDialog does.
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(text);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void showProgressDialog(int stringId) {
        showProgressDialog(getString(stringId));
    }

    public void cancelProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showProgressBar() {
        final View progressBar = findViewById(R.id.progressBarCircle);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        final View progressBar = findViewById(R.id.progressBarCircle);
        if (progressBar != null) {
            // INVISIBLE rather than GONE keeps its space, so the layout does not jump when loading
            // stops.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the progress circle and, with talkback on, tells the user that loading started.
     */
    public void showProgressIndicator() {
        final View progressBar = findViewById(R.id.progressBarCircle);
        // Only a change from hidden to visible is announced, so repeated calls do not repeat the
        // toast; a layout without the circle gets no toast.
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            showProgressBar();
            // Touch exploration is on when a screen reader is running.
            if (((AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled()) {
                DefaultToast.showShortToast(R.string.app_loading_label);
            }
        }
    }

    public void hideProgressIndicator() {
        hideProgressBar();
    }

    // Menu

    /**
     * The menu resource this activity shows, 0 for none.
     */
    public int getMenuLayout() {
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getMenuLayout() != 0) {
            getMenuInflater().inflate(getMenuLayout(), menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Kept so that enableMenuItems and showMenuProgressIndicator can reach the items later;
        // before the first prepare they only record state.
        this.menu = menu;
        // The menu may be built again (invalidateOptionsMenu) while disabled or in progress.
        if (!menuItemsEnabled) {
            enableMenuItems(false);
        }
        if (menuProgressItemId != 0) {
            showMenuProgressIndicator(menuProgressItemId);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the toolbar's up arrow, shown when showActionbarUp is true.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void enableMenuItems(boolean enabled) {
        menuItemsEnabled = enabled;
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setEnabled(enabled);
            }
        }
    }

    /**
     * Replaces the given menu item by a progress circle until hideMenuProgressIndicator.
     */
    public void showMenuProgressIndicator(int menuItemId) {
        // Only one item shows progress at a time; the previous item gets its normal view back
        // first.
        hideMenuProgressIndicator();
        menuProgressItemId = menuItemId;
        if (menu != null) {
            // The id is kept even when the item is not in this menu, so onPrepareOptionsMenu
            // applies it to a rebuilt menu.
            menuProgressItem = menu.findItem(menuItemId);
            if (menuProgressItem != null) {
                menuProgressItem.setActionView(R.layout.menu_progress_indicator);
            }
        }
    }

    public void hideMenuProgressIndicator() {
        if (menuProgressItem != null) {
            // A null action view brings back the item's normal look.
            menuProgressItem.setActionView(null);
            menuProgressItem = null;
        }
        menuProgressItemId = 0;
    }

    // Dialogs

    public void showAlertDialog(String title, String message) {
        showAlertDialog(title, message, DEFAULT_REQUEST_CODE);
    }

    public void showAlertDialog(int titleId, int messageId) {
        showAlertDialog(getString(titleId), getString(messageId), DEFAULT_REQUEST_CODE);
    }

    public void showAlertDialog(int titleId, int messageId, int requestCode) {
        showAlertDialog(getString(titleId), getString(messageId), requestCode);
    }

    public void showAlertDialog(String title, String message, int requestCode) {
        commitDialog(GenericDialog.newAlertInstance(title, message, false, R.string.app_ok_action, requestCode), requestCode);
    }

    /**
     * @param modal true when the dialog can only be closed with its button
     */
    public void showAlertDialog(int titleId, int messageId, boolean modal, int positiveId) {
        commitDialog(GenericDialog.newAlertInstance(getString(titleId), getString(messageId), modal, positiveId, DEFAULT_REQUEST_CODE),
                DEFAULT_REQUEST_CODE);
    }

    public void showConfirmationDialog(int titleId, int messageId, int requestCode) {
        showConfirmationDialog(getString(titleId), getString(messageId), requestCode);
    }

    public void showConfirmationDialog(String title, String message, int requestCode) {
        showConfirmationDialog(title, message, false, R.string.app_ok_action, R.string.app_cancel_action, 0, requestCode);
    }

    public void showConfirmationDialog(int titleId, int messageId, boolean modal, int positiveId, int requestCode) {
        showConfirmationDialog(titleId, messageId, modal, positiveId, R.string.app_cancel_action, requestCode);
    }

    public void showConfirmationDialog(int titleId, int messageId, boolean modal, int positiveId, int negativeId, int requestCode) {
        showConfirmationDialog(getString(titleId), getString(messageId), modal, positiveId, negativeId, requestCode);
    }

    public void showConfirmationDialog(String title, String message, boolean modal, int positiveId, int negativeId, int requestCode) {
        showConfirmationDialog(title, message, modal, positiveId, negativeId, 0, requestCode);
    }

    /**
     * @param neutralId label of a third button that only closes the dialog, 0 for none
     */
    public void showConfirmationDialog(String title, String message, boolean modal, int positiveId, int negativeId, int neutralId,
                                       int requestCode) {
        commitDialog(GenericDialog.newConfirmationInstance(title, message, modal, positiveId, negativeId, neutralId, requestCode), requestCode);
    }

    /**
     * Shows an error; when it is dismissed errorDismissed is called, a deleted session logs out and
     * restarts the app, and closeOnError finishes the activity. Committed allowing state loss, as
     * errors arrive whenever a request ends.
     */
    public void commitErrorDialog(String title, String message, boolean deleteSession, int errorCode, int requestCode) {
        commitDialog(GenericDialog.newErrorInstance(title, message, deleteSession, errorCode, requestCode), requestCode);
    }

    public void showCustomDialog(GenericDialog dialog) {
        // A custom dialog without arguments, or without the key, uses request code 0.
        commitDialog(dialog, dialog.getArguments() != null ? dialog.getArguments().getInt(GenericDialog.DATA_REQUEST_CODE) : DEFAULT_REQUEST_CODE);
    }

    private void commitDialog(GenericDialog dialog, int requestCode) {
        if (isFinishing() || destroyed) {
            return;
        }
        // Each call adds a new dialog, even when one with the same tag is showing. A dialog
        // committed after the state was saved is lost if the activity is recreated.
        getSupportFragmentManager().beginTransaction().add(dialog, TAG_DIALOG + requestCode).commitAllowingStateLoss();
    }

    void errorDialogDismissed(int requestCode, int errorCode, boolean deleteSession) {
        // Subclasses are told before the logout or the finish happens.
        errorDismissed(requestCode, errorCode);
        // A deleted session takes precedence over closeOnError; logoutAndRestart finishes the
        // activity anyway.
        if (deleteSession) {
            logoutAndRestart();
        } else if (closeOnError()) {
            finish();
        }
    }

    /**
     * The dialog callbacks do nothing by default; subclasses override the ones they use.
     */
    @Override
    public void questionOk(int requestCode) {
    }

    @Override
    public void questionCancelled(int requestCode) {
    }

    @Override
    public void alertOk(int requestCode) {
    }

    public void errorDismissed(int requestCode, int errorCode) {
    }
}
