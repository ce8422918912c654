/*
 * Builds a confirmation dialog that shows a security summary and a list of label/value rows, both
 * taken from the PreOrderDetails stored in the fragment arguments. onCreateDialog reads the
 * details and inflates the view. It fills the security section and then the rows, and wires the
 * two buttons. Each button reports back to the listener with the request code read from the
 * arguments.
 */
package dk.daldelia.android.investment.trade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.model.Factor;
import dk.daldelia.android.investment.model.PreOrderDetails;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.model.LabelValuePair;

public class PreOrderDialogFragment extends GenericDialog {
    private static final String TAG = "PreOrderDialogFragment";
    private SecurityDetailsModel mSecurityDetails;
    /**
     * The key is prefixed with the class name so it does not clash with other argument keys.
     */
    private static final String TAG_INVESTMENT_PREORDER_DETAILS = PreOrderDialogFragment.class.getName() + "TAG_INVESTMENT_PREORDER_DETAILS";
    private PreOrderDetails mPreOrderDetails;

    /**
     * Only the details are put into the arguments here; the buttons read the request code with
     * getInt, which yields 0 when no such key was stored.
     */
    public static GenericDialog newInstance(PreOrderDetails preOrderDetails) {
        Bundle args = new Bundle();
        args.putSerializable(TAG_INVESTMENT_PREORDER_DETAILS, preOrderDetails);

        GenericDialog fragment = new PreOrderDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.investment_trade_confirm);

        // Inflated with no parent because the dialog's window does not exist yet; the builder
        // attaches the view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.pre_order_fragment, null);
        builder.setView(view);
        // Sets up the factor TextSwitcher's child views with the given style and size before
        // displaySecurityDetails puts text into it.
        TextSwitcherHelper.configureSubViews(view.findViewById(R.id.factor), R.style.ListText_MultiLine_Secondary, 14);

        if (getArguments().containsKey(TAG_INVESTMENT_PREORDER_DETAILS)) {
            mPreOrderDetails = (PreOrderDetails) getArguments().getSerializable(TAG_INVESTMENT_PREORDER_DETAILS);
        }

        // The security model is taken from the pre-order details, so the dialog's data comes only
        // from the arguments.
        if (mPreOrderDetails != null) {
            mSecurityDetails = mPreOrderDetails.getSecurityDetailsModel();
        }

        builder.setPositiveButton(R.string.investment_trade_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Confirm passes the request code so the listener can tell which question was
                // answered.
                listener.questionOk(getArguments().getInt(GenericDialog.DATA_REQUEST_CODE));
            }
        });

        builder.setNegativeButton(R.string.app_cancel_action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.questionCancelled(getArguments().getInt(GenericDialog.DATA_REQUEST_CODE));
            }
        });

        // Both sections are filled before create(), so the dialog shows complete when first
        // displayed.
        displaySecurityDetails(view);
        displayDetails(view);

        return builder.create();
    }

    private void displayDetails(View view) {
        if (mPreOrderDetails == null) {
            return;
        }

        final LinearLayout ll = (LinearLayout) view.findViewById(R.id.detailsContainer);
        // Clears the container first, so filling it again does not duplicate rows.
        ll.removeAllViews();
        for (LabelValuePair pair : mPreOrderDetails.getDetails()) {
            // Each pair gets its own inflated row, in the order getDetails returns them.
            LinearLayout layoutItem = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custody_movement_details_item, null);
            ((TextView) layoutItem.findViewById(R.id.movement_detail_row_label)).setText(pair.getLabel());
            ((TextView) layoutItem.findViewById(R.id.movement_detail_row_value)).setText(pair.getValue());
            ll.addView(layoutItem);
        }
    }

    /**
     * Each optional view is null-checked, so the same code works with layouts that lack some of
     * them; plain text fields go through setText, which logs and skips instead of throwing.
     */
    private void displaySecurityDetails(View secView) {
        setText(secView, R.id.securityName, mSecurityDetails.getName());
        setText(secView, R.id.isin, mSecurityDetails.getIsin());

        TextView latestLabel = (TextView) secView.findViewById(R.id.latestLabel);
        if (latestLabel != null) {
            latestLabel.setVisibility(View.GONE);
        }

        if (mSecurityDetails.getValue() != null) {
            setText(secView, R.id.price, mSecurityDetails.getValue().getLocalizedValueWithCurrency());
        }
        // Starts with the neutral colour and replaces it with the factor colour only when an
        // intraday change exists. With no intraday change, the factor view is made invisible (its
        // space is kept) and the timeliness icon is tinted neutral.
        Integer color = ColorHelper.getNeutralAmountColor(getContext());
        TextSwitcher factorView = (TextSwitcher) secView.findViewById(R.id.factor);
        if (factorView != null) {
            if (mSecurityDetails.getIntradayChange() != null) {
                Factor factor = mSecurityDetails.getIntradayChange().getFactor();
                factorView.setText(factor.getLocalizedWithPercentAndPlus());
                ColorHelper.setTextColor(getActivity(), factorView, factor.getFactor());
                color = ColorHelper.getFactorColor(getActivity(), factor);
            } else {
                factorView.setVisibility(View.INVISIBLE);
            }
        }
        ImageView timelinessIndicator = (ImageView) secView.findViewById(R.id.timelinessIndicator);
        if (timelinessIndicator != null) {
            timelinessIndicator.setImageDrawable(TimelinessHelper.getTimelinessDrawable(getContext(), mSecurityDetails.getDelay(), color));
        }
        // The timeliness text is always set from the delay, while the updated time is set only
        // when a last-traded value exists.
        setText(secView, R.id.timeliness, TimelinessHelper.getTimelinessText(getContext(), mSecurityDetails.getDelay()));
        if (mSecurityDetails.getLastTraded() != null) {
            setText(secView, R.id.updated, mSecurityDetails.getLastTraded().getDisplayValue());
        }
    }

    /**
     * Sets text on a child TextView found by id. It returns that TextView, or logs an error with
     * the value and returns null when the root is null, the id is not found or the view is not a
     * TextView.
     */
    protected TextView setText(View v, int viewId, String value) {
        if (v == null) {
            Log.e(this.getClass().getSimpleName(), "RootView is null, Cannot set value '" + value + "' in view");
            return null;
        }

        View view = v.findViewById(viewId);
        if (view == null) {
            Log.e(this.getClass().getSimpleName(), "Cannot find view, Cannot set value '" + value + "' in view");
            return null;
        } else if (!(view instanceof TextView)) {
            Log.e(this.getClass().getSimpleName(), "View is not a textview, Cannot set value '" + value + "' in view");
            return null;
        }

        TextView textView = (TextView) view;
        textView.setText(value);
        return textView;
    }
}
