/*
 * Loads the mortgage loan list through TotalkreditService and shows each loan as a two-row item in
 * a RecyclerView. Tapping an item opens the details screen for that loan. The loaded list is saved
 * in the instance state, so recreation renders it again without a new request. Rendering happens
 * in the listener's done callback, whatever the outcome.
 */
package dk.daldelia.android.totalkredit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.totalkredit.model.TotalkreditMortgageLoan;
import dk.daldelia.android.totalkredit.model.TotalkreditMortgageLoanList;
import dk.daldelia.android.totalkredit.service.TotalkreditService;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.widget.WidgetListRecyclerAdapterTwoRows;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TotalkreditFragment extends AbstractTaskFragment implements WidgetListRecyclerAdapterTwoRows.Callback {

    private static final String DATA_TOTALKREDIT_LIST_ITEMS = TotalkreditFragment.class.getSimpleName() + ".DATA_TOTALKREDIT_LIST_ITEMS";

    public static TotalkreditFragment newInstance() {
        return new TotalkreditFragment();
    }

    private RecyclerView mRecyclerView;
    /**
     * The null state means the list is not loaded; an empty list means the load succeeded with no
     * loans.
     */
    private TotalkreditMortgageLoanList mTotalkreditMortgageLoanList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.totalkredit_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRecyclerView = (RecyclerView) findViewById(R.id.totalkreditWidgetList);

        // The pixel sum of the two dimensions is divided by the display density and passed to
        // setPadding, which takes pixels. For example, 48 px at density 3.0 gives 16 px of
        // padding.
        int paddingInDp = (int) ((getResources().getDimension(R.dimen.padding) + getResources().getDimension(R.dimen.listview_item_padding)) / getResources().getDisplayMetrics().density);
        mRecyclerView.setPadding(paddingInDp, paddingInDp, paddingInDp, paddingInDp);

        // Let the frame fill its parent's height
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.totalkreditFrame);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) frameLayout.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        frameLayout.setLayoutParams(layoutParams);

        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), RecyclerView.VERTICAL));
        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false);

        // A saved value of another type, or null, is ignored, so the list is reloaded.
        if (savedInstanceState != null) {
            Object object = savedInstanceState.getSerializable(DATA_TOTALKREDIT_LIST_ITEMS);
            if (object instanceof TotalkreditMortgageLoanList) {
                mTotalkreditMortgageLoanList = (TotalkreditMortgageLoanList) object;
            }
        }

        if (mTotalkreditMortgageLoanList != null) {
            onTotalkreditLoansLoaded();
        } else {
            loadTotalkreditLoans();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-shows the spinner when isRunning reports true on resume, for example when a load
        // started before the fragment was paused.
        if (isRunning()) {
            showProgressIndicator();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null when nothing has loaded yet; on restore that fails the instanceof check and
        // triggers a fresh load.
        outState.putSerializable(DATA_TOTALKREDIT_LIST_ITEMS, mTotalkreditMortgageLoanList);
    }

    @Override
    public <T extends ListItemModel<?>> void onItemSelected(T item, int group) {
        // The adapter holds only TotalkreditListItem objects built from loans, so the cast of
        // domainModel holds.
        startActivity(TotalkreditMortgageLoanDetailsActivity.getLauncherIntent(getContext(), (TotalkreditMortgageLoan) item.domainModel));
    }

    private void loadTotalkreditLoans() {
        // Prevents a second request while one is in progress.
        if (isRunning()) {
            return;
        }

        runAndShowProgressIndicator();

        TotalkreditService.getTotalkreditLoans(new AbstractResponseListener<TotalkreditMortgageLoanList>(this) {
            @Override
            public void success(TotalkreditMortgageLoanList totalkreditMortgageLoanList) {
                // Only stores the list; onTotalkreditLoansLoaded renders it from done.
                TotalkreditFragment.this.mTotalkreditMortgageLoanList = totalkreditMortgageLoanList;
            }

            @Override
            public void error(NetworkError networkError, TotalkreditMortgageLoanList result) {
                super.error(networkError, result);
            }

            @Override
            public void done() {
                super.done();
                TotalkreditFragment.this.hideProgressIndicator();
                TotalkreditFragment.this.stopped();
                TotalkreditFragment.this.onTotalkreditLoansLoaded();
            }
        });
    }

    private void onTotalkreditLoansLoaded() {
        View emptyView = findViewById(android.R.id.empty);

        // A null list hides the empty view but keeps its space (INVISIBLE), while an empty list
        // shows it. In both cases the RecyclerView is removed from the layout.
        if (mTotalkreditMortgageLoanList == null || mTotalkreditMortgageLoanList.size() < 1) {
            if (mTotalkreditMortgageLoanList == null) {
                emptyView.setVisibility(View.INVISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }

            mRecyclerView.setVisibility(View.GONE);

            return;
        }
        emptyView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);

        // Converts the loan array into display items, one per loan and in array order.
        ArrayList<TotalkreditMortgageLoan> arrayList = new ArrayList<>(Arrays.asList(mTotalkreditMortgageLoanList.getTotalkreditLoans()));
        List<TotalkreditListItem> listItemList = new ArrayList<>();
        for (TotalkreditMortgageLoan totalkreditMortgageLoan : arrayList)
            listItemList.add(TotalkreditListItem.createTotalkreditListItem(totalkreditMortgageLoan));

        // Let the list fill its parent's height
        mRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        // Specify an adapter
        mRecyclerView.setAdapter(new WidgetListRecyclerAdapterTwoRows<>(listItemList, this));
    }

    /**
     * List row for a loan: a bold title and a bold localized amount on top, the description at the
     * bottom start and nothing at the bottom end. The loan itself is kept as the domain model.
     */
    private static class TotalkreditListItem extends ListItemModel<TotalkreditMortgageLoan> implements Serializable {

        private TotalkreditListItem(CharSequence topStart, CharSequence topEnd,
                                    CharSequence bottomStart, CharSequence bottomEnd,
                                    TotalkreditMortgageLoan totalkreditMortgageLoan) {
            super(topStart, topEnd, bottomStart, bottomEnd, totalkreditMortgageLoan);
        }

        private static TotalkreditListItem createTotalkreditListItem(TotalkreditMortgageLoan totalkreditMortgageLoan) {
            return new TotalkreditListItem(
                    new StyledText(totalkreditMortgageLoan.getTitle()).makeBold(),
                    new StyledText(totalkreditMortgageLoan.getAmount().getLocalizedValue()).makeBold(),
                    totalkreditMortgageLoan.getDescription(),
                    null, totalkreditMortgageLoan);
        }

    }
}
