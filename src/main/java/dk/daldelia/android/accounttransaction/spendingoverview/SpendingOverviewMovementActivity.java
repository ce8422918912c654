/*
 * Shows the movements of a set of subcategories in a view pager, one page per subcategory. Each
 * page is a SpendingOverviewMovementListFragment built from its subcategory and a shared interval
 * key. The subcategory array, interval key and starting page come in as intent extras from
 * getLauncherIntent, and after recreation saved state replaces all three. The activity registers
 * with SpendingOverviewService for category changes in onCreate and unregisters in onDestroy. On a
 * change it clears the transactions of the visible page. Selecting a transaction stores the array
 * as a session attribute before the details screen opens.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.SessionKey;
import dk.daldelia.android.accounttransaction.AccountMovementActivity;
import dk.daldelia.android.accounttransaction.MovementDetailsActivity;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.SubCategory;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

import java.util.HashMap;

/**
 * <p>
 * Shows the movements of subcategories in a view pager with one page per subcategory.
 */
public class SpendingOverviewMovementActivity extends AbstractTaskActivity implements SpendingOverviewMovementListFragment.Callback,
		SpendingOverviewService.Callback {

	/**
	 * All keys are built from AccountMovementActivity's simple name, so they must always be read
	 * and written through these constants.
	 */
	private static final String EXTRAS_SUBCATEGORY_LIST = AccountMovementActivity.class.getSimpleName() + ".EXTRAS_TRANSACTION_LIST";
	private static final String EXTRAS_INTERVAL_ENTITYKEY = AccountMovementActivity.class.getSimpleName() + ".EXTRAS_INTERVAL_ENTITYKEY";

	private static final String DATA_SUBCATEGORY_LIST = AccountMovementActivity.class.getSimpleName() + ".DATA_SUBCATEGORY_LIST";
	private static final String DATA_INTERVAL_ENTITYKEY = AccountMovementActivity.class.getSimpleName() + ".DATA_INTERVAL_ENTITYKEY";
	/**
	 * Used both as the launcher extra for the starting page and as the saved-state key for the
	 * current page.
	 */
	private static final String DATA_VIEWPAGER_CURRENT_ITEM = AccountMovementActivity.class.getSimpleName() + ".DATA_VIEWPAGER_INDEX";

	private SubCategory[] subCategories;
	/**
	 * Created up front because onCreate fills it with putAll from the interval map extra. After
	 * recreation it is replaced by the saved key.
	 */
	private EntityKey intervalEntityKey = new EntityKey();

	private SubCategoryAdapter adapter;

    public static Intent getLauncherIntent(Context context, SubCategory[] categories, EntityKey intervalEntityKey, int selectedItem) {
        Intent intent = new Intent(context, SpendingOverviewMovementActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(SpendingOverviewMovementActivity.EXTRAS_SUBCATEGORY_LIST, categories);
        bundle.putSerializable(SpendingOverviewMovementActivity.EXTRAS_INTERVAL_ENTITYKEY, intervalEntityKey);
        bundle.putInt(SpendingOverviewMovementActivity.DATA_VIEWPAGER_CURRENT_ITEM, selectedItem);
        intent.putExtras(bundle);
        return intent;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArray turns the serialized extra into the SubCategory array the pages are built from.
		subCategories = MobilebankApplication.getArray(getIntent().getSerializableExtra(SpendingOverviewMovementActivity.EXTRAS_SUBCATEGORY_LIST), SubCategory.class);
		HashMap intervalMap = (HashMap) getIntent().getSerializableExtra(SpendingOverviewMovementActivity.EXTRAS_INTERVAL_ENTITYKEY);
		intervalEntityKey.putAll(intervalMap);
		if (adapter == null) {
			adapter = new SubCategoryAdapter();
		}
		// The adapter is attached empty; setSubCategories below fills it and refreshes both the
		// pager and the line indicator.
		this.getViewPager().setAdapter(adapter);

		this.getLinePageIndicator().setViewPager(getViewPager());
		int selectedItem = getIntent().getExtras().getInt(SpendingOverviewMovementActivity.DATA_VIEWPAGER_CURRENT_ITEM);
		// Saved state overrides the intent, so after recreation the pager returns to the page it
		// was on rather than the one first selected.
		if (savedInstanceState != null) {
		    subCategories = MobilebankApplication.getArray(savedInstanceState
                    .getSerializable(SpendingOverviewMovementActivity.DATA_SUBCATEGORY_LIST), SubCategory.class);
			intervalEntityKey = (EntityKey) savedInstanceState.getSerializable(SpendingOverviewMovementActivity.DATA_INTERVAL_ENTITYKEY);
			selectedItem = savedInstanceState.getInt(SpendingOverviewMovementActivity.DATA_VIEWPAGER_CURRENT_ITEM);
		}
		adapter.setSubCategories(subCategories);
		// Set after the data so the starting index falls within the page count.
		this.getViewPager().setCurrentItem(selectedItem);
		// Paired with the unregister call in onDestroy so the service stops calling back once the
		// activity is gone.
		SpendingOverviewService.registerCategoryChanged(this);
	}

	// -----------------------------------
	// Life cycle methods
	// -----------------------------------
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(SpendingOverviewMovementActivity.DATA_SUBCATEGORY_LIST, subCategories);
		outState.putSerializable(SpendingOverviewMovementActivity.DATA_INTERVAL_ENTITYKEY, intervalEntityKey);
		outState.putInt(SpendingOverviewMovementActivity.DATA_VIEWPAGER_CURRENT_ITEM, this.getViewPager().getCurrentItem());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SpendingOverviewService.unregisterCategoryChanged(this);
	}

	// -----------------------------------
	// AbstractTaskActivity override methods
	// -----------------------------------
	@Override
	protected int getTitleId() {
		return R.string.spendingoverview_header_label;
	}

	@Override
	protected PagerType getPagerType() {
		return PagerType.LineIndicator;
	}

	@Override
	public void onTransactionSelected(int position, Transaction[] transactions) {
		MobilebankApplication.setAttribute(SessionKey.CURRENT_TRANSACTION_LIST, transactions);
		// The transactions reach the details screen through a session attribute; the position
		// picks the entry to open.
		startActivity(MovementDetailsActivity.getLauncherIntent(this, position, true, true));
	}

	@Override
	public void onCategoryChanged() {

		// Only the fragment of the page now shown gets null transactions; other pages held by the
		// pager are not touched here.
		adapter.getRegisteredFragment(getViewPager().getCurrentItem()).setTransactions(null);

	}

	@Override
	protected boolean isSecure() {
		return true;
	}

	@Override
	protected boolean isServiceAvailable(ServiceConfiguration configuration) {
		return true;
	}

	@Override
	protected boolean showActionbarUp() {
		return true;
	}

	@Override
	public void onReset() {
    }

	// -----------------------------------
	// SubCategoryAdapter
	// -----------------------------------
	/**
	 * <p>
	 * Adapter providing the viewpager with {@link SpendingOverviewMovementListFragment} fragments. The view pager let the user swipe between categories.
	 */
	private class SubCategoryAdapter extends MobilbankFragmentStatePagerAdapter<SpendingOverviewMovementListFragment> {
		private SubCategory[] subCategories;

		public SubCategoryAdapter() {
			super(getSupportFragmentManager());

		}

		/**
		 * Provide the adapter with subCategories to be displayed
		 * 
		 * @param subCategories
		 *            subCategories to be displayed in adapter
		 */
		public void setSubCategories(SubCategory[] subCategories) {
			// Both the pager and the line indicator are notified, so the page count and the
			// indicator marks stay in step.
			this.subCategories = subCategories;
			this.notifyDataSetChanged();
			getLinePageIndicator().notifyDataSetChanged();
		}

		@Override
		public SpendingOverviewMovementListFragment getItem(int position) {
			// A new fragment is built for the position from its subcategory and the activity's
			// interval key at the time of the call, which is the restored key after recreation.
			return SpendingOverviewMovementListFragment.newInstance(subCategories[position], intervalEntityKey);
		}

		@Override
		public int getCount() {
			// Zero pages until setSubCategories supplies an array.
			return subCategories == null ? 0 : subCategories.length;
		}
	}

}
