/*
 * Shows the detail rows of one mortgage loan in a list under a title header, or an empty view when
 * there is nothing to show. newInstance puts the loan into the arguments. On first creation
 * onActivityCreated reads it from there, and after recreation it reads it from the state that
 * onSaveInstanceState wrote. refreshView then either fills the adapter that was created empty or
 * hides the list and header.
 */
package dk.daldelia.android.totalkredit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.HeaderOneLine;
import dk.daldelia.android.totalkredit.model.TotalkreditMortgageLoan;

import java.util.ArrayList;

public class TotalkreditMortgageLoanDetailsFragment extends AbstractTaskFragment {
    /**
     * One key, prefixed with the class name, is used both for the fragment arguments and for the
     * saved instance state, so both paths can read it the same way.
     */
    protected static final String DATA_TOTALKREDIT_MORTGAGELOAN_DETAILS = TotalkreditMortgageLoanDetailsFragment.class.getName() + "DATA_TOTALKREDIT_MORTGAGELOAN_DETAILS";
    private RecyclerView mRecyclerView;
    private HeaderOneLine mTitleView;
    private TotalkreditMortgageLoan mTotalkreditMortgageLoan;

    public TotalkreditMortgageLoanDetailsFragment(){
    }

    public static TotalkreditMortgageLoanDetailsFragment newInstance(TotalkreditMortgageLoan totalkreditMortgageLoan){
        TotalkreditMortgageLoanDetailsFragment fragment = new TotalkreditMortgageLoanDetailsFragment();
        Bundle args = new Bundle();
        // putSerializable requires the loan model to be Serializable; onSaveInstanceState depends
        // on the same requirement.
        args.putSerializable(DATA_TOTALKREDIT_MORTGAGELOAN_DETAILS, totalkreditMortgageLoan);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.totalkredit_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTitleView = (HeaderOneLine) findViewById(R.id.title);
        mRecyclerView = (RecyclerView) findViewById(R.id.detailsRecyclerView);

        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // relayout when the data set changes.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter starts with an empty list so that refreshView can cast getAdapter() and swap
        // in the detail rows; refreshView depends on the adapter being this type.
        TotalkreditLabelValueRecyclerViewAdapter adapter = new TotalkreditLabelValueRecyclerViewAdapter(new ArrayList<>());
        mRecyclerView.setAdapter(adapter);

        // A null saved state means the first creation, so the loan comes from the arguments set by
        // newInstance; otherwise it comes from the saved state.
        if (savedInstanceState==null){
            mTotalkreditMortgageLoan = (TotalkreditMortgageLoan) getArguments().getSerializable(DATA_TOTALKREDIT_MORTGAGELOAN_DETAILS);
        }
        else {
            mTotalkreditMortgageLoan = (TotalkreditMortgageLoan) savedInstanceState.get(DATA_TOTALKREDIT_MORTGAGELOAN_DETAILS);
        }
        refreshView(mTotalkreditMortgageLoan);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_TOTALKREDIT_MORTGAGELOAN_DETAILS, mTotalkreditMortgageLoan);
    }

    private void refreshView(TotalkreditMortgageLoan totalkreditMortgageLoan){
        // A null loan, null details or an empty details list all lead to the empty view; the title
        // and list are shown only when there is at least one detail row.
        if (totalkreditMortgageLoan == null || totalkreditMortgageLoan.getDetails() == null || totalkreditMortgageLoan.getDetails().size() <= 0) {
            mTitleView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        } else {
            mTitleView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(android.R.id.empty).setVisibility(View.GONE);
            mTitleView.setTextFirst(totalkreditMortgageLoan.getDescription());
            TotalkreditLabelValueRecyclerViewAdapter adapter = (TotalkreditLabelValueRecyclerViewAdapter) mRecyclerView.getAdapter();
            // Replaces the adapter's list field directly rather than copying rows, so the adapter
            // shows the loan's own details list; notifyDataSetChanged then redraws it.
            adapter.mList = totalkreditMortgageLoan.getDetails();
            adapter.notifyDataSetChanged();
        }
    }
}
