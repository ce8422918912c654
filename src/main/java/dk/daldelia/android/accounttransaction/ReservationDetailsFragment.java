/*
 * Shows one reservation from the fragment arguments, using the movement details layout. The header
 * gets the reservation's text and amount, and the list shows its label and value pairs. The view
 * is built in onActivityCreated, when the inflated view exists; newInstance is the expected way to
 * supply the reservation.
 */
package dk.daldelia.android.accounttransaction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.accounttransaction.model.Reservation;
import dk.daldelia.android.ui.LabelValueAdapter;

public class ReservationDetailsFragment extends AbstractTaskFragment {

	private static final String DATA_RESERVATION = ReservationDetailsFragment.class.getName() + ".reservation";

	public static ReservationDetailsFragment newInstance(
			final Reservation reservation) {
		final ReservationDetailsFragment fragment = new ReservationDetailsFragment();
		fragment.setArguments(new Bundle());
		fragment.getArguments().putSerializable(DATA_RESERVATION, reservation);

		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.movement_details_fragment, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
        // Runs on every creation, including recreation, since the reservation always comes from
        // the arguments.
        updateView();
	}

	private void updateView() {
        final Reservation reservation = getReservation();
		
        getView().findViewById(R.id.header).setVisibility(View.VISIBLE);
        setText(R.id.header_twoline_textFirst, reservation.getText());
        setAmountText(R.id.header_twoline_textSecond, reservation.getAmount());
		
        final ListView listView = (ListView) getView().findViewById(R.id.listView);
        listView.setAdapter(new LabelValueAdapter(getActivity(), reservation.getLabelValuePair()));
	}

	private Reservation getReservation() {
		// Read through the base class helper from the arguments, so the reservation must have been
		// set by newInstance.
		return (Reservation) getSerializable(DATA_RESERVATION, getArguments());
	}
}
