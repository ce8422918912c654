/*
 * Lets the user pick one custody from a list supplied by the caller and returns the choice as an
 * activity result. getLauncherIntent packs the custodies array and the optional preselected
 * custody into intent extras. onCreate reads them back into fields and adds a CustodyListFragment,
 * which reads them through the Callback methods getCustodies and getSelectedCustody. A tap in the
 * fragment reaches custodySelected, which sets RESULT_OK with the chosen custody and finishes. The
 * toolbar's back icon finishes without setting a result here.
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
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyModel;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class CustodyListActivity extends AbstractTaskActivity implements CustodyListFragment.Callback
{
   /**
    * Each key is prefixed with the class name to avoid clashes; this one finds the existing
    * fragment after recreation.
    */
   private static final String TAG_INVESTMENT_CUSTODY_LIST_FRAGMENT = CustodyListActivity.class.getName() + "TAG_INVESTMENT_CUSTODY_LIST_FRAGMENT";
   private static final String TAG_INVESTMENT_CUSTODIES = CustodyListActivity.class.getName() + "TAG_INVESTMENT_CUSTODIES";
   private static final String TAG_INVESTMENT_SELECTED_CUSTODY = CustodyListActivity.class.getName() + "TAG_INVESTMENT_SELECTED_CUSTODY";
   private static final String TAG = CustodyListActivity.class.getSimpleName();

   private CustodyModel[] mCustodies;
   private CustodyModel mSelectedCustody;

   private Toolbar mToolbar;

   /**
    * selectedCustody is the preselected custody; null means none.
    */
   static Intent getLauncherIntent(Context context, CustodyModel[] custodies, CustodyModel selectedCustody)
   {
      Intent intent = new Intent(context, CustodyListActivity.class);
      intent.putExtra(TAG_INVESTMENT_CUSTODIES, custodies);
      intent.putExtra(TAG_INVESTMENT_SELECTED_CUSTODY, selectedCustody);

      return intent;
   }

   @Override
   protected int getTitleId()
   {
      return R.string.investment_trade_chooseCustody;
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

      // The raw array extra and the element class are passed to MobilebankApplication.getArray to
      // obtain a CustodyModel[] rather than casting the extra directly; getExtras must not be
      // null.
      mCustodies = MobilebankApplication.getArray(getIntent().getExtras().get(TAG_INVESTMENT_CUSTODIES), CustodyModel.class);
      // Null here is kept as is, and the fragment then checks no row until one is tapped.
      mSelectedCustody = (CustodyModel) getIntent().getExtras().get(TAG_INVESTMENT_SELECTED_CUSTODY);

      final FragmentManager fragmentManager = getSupportFragmentManager();
      // Looking the fragment up by tag first means recreation reuses the restored fragment instead
      // of adding a second one to the content frame.
      CustodyListFragment fragment = (CustodyListFragment) fragmentManager.findFragmentByTag(TAG_INVESTMENT_CUSTODY_LIST_FRAGMENT);

      if (fragment == null)
      {
         fragment = CustodyListFragment.newInstance();
         fragmentManager.beginTransaction().add(getContentFrame(), fragment, TAG_INVESTMENT_CUSTODY_LIST_FRAGMENT).commit();
      }

      mToolbar = (Toolbar) findViewById(R.id.toolbar);
      mToolbar.setTitle(getTitleId());

      // showActionbarUp always returns true here, so the back icon is always shown and simply
      // finishes the screen.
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
    * Reached from the fragment's row click; the result is stored under the literal key
    * "DATA_INVESTMENT_SELECTED_CUSTODY", which the caller must read verbatim.
    */
   @Override
   public void custodySelected(CustodyModel custody)
   {
      Log.d(TAG, "Custody selected: " + custody.getDisplayId());

      Intent intent = new Intent();
      intent.putExtra("DATA_INVESTMENT_SELECTED_CUSTODY", custody);
      setResult(Activity.RESULT_OK, intent);
      finish();
   }

   @Override
   public CustodyModel getSelectedCustody()
   {
      return mSelectedCustody;
   }

   @Override
   public CustodyModel[] getCustodies()
   {
      return mCustodies;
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
    * Returning 0 keeps the fragment's empty text hidden, even when the custody list is empty.
    */
   @Override
   public int getEmptyItemTextResourceId()
   {
      return 0;
   }
}
