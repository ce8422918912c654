/*
 * Shows a security's order depth as a stack of rows, one per OrderDepth entry, each built by
 * DepthGraphAdapter and scaled to the largest bid or ask quantity. Details come from the arguments
 * in onActivityCreated or from later updateChart calls, and createChart rebuilds the rows whenever
 * both the details and the container exist.
 */
package dk.daldelia.android.investment.security;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.OrderDepth;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.ui.DepthGraphAdapter;

public class SecurityMarketDepthFragment extends Fragment {
    private static final String DATA_INVESTMENT_SECURITY_DETAILS = SecurityMarketDepthFragment.class.getName() + "DATA_INVESTMENT_SECURITY_DETAILS";

    private SecurityDetailsModel details;
    private LinearLayout chartContainer;


    public static SecurityMarketDepthFragment newInstance(SecurityDetailsModel details) {
        SecurityMarketDepthFragment f = new SecurityMarketDepthFragment();
        Bundle args = new Bundle();
        args.putSerializable(DATA_INVESTMENT_SECURITY_DETAILS, details);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.security_market_depth_fragment, container, false);
        chartContainer = (LinearLayout) v.findViewById(R.id.marketDepthChart);
        // On first creation details is still null here, because it is read in onActivityCreated; a
        // later view rebuild can draw straight away.
        if (details != null) {
            createChart();
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey(DATA_INVESTMENT_SECURITY_DETAILS)) {
            details = (SecurityDetailsModel) args.getSerializable(DATA_INVESTMENT_SECURITY_DETAILS);
        }
        createChart();
    }

    public void updateChart(SecurityDetailsModel details) {
        this.details = details;
        createChart();
    }

    private void createChart() {
        if (details == null || details.getOrderDepth() == null) {
            return;
        }
        DepthGraphAdapter adapter = new DepthGraphAdapter(getActivity(), details.getOrderDepth());

        // Scale the graph to the largest quantity on either the bid or the ask side
        double max = 0, quantity, bidMax = 0, askMax = 0;
        for (int i = 0; i < details.getOrderDepth().size(); i++) {
            OrderDepth row = details.getOrderDepth().get(i);

            quantity = row.getBid().getQuantity().getQuantity();
            if (quantity > bidMax) {
                bidMax = quantity;
            }
            quantity = row.getAsk().getQuantity().getQuantity();
            if (quantity > askMax) {
                askMax = quantity;
            }
        }
        max = Math.max(askMax, bidMax);
        adapter.setDepthGraphMax(max);
        // The container is null until the view has been inflated. Removing old rows first means
        // repeated calls replace rows instead of adding to them; each row is a new view from the
        // adapter.
        if (chartContainer != null) {
            chartContainer.removeAllViews();
            for (int j = 0; j < details.getOrderDepth().size(); j++) {
                chartContainer.addView(adapter.getView(j, null, chartContainer));
            }

            chartContainer.invalidate();
        }
    }

}
