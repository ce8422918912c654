/*
 * Hosts the recategorization list fragment for one transaction and hands the chosen subcategory
 * back to the caller as the activity result. getLauncherIntent packs the transaction's entity key,
 * text, category and subcategory into extras, which onCreate reads back to create the fragment.
 * The fragment reports through the Callback methods. Each selection toggles the Save menu item, a
 * Save click asks the fragment to perform the update, and the update callback returns the selected
 * view model with RESULT_OK and finishes.
 */
package dk.daldelia.android.accounttransaction.spendingoverview.recategorization;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

import java.util.HashMap;

public class SpendingOverviewRecategorizationListActivity extends AbstractTaskActivity implements SpendingOverviewRecategorizationListFragment.Callback {
    public static final int REQUEST_CODE_RECATEGORIZATION = 445;
    /**
     * Extra keys are prefixed with a class name so they do not collide with other extras in the
     * same Intent or Bundle.
     */
    private static final String DATA_TRANSACTION_CATEGORY_NAME = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_TRANSACTION_CATEGORY_NAME";
    private static final String DATA_TRANSACTION_SUBCATEGORY_NAME = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_TRANSACTION_SUBCATEGORY_NAME";
    private static final String DATA_TRANSACTION_ENTITYKEY = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_TRANSACTION_ENTITYKEY";
    private static final String DATA_TRANSACTION_TEXT = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_TRANSACTION_TEXT";
    /**
     * The result key is prefixed with the fragment's class name, unlike the launch keys.
     */
    private static final String DATA_RECATEGORIZATION = SpendingOverviewRecategorizationListFragment.class.getName() + "DATA_RECATEGORIZATION";

    private MenuItem menuItemSave;
    /**
     * Remembers the wanted visibility, so a selection reported before the menu exists is applied
     * when onCreateOptionsMenu runs.
     */
    private boolean menuItemSaveVisible;
    private static final String TAG_RECATEGORIZATION_FRAGMENT = SpendingOverviewRecategorizationListFragment.class.getName()
            + "TAG_RECATEGORIZATION_FRAGMENT";

    /**
     * The raw HashMap is stored as a Serializable extra, and getDataTransactionEntitykey reads it
     * back with the same key.
     */
    public static Intent getLauncherIntent(Context context, HashMap entityKey, String transactionText, String transactionCategory, String transactionSubCategory) {
        Intent launcherIntent = new Intent(context, SpendingOverviewRecategorizationListActivity.class);
        launcherIntent.putExtra(DATA_TRANSACTION_ENTITYKEY, entityKey);
        launcherIntent.putExtra(DATA_TRANSACTION_TEXT, transactionText);
        launcherIntent.putExtra(DATA_TRANSACTION_CATEGORY_NAME, transactionCategory);
        launcherIntent.putExtra(DATA_TRANSACTION_SUBCATEGORY_NAME, transactionSubCategory);

        return launcherIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds the fragment only on a fresh start. After recreation the fragment manager restores
        // it under its tag, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(getMainContentFrameResourceId(),
                            SpendingOverviewRecategorizationListFragment.newInstance(getDataTransactionEntitykey(),
                                    getTransactionText(), getTransactionCategory(), getTransactionSubCategory()), TAG_RECATEGORIZATION_FRAGMENT)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.spending_overview_changecategory_menu, menu);
        menuItemSave = menu.findItem(R.id.action_save_recategorization);
        // Applies the flag, which onSubCategorySelected may have set before the menu was inflated.
        menuItemSave.setVisible(menuItemSaveVisible);
        menuItemSave.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                // Save only triggers the update; the result comes back later through
                // onSubCategoryUpdated. Returning false leaves the click unconsumed, so normal
                // menu item handling still runs.
                getFragment().updateTransactionSubCategory();
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The fragment is looked up by tag rather than kept in a field, so this also finds the
     * fragment restored after recreation.
     */
    private SpendingOverviewRecategorizationListFragment getFragment() {
        return (SpendingOverviewRecategorizationListFragment) getSupportFragmentManager().findFragmentByTag(TAG_RECATEGORIZATION_FRAGMENT);
    }

    @Override
    protected int getTitleId() {
        return R.string.spendingoverview_header_label;
    }

    /**
     * This method shows the top menu save button if the selected subcategory differs from the original one,
     * and hides it otherwise.
     * The fragment indicates which subcategory was selected.
     *
     * @param selectedSubCategoryId - The category id of the new selected category (by the user)
     * @param originalSubCategoryId - The original category id
     */
    @Override
    public void onSubCategorySelected(int selectedSubCategoryId, int originalSubCategoryId) {
        // For example, choosing id 12 when the original was 12 hides Save, while choosing 15 shows
        // it.
        menuItemSaveVisible = selectedSubCategoryId != originalSubCategoryId;
        // The menu may not exist yet; the stored flag covers that case.
        if (menuItemSave != null) {
            menuItemSave.setVisible(menuItemSaveVisible);
        }
    }

    @Override
    public void onSubCategoryUpdated(SpendingOverviewRecategorizationItemViewModel selectedSubCategory) {
        Intent returnIntent = new Intent();
        // The view model is Serializable, so it travels in the result Intent under
        // DATA_RECATEGORIZATION.
        returnIntent.putExtra(DATA_RECATEGORIZATION, selectedSubCategory);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void enableAllMenuItems(boolean enabled) {
        enableMenuItems(enabled);
    }

    /**
     * All four getters assume the activity was started with getLauncherIntent. Without extras,
     * getExtras returns null and these calls throw a NullPointerException.
     */
    private HashMap getDataTransactionEntitykey() {
        Bundle bundle = getIntent().getExtras();
        HashMap entityKey = (HashMap) bundle.getSerializable(DATA_TRANSACTION_ENTITYKEY);
        return entityKey;
    }

    private String getTransactionText() {
        return getIntent().getExtras().getString(DATA_TRANSACTION_TEXT);
    }

    private String getTransactionCategory() {
        return getIntent().getExtras().getString(DATA_TRANSACTION_CATEGORY_NAME);
    }

    private String getTransactionSubCategory() {
        return getIntent().getExtras().getString(DATA_TRANSACTION_SUBCATEGORY_NAME);
    }

    /**
     * Base-class hooks: this screen answers true to each of them and reports the service as
     * available for any configuration.
     */
    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
