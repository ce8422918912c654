/*
 * Pages through a list of reservations, one ReservationDetailsFragment per page, starting at a
 * chosen position with a line page indicator. getLauncherIntent packs the reservation array and
 * the start index. The pager adapter reads the array back from the intent when it is created and
 * builds one fragment for each index.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankViewPager;
import dk.daldelia.android.accounttransaction.model.Reservation;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

public class ReservationDetailsActivity extends AbstractTaskActivity {

	private static final String DATA_SELECTED_POS = ReservationDetailsActivity.class.getName() + ".selectedPos";
	private static final String DATA_RESERVATION_LIST = ReservationDetailsActivity.class.getName() + ".reservationList";
	
	private ReservationDetailPagerAdapter adapter;

	/**
	 * selectedPos should be a valid index into reservationList; onCreate falls back to 0 when the
	 * extra is missing.
	 */
	public static Intent getLauncherIntent(final Context context,
			final Reservation[] reservationList, final int selectedPos) {
		final Intent intent = new Intent(context, ReservationDetailsActivity.class);
		intent.putExtra(DATA_RESERVATION_LIST, reservationList);
		intent.putExtra(DATA_SELECTED_POS, selectedPos);
		return intent;
	}

	@Override
	protected PagerType getPagerType() {
		return PagerType.LineIndicator;
	}

	@Override
	protected int getTitleId() {
		return R.string.reservationDetails_title;
	}

    private Reservation[] getReservationList() {
        // The serialized extra is converted back into a typed Reservation array by the application
        // helper.
        return MobilebankApplication.getArray(getIntent().getSerializableExtra(DATA_RESERVATION_LIST), Reservation.class);
    }

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final int selectedPos = getIntent().getIntExtra(DATA_SELECTED_POS, 0);
		final MobilebankViewPager viewpager = getViewPager();
		viewpager.setAdapter(new ReservationDetailPagerAdapter());
		viewpager.setCurrentItem(selectedPos);
		// The indicator is given the same start position, so it agrees with the pager's first
		// page.
		getLinePageIndicator().setViewPager(viewpager, selectedPos);
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
		// When an adapter is set, the current page is written back into the launch intent, which
		// onCreate reads as the start position.
		if (adapter != null) {
			getIntent().putExtra(DATA_SELECTED_POS, getViewPager().getCurrentItem());
		}
	}
	
    @Override
    protected boolean isSecure() {
        return true;
    }
    
    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

	/**
	 * Builds each page fragment from the array captured at construction time.
	 */
	private class ReservationDetailPagerAdapter extends MobilbankFragmentStatePagerAdapter<ReservationDetailsFragment> {
		private final Reservation[] reservationList; 
		
		public ReservationDetailPagerAdapter() {
			super(getSupportFragmentManager());
			reservationList = getReservationList();
		}

		@Override
		public Fragment getItem(final int position) {
			return ReservationDetailsFragment.newInstance(reservationList[position]);
		}

		@Override
		public int getCount() {
			// A missing list gives zero pages.
			return reservationList != null ? reservationList.length : 0;
		}
	}
	
	@Override
	protected boolean showActionbarUp() {
		return true;
	}
}
