/*
 * Lets the user pick one account from a list supplied by the caller and returns the choice as an
 * activity result. getLauncherIntent packs the accounts array and the preselected account into
 * intent extras, and onCreate reads them back into fields. The hosted AccountListFragment pulls
 * them back out through the Callback methods getAccounts and getSelectedAccount. When the fragment
 * reports a tap through accountSelected, the activity sets RESULT_OK with the chosen account and
 * finishes. The toolbar's back icon finishes without setting a result here.
 */
package dk.daldelia.android.investment.trade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class AccountListActivity extends AbstractTaskActivity implements AccountListFragment.Callback
{
   /**
    * Each key is prefixed with the class name so it cannot clash with tags or extras of other
    * screens; this one finds the fragment again after recreation.
    */
   private static final String TAG_INVESTMENT_ACCOUNT_LIST_FRAGMENT = AccountListActivity.class.getName() + "TAG_INVESTMENT_ACCOUNT_LIST_FRAGMENT";
   private static final String TAG_INVESTMENT_ACCOUNTS = AccountListActivity.class.getName() + "TAG_INVESTMENT_ACCOUNTS";
   private static final String TAG_INVESTMENT_SELECTED_ACCOUNT = AccountListActivity.class.getName() + "TAG_INVESTMENT_SELECTED_ACCOUNT";
   private static final String TAG = AccountListActivity.class.getSimpleName();

   private Account[] mAccounts;
   private Account mSelectedAccount;

   private Toolbar mToolbar;

   static Intent getLauncherIntent(Context context, Account[] accounts, Account selectedAccount)
   {
      Intent intent = new Intent(context, AccountListActivity.class);
      intent.putExtra(TAG_INVESTMENT_ACCOUNTS, accounts);
      intent.putExtra(TAG_INVESTMENT_SELECTED_ACCOUNT, selectedAccount);

      return intent;
   }

   @Override
   protected int getTitleId()
   {
      return R.string.investment_trade_chooseAccount;
   }

   @Override
   protected boolean showActionbarUp()
   {
      return true;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Read on every onCreate, including after recreation, because the launching intent is kept;
      // getExtras must not be null and the array extra must cast to Account[], as
      // getLauncherIntent stores it.
      mAccounts = (Account[]) getIntent().getExtras().get(TAG_INVESTMENT_ACCOUNTS);
      mSelectedAccount = (Account) getIntent().getExtras().get(TAG_INVESTMENT_SELECTED_ACCOUNT);

      final FragmentManager fragmentManager = getSupportFragmentManager();
      // After a configuration change the fragment manager restores the fragment itself, so looking
      // it up by tag first keeps a second copy from being added to the content frame.
      AccountListFragment fragment = (AccountListFragment) fragmentManager.findFragmentByTag(TAG_INVESTMENT_ACCOUNT_LIST_FRAGMENT);

      if (fragment == null)
      {
         fragment = AccountListFragment.newInstance();
         fragmentManager.beginTransaction().add(getContentFrame(), fragment, TAG_INVESTMENT_ACCOUNT_LIST_FRAGMENT).commit();
      }

      mToolbar = (Toolbar) findViewById(R.id.toolbar);
      mToolbar.setTitle(getTitleId());

      // showActionbarUp always returns true here, so the back icon is always installed; its click
      // finishes without calling setResult.
      if (showActionbarUp())
      {
         mToolbar.setNavigationIcon(R.drawable.ic_navigation_back_light);
         mToolbar.setNavigationOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               finish();
            }
         });
      }
   }

   @Override
   protected int getMainLayoutResourceId()
   {
      return R.layout.popup_activity;
   }

   protected int getContentFrame()
   {
      return R.id.contentFrame;
   }

   /**
    * Called by the fragment when a row is tapped; the result key is a literal string, not one of
    * the class constants, so the caller must read exactly "DATA_INVESTMENT_SELECTED_ACCOUNT".
    */
   @Override
   public void accountSelected(Account account)
   {
      Log.d(TAG, "Account selected: " + account.getFormattedId());

      Intent intent = new Intent();
      intent.putExtra("DATA_INVESTMENT_SELECTED_ACCOUNT", account);
      setResult(Activity.RESULT_OK, intent);
      finish();
   }

   @Override
   public Account getSelectedAccount()
   {
      return mSelectedAccount;
   }

   @Override
   public Account[] getAccounts()
   {
      return mAccounts;
   }

   @Override
   protected boolean isSecure()
   {
      return true;
   }

   @Override
   protected boolean isServiceAvailable(ServiceConfiguration configuration)
   {
      return true;
   }

   /**
    * Returning 0 makes the fragment's handleEmptyText keep its empty view hidden, even when there
    * are no accounts.
    */
   @Override
   public int getEmptyItemTextResourceId()
   {
      return 0;
   }
}
