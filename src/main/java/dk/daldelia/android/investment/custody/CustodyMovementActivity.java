/*
 * Hosts CustodyMovementFragment for one custody. getLauncherIntent stores the custody as a
 * serialized extra, and onCreate builds the fragment from it only when no fragment with its tag
 * exists, so a restored fragment is reused instead of a second one being added. The screen is
 * marked secure, reports its service as available for any configuration, and shows up navigation.
 */
package dk.daldelia.android.investment.custody;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * IMPORTANT: This class should ONLY be used for starting the CustodyMovementFragment.
 */
public class CustodyMovementActivity extends AbstractTaskActivity
{
  /**
   * Fragment tag and extra key, both prefixed with the class name.
   */
  private static final String TAG_INVESTMENT_MOVEMENTS_FRAGMENT = CustodyMovementActivity.class.getName() + "TAG_INVESTMENT_MOVEMENTS_FRAGMENT";
  private static final String TAG_INVESTMENT_CUSTODY_SELECTED   = CustodyMovementActivity.class.getName() + "TAG_INVESTMENT_CUSTODY_SELECTED";

  static Intent getLauncherIntent(Context context, CustodyDetailsModel selectedCustody)
  {
    Intent intent = new Intent(context, CustodyMovementActivity.class);
    intent.putExtra(TAG_INVESTMENT_CUSTODY_SELECTED, selectedCustody);
    return intent;
  }
  
  @Override
  protected int getTitleId()
  {
    return R.string.investment_custody_movements_header;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    FragmentManager fm = getSupportFragmentManager();
    // Looks up an existing fragment by tag before creating one.
    CustodyMovementFragment fragment = (CustodyMovementFragment) fm.findFragmentByTag(TAG_INVESTMENT_MOVEMENTS_FRAGMENT);
    
    // If the fragment is not yet created, we do that
    if (fragment == null)
    {
      // The custody extra is only read when a new fragment is needed.
      CustodyDetailsModel mCustody  = (CustodyDetailsModel) getIntent().getSerializableExtra(TAG_INVESTMENT_CUSTODY_SELECTED);
      fragment = CustodyMovementFragment.newInstance(mCustody);
      fm.beginTransaction()
        .add(getMainContentFrameResourceId(), fragment, TAG_INVESTMENT_MOVEMENTS_FRAGMENT)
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
