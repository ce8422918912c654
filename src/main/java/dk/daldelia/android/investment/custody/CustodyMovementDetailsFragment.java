/*
 * Shows the details of one custody transaction. The custody and the transaction arrive as
 * serializable fragment arguments, and saved instance state can replace them. Each resume asks
 * CustodyService for the transaction's details while a progress indicator runs. A successful reply
 * fills a header, a subheader and one label/value row per detail, then reveals the details layout,
 * and the listener's done callback hides the indicator again. No request is made unless both
 * objects are non-null.
 */
package dk.daldelia.android.investment.custody;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.integration.CustodyService;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodyTransaction;
import dk.daldelia.android.investment.model.CustodyTransactionDetail;
import dk.daldelia.android.model.LabelValuePair;

public class CustodyMovementDetailsFragment extends AbstractTaskFragment {

    /**
     * Keys are prefixed with the class name so they cannot clash with keys other classes put in
     * the same bundle. TAG_ keys hold the arguments set by newInstance, and DATA_ keys hold saved
     * instance state.
     */
    private static final String TAG_INVESTMENT_TRANSACTION_SELECTED = CustodyMovementDetailsFragment.class.getName() + "TAG_INVESTMENT_TRANSACTION_SELECTED";
    private static final String TAG_INVESTMENT_CUSTODY_SELECTED = CustodyMovementDetailsFragment.class.getName() + "TAG_INVESTMENT_CUSTODY_SELECTED";

    private static final String DATA_INVESTMENT_CUSTODY = CustodyMovementDetailsFragment.class.getName() + "DATA_INVESTMENT_CUSTODY";
    private static final String DATA_INVESTMENT_TRANSACTION = CustodyMovementDetailsFragment.class.getName() + "DATA_INVESTMENT_TRANSACTION";

    private CustodyDetailsModel custody;
    private CustodyTransaction transaction;

    public CustodyMovementDetailsFragment() {
    }

    /**
     * The objects go into the arguments bundle rather than fields, so they are still there when
     * the system re-creates the fragment through the empty public constructor.
     */
    static CustodyMovementDetailsFragment newInstance(CustodyDetailsModel custody, CustodyTransaction selected) {
        CustodyMovementDetailsFragment result = new CustodyMovementDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(TAG_INVESTMENT_CUSTODY_SELECTED, custody);
        arguments.putSerializable(TAG_INVESTMENT_TRANSACTION_SELECTED, selected);
        result.setArguments(arguments);
        return result;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.custody_movement_details_fragment, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

        // Arguments are read first as defaults, and any values found in saved state below then
        // replace them.
        transaction = (CustodyTransaction) getArguments().getSerializable(TAG_INVESTMENT_TRANSACTION_SELECTED);
        custody = (CustodyDetailsModel) getArguments().getSerializable(TAG_INVESTMENT_CUSTODY_SELECTED);

        // Each key is checked separately because onSaveInstanceState writes a field only when it
        // is non-null.
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey(DATA_INVESTMENT_CUSTODY)){
                custody =  (CustodyDetailsModel) savedInstanceState.getSerializable(DATA_INVESTMENT_CUSTODY);
            }
            if(savedInstanceState.containsKey(DATA_INVESTMENT_TRANSACTION)){
                transaction = (CustodyTransaction) savedInstanceState.getSerializable(DATA_INVESTMENT_TRANSACTION);
            }
        }
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(custody != null){
            outState.putSerializable(DATA_INVESTMENT_CUSTODY, custody);
        }
        if(transaction != null){
            outState.putSerializable(DATA_INVESTMENT_TRANSACTION, transaction);
        }
    }

    @Override
	public void onResume() {
		super.onResume();
        // The request repeats on every resume, so coming back to the screen reloads the details;
        // with either object missing, neither the indicator nor a request starts.
        if(custody != null && transaction != null) {
            runAndShowProgressIndicator();
            getTransactionDetails();
        }
	}

    @Override
	public void onPause() {
		super.onPause();
	}


    private void getTransactionDetails() {
        // Guards the service call on its own, apart from the same check in onResume.
        if(transaction == null || custody == null){
            return;
        }

        // On success the reply fills the views; done stops the indicator that onResume started.
        CustodyService.getCustodyMovementDetails(new AbstractResponseListener<CustodyTransactionDetail>(this) {
            @Override
            public void success(CustodyTransactionDetail data) {
                setData(data);
            }

            @Override
            public void done() {
                stopAndHideProgressIndicator();
            }
        }, custody, transaction);
    }

    private void setData(CustodyTransactionDetail data) {
        // Header and subheader come straight from the reply; no formatting is applied here.
        setText(R.id.movement_details_name, data.getHeader());
        setText(R.id.movement_details_isin, data.getSubheader());
        LinearLayout valuesLayout = (LinearLayout) findViewById(R.id.movement_details_values);
        // The container is cleared before rows are appended, so a second successful load on a
        // later resume replaces the rows instead of adding them again.
        valuesLayout.removeAllViews();
        for (LabelValuePair curPair : data.getDetails()) {
            // One row is inflated per label/value pair, in the order getDetails returns them; an
            // empty list leaves the container empty, but the layout is still made visible.
            LinearLayout rowLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custody_movement_details_item, null);
            ((TextView) rowLayout.findViewById(R.id.movement_detail_row_label)).setText(curPair.getLabel());
            ((TextView) rowLayout.findViewById(R.id.movement_detail_row_value)).setText(curPair.getValue());
            valuesLayout.addView(rowLayout);
        }
        // The details layout appears only after a successful reply, so a failed request never
        // reveals it.
        findViewById(R.id.movement_details_layout).setVisibility(View.VISIBLE);
    }

}
