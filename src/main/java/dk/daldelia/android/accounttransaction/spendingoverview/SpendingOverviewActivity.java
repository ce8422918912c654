/*
 * Shows spending for one interval as a swipeable pie chart above a category list, with one picker
 * for the interval and one for the accounts included. Downloads run through a view-less worker
 * fragment found by tag. When it reports ready, the activity loads the default interval or the
 * interval it already holds data for. A successful load feeds the chart and list, updates the
 * interval label, then requests the available accounts, and only that reply removes the progress
 * indicator. The indexes, labels, data and accounts come from the launch intent, are overridden by
 * saved instance state, and are saved again on rotation. Category-change notifications from the
 * service are registered in onCreate and unregistered in onDestroy.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.IntervalPickerDialogFragment;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.Category;
import dk.daldelia.android.accounttransaction.model.IntervalPickerAction;
import dk.daldelia.android.accounttransaction.model.SpendingOverview;
import dk.daldelia.android.accounttransaction.model.SubCategory;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.accounttransaction.spendingoverview.availableaccounts.AvailableAccountListDialogFragment;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.login.ServiceConfiguration;

import java.util.ArrayList;

public class SpendingOverviewActivity extends AbstractTaskActivity
        implements SpendingOverviewWorker.Callback, SpendingOverviewListFragment.Callback, SpendingOverviewChartFragment.Callback, IntervalPickerDialogFragment.IntervalPickerDialogListener, SpendingOverviewService.Callback, AvailableAccountListDialogFragment.Callback
{
    /**
     * Extra key for the perspective index read at launch and returned from onBackPressed; also
     * reused as the saved-state key.
     */
    public static final String DATA_PERSPECTIVE_INDEX = SpendingOverviewActivity.class.getName() + "DATA_PERSPECTIVE_INDEX";
    public static final int REQUEST_CODE_SPENDINGOVERVIEW = 777;

    /**
     * Tags start with the class name so fragments and dialogs can be found again with
     * findFragmentByTag after recreation.
     */
    private static final String TAG_SPENDING_WORKER = SpendingOverviewActivity.class.getName() + "TAG_SPENDING_WORKER";
    private static final String TAG_SPENDING_FRAGMENT = SpendingOverviewActivity.class.getName() + "TAG_SPENDING_FRAGMENT";
    private static final String TAG_SPENDINGLIST_FRAGMENT = SpendingOverviewActivity.class.getName() + "TAG_SPENDINGLIST_FRAGMENT";
    private static final String TAG_INTERVALPICKER_DIALOG = SpendingOverviewActivity.class.getName() + "TAG_INTERVALPICKER_DIALOG";
    private static final String TAG_AVAILABILE_ACCOUNTS_DIALOG = SpendingOverviewActivity.class.getName() + "TAG_AVAILABILE_ACCOUNTS_DIALOG";
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String DATA_SPENDING_INTERVAL = SpendingOverviewActivity.class.getName() + "DATA_SPENDING_INTERVAL";
    private static final String DATA_INTERVAL_LABELS = SpendingOverviewActivity.class.getName() + "DATA_INTERVAL_LABELS";
    private static final String DATA_SPENDING_OVERVIEW = SpendingOverviewActivity.class.getName() + "DATA_SPENDING_OVERVIEW";
    private static final String DATA_AVAILABLE_ACCOUNTS = SpendingOverviewActivity.class.getName() + "DATA_AVAILABLE_ACCOUNTS";

    private SpendingOverviewChartFragment mSpendingOverviewChartFragment;
    private SpendingOverviewListFragment mSpendingOverviewListFragment;
    private SpendingOverview mSpendingOverviewData;
    private Account[] mAvailableAccountsData;
    private String[] mIntervalPickerActionLabelList;
    /**
     * An interval index of -1 means no interval is known yet, and loads then fall back to the
     * server's default interval. The perspective index selects an entry of getPerspectives() and
     * matches the chart page.
     */
    private int mCurrentIntervalIndex = -1, mCurrentPerspectiveIndex;
    private View mPickerContainer;

    /**
     * Starts with no data, so onWorkerReady downloads the default interval and the perspective
     * index falls back to 1.
     */
    public static Intent getLauncherIntent(Context context)
    {
        return new Intent(context, SpendingOverviewActivity.class);
    }

    /**
     * Starts with data already loaded; the interval index starts at that data's default interval
     * and onWorkerReady reloads that interval.
     */
    public static Intent getLauncherIntent(Context context, int selectedIndex, SpendingOverview spendingOverviewData)
    {
        final Intent intent = new Intent(context, SpendingOverviewActivity.class);
        intent.putExtra(DATA_PERSPECTIVE_INDEX, selectedIndex);
        intent.putExtra(DATA_SPENDING_OVERVIEW, spendingOverviewData);
        return intent;
    }

    @SuppressWarnings("ConstantConditions")
    @Override protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SpendingOverviewService.registerCategoryChanged(this);

        final FragmentManager fragmentManager = getSupportFragmentManager();


        // With no extra the second perspective, index 1, is shown.
        mCurrentPerspectiveIndex = getIntent().getIntExtra(DATA_PERSPECTIVE_INDEX, 1);
        mSpendingOverviewData = (SpendingOverview) getIntent().getSerializableExtra(DATA_SPENDING_OVERVIEW);

        if (mSpendingOverviewData != null)
            mCurrentIntervalIndex = mSpendingOverviewData.getIndexOfDefaultInterval();

        // Saved state wins over the intent, so an interval or perspective picked after launch
        // survives rotation.
        if (savedInstanceState != null)
        {
            mCurrentIntervalIndex = savedInstanceState.getInt(DATA_SPENDING_INTERVAL);
            mIntervalPickerActionLabelList = savedInstanceState.getStringArray(DATA_INTERVAL_LABELS);
            mCurrentPerspectiveIndex = savedInstanceState.getInt(DATA_PERSPECTIVE_INDEX);
            mSpendingOverviewData = (SpendingOverview) savedInstanceState.getSerializable(DATA_SPENDING_OVERVIEW);
            mAvailableAccountsData = (Account[]) savedInstanceState.getSerializable(DATA_AVAILABLE_ACCOUNTS);
        }

        mSpendingOverviewChartFragment = (SpendingOverviewChartFragment) fragmentManager.findFragmentByTag(TAG_SPENDING_FRAGMENT);
        mSpendingOverviewListFragment = (SpendingOverviewListFragment) fragmentManager.findFragmentByTag(TAG_SPENDINGLIST_FRAGMENT);

        // Both fragments are created only on first start; after recreation the fragment manager
        // restores them under their tags, and adding them again would put duplicates in the
        // placeholders.
        if (mSpendingOverviewChartFragment == null && mSpendingOverviewListFragment == null)
        {
            mSpendingOverviewChartFragment = SpendingOverviewChartFragment.newInstance();
            mSpendingOverviewListFragment = SpendingOverviewListFragment.newInstance();

            fragmentManager
                    .beginTransaction()
                    .add(R.id.spending_chart_placeholder, mSpendingOverviewChartFragment, TAG_SPENDING_FRAGMENT)
                    .commit();

            fragmentManager
                    .beginTransaction()
                    .add(R.id.spending_overview_list_placeholder, mSpendingOverviewListFragment, TAG_SPENDINGLIST_FRAGMENT)
                    .commit();
        }

        // The worker fragment is added only once and is found by tag in getWorker; it reports back
        // through onWorkerReady and the other worker callbacks.
        if (getWorker() == null)
            getSupportFragmentManager().beginTransaction().add(SpendingOverviewWorker.newInstance(), TAG_SPENDING_WORKER).commit();

        setupViews();
    }

    @Override protected int getTitleId()
    {
        return R.string.spendingoverview_header_label;
    }

    @Override protected int getMainLayoutResourceId()
    {
        return R.layout.spending_overview_activity;
    }

    @Override protected boolean isSecure()
    {
        return true;
    }

    @Override protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration)
    {
        return true;
    }

    @Override protected void onResume()
    {
        super.onResume();

        // If a download is still pending on return, the content is hidden again so the screen
        // matches the running request.
        if (getWorker().isRunning())
            prepareForProgressIndicator();
    }

    @Override protected boolean showActionbarUp()
    {
        return true;
    }

    @Override protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(DATA_PERSPECTIVE_INDEX, mCurrentPerspectiveIndex);
        outState.putInt(DATA_SPENDING_INTERVAL, mCurrentIntervalIndex);
        outState.putStringArray(DATA_INTERVAL_LABELS, mIntervalPickerActionLabelList);
        outState.putSerializable(DATA_SPENDING_OVERVIEW, mSpendingOverviewData);
        outState.putSerializable(DATA_AVAILABLE_ACCOUNTS, mAvailableAccountsData);
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
        SpendingOverviewService.unregisterCategoryChanged(this);
    }

    @Override public void onBackPressed()
    {
        final Intent intent = new Intent();
        intent.putExtra(DATA_PERSPECTIVE_INDEX, mCurrentPerspectiveIndex);
        setResult(RESULT_CANCELED, intent);

        super.onBackPressed();
    }

    /**
     * The left half of the picker bar opens the interval dialog and the right half opens the
     * account dialog.
     */
    private void setupViews()
    {
        mPickerContainer = findViewById(R.id.spending_picker_container);

        ((LinearLayout) findViewById(R.id.spending_picker_container_left)).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(final View v)
            {
                showIntervalPickerDialog();
            }
        });

        ((LinearLayout) findViewById(R.id.spending_picker_container_right)).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(final View v)
            {
                showAvailableAccountsDialog();
            }
        });
    }

    private SpendingOverviewWorker getWorker()
    {
        return (SpendingOverviewWorker) getSupportFragmentManager().findFragmentByTag(TAG_SPENDING_WORKER);
    }

    /**
     * Without data the default interval is fetched. With data, the current index is mapped to that
     * data's interval key and reloaded.
     */
    @Override public void onWorkerReady()
    {
        if (mSpendingOverviewData == null)
            downloadSpendingOverviewDefault();
        else
            downloadSpendingOverviewSpecificInterval(mCurrentIntervalIndex);
    }

    @Override public void onReset()
    {
    }

    private void downloadSpendingOverviewDefault()
    {
        prepareForProgressIndicator();
        getWorker().getSpendingOverviewDefaultInterval();
    }

    /**
     * The entity key comes from the current data's interval picker actions, so
     * mSpendingOverviewData must be non-null and the index must be within that array.
     */
    private void downloadSpendingOverviewSpecificInterval(final int selectedIndex)
    {
        prepareForProgressIndicator();
        final EntityKey key = findIntervalEntityKeyForSelectedIntervalIndex(selectedIndex);
        getWorker().getSpendingOverviewSpecificInterval(mCurrentIntervalIndex, key);
    }

    /**
     * Used for retry, category changes and account changes. An index of -1 means no interval has
     * been resolved yet, so the default is fetched again.
     */
    private void refreshSpendingOverview()
    {
        if (mCurrentIntervalIndex == -1)
            getWorker().getSpendingOverviewDefaultInterval();
        else
            downloadSpendingOverviewSpecificInterval(mCurrentIntervalIndex);
    }

    /**
     * The data is stored first because the category lookup reads it. The -1 index is resolved to
     * the data's default before updateIntervalPickerLabel uses it to index the label array.
     */
    @Override public void onSpendingOverviewSuccess(final SpendingOverview spendingOverview)
    {
        mSpendingOverviewData = spendingOverview;
        mSpendingOverviewChartFragment.setChartData(mSpendingOverviewData, mCurrentPerspectiveIndex);
        mSpendingOverviewListFragment.setCategories(findCategoriesFromSelectedPerspectiveIndex());

        if (mCurrentIntervalIndex == -1)
            mCurrentIntervalIndex = spendingOverview.getIndexOfDefaultInterval();

        updateIntervalPickerLabel();

        // The progress indicator stays up until the accounts reply arrives in
        // onAvailableAccountsSuccess.
        refreshAvailableAccounts();
    }

    private void refreshAvailableAccounts()
    {
        getWorker().getAvailableAccounts();
    }

    /**
     * The chart shows a retry state, and chartRetryClicked then calls refreshSpendingOverview.
     */
    @Override public void onSpendingOverviewFailed()
    {
        hideProgressIndicator();
        mSpendingOverviewChartFragment.setupRetry();
    }

    /**
     * Shows the list and pickers, clears the progress indicator and sets the account picker text
     * from the new accounts.
     */
    @Override public void onAvailableAccountsSuccess(final Account[] availableAccounts)
    {
        mSpendingOverviewListFragment.showListFragment(View.VISIBLE);
        mPickerContainer.setVisibility(View.VISIBLE);
        findViewById(R.id.spending_picker_seperator).setVisibility(View.VISIBLE);
        removeProgressIndicator();

        mAvailableAccountsData = availableAccounts;
        ((TextView) findViewById(R.id.spending_account_picker_label)).setText(getAvailableAccountsHeader());

        // With no available accounts the interval picker is disabled and the account dialog opens
        // at once; cancelling that dialog finishes the activity.
        if (SpendingOverviewHelper.getAvailableAccounts(mAvailableAccountsData).size() == 0)
        {
            findViewById(R.id.spending_picker_container_left).setEnabled(false);
            showAvailableAccountsDialog();
        }
    }

    @Override public void chartClicked()
    {
    }

    /**
     * A list index is passed straight to the chart as a slice index of the same perspective.
     */
    @Override public void onCategorySelected(final int index)
    {
        mSpendingOverviewChartFragment.setSelectedPieSliceIndex(index);
    }

    /**
     * Opens the transaction list for the tapped subcategory, using the key of the interval
     * currently shown.
     */
    @Override public void onSubCategorySelected(final SubCategory[] subCategories, final int selectedPosition)
    {
        startActivity(SpendingOverviewMovementActivity.getLauncherIntent(this, subCategories,
                findIntervalEntityKeyForSelectedIntervalIndex(mCurrentIntervalIndex),
                selectedPosition));
    }

    @Override public void chartRetryClicked()
    {
        prepareForProgressIndicator();
        refreshSpendingOverview();
    }

    /**
     * Swiping the chart changes the perspective. The same position is ignored so the list is not
     * rebuilt needlessly.
     */
    @Override public void chartSwiped(final int position)
    {
        if (mCurrentPerspectiveIndex == position)
            return;

        mCurrentPerspectiveIndex = position;
        if (mSpendingOverviewListFragment != null)
            mSpendingOverviewListFragment.setCategories(findCategoriesFromSelectedPerspectiveIndex());
    }

    /**
     * Picking the interval already shown does nothing. The index is stored before the download
     * because the worker call passes mCurrentIntervalIndex.
     */
    @Override public void intervalSelected(final int selectedIndex)
    {
        if (mCurrentIntervalIndex != selectedIndex)
        {
            prepareForProgressIndicator();
            mCurrentIntervalIndex = selectedIndex;
            downloadSpendingOverviewSpecificInterval(selectedIndex);
        }
    }

    @Override public void intervalPickerCancelled()
    {
        // nothing to do
    }

    /**
     * runOnUiThread puts the refresh and its view updates on the UI thread whichever thread the
     * service calls from.
     */
    @Override public void onCategoryChanged()
    {
        runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                refreshSpendingOverview();
            }
        });
    }

    /**
     * Confirms the saved account choice, then reloads so the figures reflect the new set of
     * accounts.
     */
    @Override public void onAvailableAccountsChanged()
    {
        DefaultToast.showLongToast(getString(R.string.spendingoverview_availableAccounts_updateSaved_label_android));
        refreshSpendingOverview();
    }

    /**
     * Dismissing the account dialog leaves this screen.
     */
    @Override public void onAvailableAccountsDialogCancel()
    {
        finish();
    }

    /**
     * Needs loaded data and a perspective index within getPerspectives().
     */
    private Category[] findCategoriesFromSelectedPerspectiveIndex()
    {
        return mSpendingOverviewData.getPerspectives()[mCurrentPerspectiveIndex].getCategories();
    }

    private EntityKey findIntervalEntityKeyForSelectedIntervalIndex(final int selectedIndex)
    {
        return mSpendingOverviewData.getIntervalPickerActions()[selectedIndex].getEntityKey();
    }

    /**
     * SpendingOverviewHelper decides which accounts count as available. With 3 accounts returned:
     * 2 available gives the "more accounts" label, 3 gives "all accounts", 1 gives that account's
     * own name, and 0 keeps the "no accounts" label.
     */
    private String getAvailableAccountsHeader()
    {
        final ArrayList<Account> availableAccounts = SpendingOverviewHelper.getAvailableAccounts(mAvailableAccountsData);
        String header = getString(R.string.spendingoverview_availableAccounts_noAccounts_label);

        if (availableAccounts.size() == 1)
            header = availableAccounts.get(0).getOwnName();
        else if (availableAccounts.size() > 1)
            header = availableAccounts.size() != mAvailableAccountsData.length
                    ? getString(R.string.spendingoverview_availableAccounts_moreAccounts_label)
                    : getString(R.string.spendingoverview_availableAccounts_allAccounts_label);

        return header;
    }

    /**
     * Labels are built once from the interval picker actions and cached in a field that is also
     * kept in saved state.
     */
    private String[] getIntervalPickerDialogLabels()
    {
        if (mIntervalPickerActionLabelList != null)
            return mIntervalPickerActionLabelList;

        final IntervalPickerAction[] actions = mSpendingOverviewData.getIntervalPickerActions();
        final int actionsSize = actions.length;
        final String[] labels = new String[actionsSize];

        for (int i = 0; i < actionsSize; i++)
            labels[i] = actions[i].getLabel();

        mIntervalPickerActionLabelList = labels;
        return mIntervalPickerActionLabelList;
    }

    /**
     * Re-enables the interval picker, which onAvailableAccountsSuccess disables when no account is
     * available. The interval index must be a valid label index here.
     */
    private void updateIntervalPickerLabel()
    {
        final String[] labels = getIntervalPickerDialogLabels();
        findViewById(R.id.spending_picker_container_left).setEnabled(true);
        ((TextView) findViewById(R.id.spending_interval_picker_label)).setText(labels[mCurrentIntervalIndex]);
    }

    /**
     * The current index is passed so the dialog opens on the interval already shown; the activity
     * implements the dialog's listener, intervalSelected and intervalPickerCancelled.
     */
    public void showIntervalPickerDialog()
    {
        IntervalPickerDialogFragment.newInstance(getIntervalPickerDialogLabels(), mCurrentIntervalIndex)
                .show(getSupportFragmentManager(), TAG_INTERVALPICKER_DIALOG);
    }

    /**
     * Passes the full account array as last received, which is null if no accounts reply has
     * arrived yet.
     */
    public void showAvailableAccountsDialog()
    {
        AvailableAccountListDialogFragment.newInstance(mAvailableAccountsData)
                .show(getSupportFragmentManager(), TAG_AVAILABILE_ACCOUNTS_DIALOG);
    }

    /**
     * Hides chart content, list and pickers while loading. The interval layout and recycler view
     * are disabled only if this layout contains them, hence the null checks.
     */
    private void prepareForProgressIndicator()
    {
        mSpendingOverviewChartFragment.showChartPlaceholderText();
        mSpendingOverviewListFragment.showListFragment(View.GONE);
        mPickerContainer.setVisibility(View.GONE);
        findViewById(R.id.spending_picker_seperator).setVisibility(View.GONE);

        showProgressIndicator();
        View view = findViewById(R.id.spending_overview_interval_layout);
        if (view != null) view.setEnabled(false);
        view = findViewById(R.id.spending_overview_recyclerview);
        if (view != null) view.setEnabled(false);
    }

    /**
     * Reverses prepareForProgressIndicator step by step.
     */
    private void removeProgressIndicator()
    {
        mSpendingOverviewChartFragment.hideChartPlaceholderText();
        mSpendingOverviewListFragment.showListFragment(View.VISIBLE);
        mPickerContainer.setVisibility(View.VISIBLE);
        findViewById(R.id.spending_picker_seperator).setVisibility(View.VISIBLE);
        hideProgressIndicator();
        View view = findViewById(R.id.spending_overview_interval_layout);
        if (view != null) view.setEnabled(true);
        view = findViewById(R.id.spending_overview_recyclerview);
        if (view != null) view.setEnabled(true);
    }
}
