/*
 * Hosts CustodyMovementDetailsFragment for one transaction of one custody. getLauncherIntent
 * stores both the custody and the selected transaction as serialized extras, and onCreate reads
 * them to build the fragment only when no fragment with its tag exists, so a restored fragment is
 * reused instead of a second one being added. The screen is marked secure, reports its service as
 * available for any configuration, and shows up navigation.
 */
package dk.daldelia.android.investment.custody;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodyTransaction;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * IMPORTANT: This class should ONLY be used for starting the CustodyMovementDetailsFragment.
 */
public class CustodyMovementDetailsActivity extends AbstractTaskActivity
{
  /**
   * Fragment tag and the two extra keys, all prefixed with the class name.
   */
  private static final String TAG_INVESTMENT_TRANSACTION_FRAGMENT  = CustodyMovementDetailsActivity.class.getName() + "TAG_INVESTMENT_TRANSACTION_FRAGMENT";
  private static final String TAG_INVESTMENT_TRANSACTION_SELECTED  = CustodyMovementDetailsActivity.class.getName() + "TAG_INVESTMENT_TRANSACTION_SELECTED";
  private static final String TAG_INVESTMENT_CUSTODY_SELECTED = CustodyMovementDetailsActivity.class.getName() + "TAG_INVESTMENT_CUSTODY_SELECTED";

  static Intent getLauncherIntent(Context context, CustodyDetailsModel selectedCustody, CustodyTransaction selectedTransaction)
  {
    Intent intent = new Intent(context, CustodyMovementDetailsActivity.class);
    intent.putExtra(TAG_INVESTMENT_CUSTODY_SELECTED, selectedCustody);
    intent.putExtra(TAG_INVESTMENT_TRANSACTION_SELECTED, selectedTransaction);
    return intent;
  }
  
  @Override
  protected int getTitleId()
  {
    return R.string.investment_custody_movements_details_information_header;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  
    FragmentManager fm = getSupportFragmentManager();
    // Looks up an existing fragment by tag before creating one.
    CustodyMovementDetailsFragment fragment = (CustodyMovementDetailsFragment) fm.findFragmentByTag(TAG_INVESTMENT_TRANSACTION_FRAGMENT);
  
    // If the fragment is not yet created, we do that
    if (fragment == null)
    {
      // Both extras are only read when a new fragment is needed, and are passed to it together.
      CustodyDetailsModel mCustody  = (CustodyDetailsModel) getIntent().getSerializableExtra(TAG_INVESTMENT_CUSTODY_SELECTED);
      CustodyTransaction selectedTransaction = (CustodyTransaction) getIntent().getSerializableExtra(TAG_INVESTMENT_TRANSACTION_SELECTED);

      fragment = CustodyMovementDetailsFragment.newInstance(mCustody, selectedTransaction);
      fm.beginTransaction()
        .add(getMainContentFrameResourceId(), fragment, TAG_INVESTMENT_TRANSACTION_FRAGMENT)
        .commit();
    }
  }
  
  @Override
  protected boolean isSecure()
  {
    return true;
  }
  
  @Override
  protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration)
  {
    // Available regardless of the given configuration.
    return true;
  }
  
  @Override
  protected boolean showActionbarUp()
  {
    return true;
  }
}
