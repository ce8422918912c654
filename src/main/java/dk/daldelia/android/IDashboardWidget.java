/*
 * Declares both sides of a contract between a dashboard widget and the container that hosts it.
 * The container drives the widget's life through the widget methods: attach, view creation, state
 * saving, resume, pause, visibility, refresh and destroy. The widget in turn calls the container
 * to start activities, request permissions, show dialogs, report layout changes and manage the
 * account transaction list widget. Container calls that take a String id name the calling widget,
 * matching its getId.
 */
package dk.daldelia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.ui.dragdrop.DropzoneDropListener;
import dk.daldelia.android.ui.dragdrop.DropzoneRecyclerAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A widget of the dashboard, driven through the lifecycle of the container that shows it.
 */
public interface IDashboardWidget {

    /**
     * The dashboard part that holds widgets. Requests of a widget carry its id, so results,
     * permissions and dialog answers find their way back to it.
     */
    interface WidgetContainer extends ActivityProvider {

        /**
         * Handed to onFullScreenLayout, it offers the container a single method to call when the
         * full-screen layout is complete.
         */
        interface OnFullScreenLayoutListener {
            void onFullScreenLayoutCompleted();
        }

        Fragment getParent();

        Context getContext();

        void onExpand(String id, boolean expanded);

        void onLoginRequested(String id);

        boolean isWidgetInDefaultDomain();

        void startActivity(String id, Intent intent);

        void startActivityForResult(String id, int requestCode, Intent intent);

        void requestPermissions(String id, String[] permissions, int requestCode);

        /**
         * The alert overloads without an id or request code carry nothing that could lead an
         * answer back to a widget, unlike the overload that takes both.
         */
        void showAlertDialog(int title, int message);

        void showAlertDialog(String title, String message);

        void showAlertDialog(String id, String title, String message, int requestCode);

        void showConfirmationDialog(String id, int title, int message, int requestCode);

        void showConfirmationDialog(String id, String title, String message, int requestCode);

        void showCustomDialog(String id, GenericDialog dialog, int requestCode);

        void counterBatchChanged(String id, int count);

        int getContainerHeight();

        void onFullScreenLayout(String id, OnFullScreenLayoutListener onFullScreenLayoutListener);

        void onWidgetLayout(String id);

        void openSelector(DropzoneRecyclerAdapter adapter, DropzoneDropListener dropzoneDropListener, int title);

        View getTabTitleView();

        void scrollToView(View view);

        void scrollToView(View view, IResponseListener listener);

        void closeSelector();

        /**
         * Adding passes a whole argument map, while an update replaces one Serializable value
         * under a key; both address the list widget through widgetId.
         */
        void addAccountTransactionListWidget(HashMap<String, Object> arguments, String widgetId);

        void updateAccountTransactionListWidgetArgument(String key, Serializable value, String widgetId);

        void removeWidget(String id, boolean permanent);
    }

    String getId();

    void onAttached(WidgetContainer widgetContainer);

    View onCreateWidgetView(ViewGroup parent, Bundle savedInstanceState);

    void onFragmentCreated(Bundle savedInstanceState);

    View getRootView();

    /**
     * Two availability checks: one against a ServiceConfiguration, and one against the operational
     * status configuration model of the session.
     */
    boolean isServiceAvailable(ServiceConfiguration serviceConfiguration);

    boolean isWidgetAvailable(WidgetServiceConfigurationModel operationalStatusConfiguration);

    ArrayList<WidgetAction> getWidgetActions(Context context);

    boolean isOverviewChangedListener();

    void collapse();

    void expand();

    void onSaveInstanceState(Bundle outState);

    void onRefresh();

    void onResume();

    void onPause();

    void onVisible();

    void onDestroy();

    /**
     * This and the three callbacks below it receive the requestCode that the widget gave to the
     * matching container call: startActivityForResult, requestPermissions or one of the dialogs.
     */
    void onActivityResult(int requestCode, int resultCode, Intent returnIntent);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void questionOk(int requestCode);

    void alertOk(int requestCode);
}
