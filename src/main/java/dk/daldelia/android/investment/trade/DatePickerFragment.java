/*
 * Date input fragment built on AbstractDateFragment, which receives its initial date in the
 * arguments bundle built by newArguments, so the date is kept when the fragment is recreated.
 */
package dk.daldelia.android.investment.trade;

import android.os.Bundle;

import dk.daldelia.android.sharedpayment.AbstractDateFragment;

import java.util.Date;

/**
 * Date input fragment
 */
public class DatePickerFragment extends AbstractDateFragment
{

   public DatePickerFragment()
   {
      super();
   }

   /**
    * Converts epoch milliseconds to a Date and delegates to the Date overload.
    */
   public static DatePickerFragment newInstance(long timeMillis)
   {
      return newInstance(new Date(timeMillis));
   }

   public static DatePickerFragment newInstance(Date date)
   {
      DatePickerFragment fragment = new DatePickerFragment();
      fragment.setArguments(newArguments(date));

      return fragment;
   }

   @Override
   protected void onCreateView(Bundle savedInstanceState)
   {
      // override to do nothing
   }
}
