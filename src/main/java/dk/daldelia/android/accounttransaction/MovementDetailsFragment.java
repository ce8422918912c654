/*
 * Shows the details of one account movement: a header with its text and amount, an optional
 * spending category header with an icon, and a list of label and value rows. The transaction and
 * two flags arrive as arguments from newInstance. The details come from a movement detail service
 * call started by the task manager base class, or from saved state. Loaded details reach
 * updateView through displayDetails, and the host activity can push an edited transaction through
 * updateTransaction. The host activity must implement Callback, which is told when details load
 * and when the category header is tapped.
 */
package dk.daldelia.android.accounttransaction;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.accounttransaction.model.AccountTransaction;
import dk.daldelia.android.accounttransaction.model.Icon;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.model.TransactionDetails;
import dk.daldelia.android.accounttransaction.model.TransactionDetailsImpl;
import dk.daldelia.android.accounttransaction.service.AccountTransactionService;
import dk.daldelia.android.accounttransaction.spendingoverview.barometer.SpendingOverviewCircle;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.ui.LabelValueAdapter;

public class MovementDetailsFragment extends TaskManagerFragment<Void, TransactionDetailsImpl> {

    /**
     * Bundle keys are prefixed with the class name so they cannot clash with other keys in the
     * same arguments or saved state; this key holds the loaded details.
     */
    private static final String DATA_TRANSFER = MovementDetailsFragment.class.getName() + ".Transfer";
    private static final String DATA_ORIGINAL_TRANSACTION = MovementDetailsFragment.class.getName() + ".Transaction";
    private static final String DATA_UPDATED_TRANSACTION = MovementDetailsFragment.class.getName() + ".UpdatedTransaction";
    private static final String DATA_IS_SPENDING_OVERVIEW = MovementDetailsFragment.class.getName() + ".IsSpendingOverview";
    private static final String DATA_IS_LIQUIDITY_ZONE = MovementDetailsFragment.class.getName() + ".IsLiquidityZone";

    private Callback listener;
    /**
     * Null until details are loaded or restored; isLoaded reports loaded only once this is set.
     */
    private TransactionDetails transactionDetails;
    /**
     * The movement shown, which may be newer than the one in the arguments after an edit.
     */
    private Transaction transaction;
    private Bundle savedInstance;
    private boolean isStartedFromSpendingOverview;
    private boolean isLiquidityZone;

    /**
     * Implemented by the host activity, which onAttach casts to this type.
     */
    interface Callback {
        void detailsLoaded();

        /*
         * Tapped on the SpendingOverview label
         */
        void onSpendingOverviewLabelClicked(TransactionDetails transactionDetails);
    }

    /**
     * The transaction must be serializable; both flags are boxed and stored as serializables, and
     * onActivityCreated reads them back with getBoolean.
     */
    public static MovementDetailsFragment newInstance(Transaction transaction, boolean isSpendingOverview,
                                                      boolean isLiquidityZone) {
        final MovementDetailsFragment fragment = new MovementDetailsFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putSerializable(DATA_ORIGINAL_TRANSACTION, transaction);
        fragment.getArguments().putSerializable(DATA_IS_SPENDING_OVERVIEW, isSpendingOverview);
        fragment.getArguments().putSerializable(DATA_IS_LIQUIDITY_ZONE, isLiquidityZone);
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // A host that does not implement Callback fails here with a ClassCastException.
        listener = (Callback) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.movement_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        savedInstance = savedInstanceState;

        // Either flag lets updateView show the spending category header.
        isStartedFromSpendingOverview = getArguments().getBoolean(DATA_IS_SPENDING_OVERVIEW);
        isLiquidityZone = getArguments().getBoolean(DATA_IS_LIQUIDITY_ZONE);

        // Saved state wins over the arguments, so an edited transaction and its loaded details
        // survive recreation without reverting to the original.
        if (savedInstanceState != null) {
            transactionDetails = (TransactionDetails) savedInstanceState
                    .getSerializable(DATA_TRANSFER);
            transaction = (Transaction) savedInstanceState.getSerializable(DATA_UPDATED_TRANSACTION);

        } else if (transaction == null) {
            transaction = (Transaction) getArguments().getSerializable(DATA_ORIGINAL_TRANSACTION);
        }

        // Renders only when both are known; otherwise rendering waits for displayDetails after the
        // load.
        if (transactionDetails != null && transaction != null) {
            updateView();
        }

        // The tap handler is wired only for outgoing movements: an amount of -250 qualifies, while
        // 0 or 120 does not. A tap before the load finishes passes null details to the listener.
        if (transaction != null && transaction.getAmount().getValue() < 0) {
            getView().findViewById(R.id.spendingCategoryHeader).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onSpendingOverviewLabelClicked(transactionDetails);
                        }
                    });
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_TRANSFER, transactionDetails);
        outState.putSerializable(DATA_UPDATED_TRANSACTION, transaction);
    }

    /**
     * Called with the load result; a null result leaves the view and the state unchanged.
     */
    private void displayDetails(final TransactionDetailsImpl result) {
        if (result == null) {
            return;
        }

        transactionDetails = result;

        // Tells the host before rendering, so the host can read getTransactionDetails as soon as
        // it is notified.
        listener.detailsLoaded();

        updateView();
    }

    /**
     * A null details argument keeps the current details, so only the header text changes. Both the
     * transaction and the details must be non-null before this runs, because updateView
     * dereferences them.
     */
    public void updateTransaction(final Transaction updatedTransaction,
                                  TransactionDetailsImpl updatedTransactionDetails) {
        transaction = updatedTransaction;
        if (updatedTransactionDetails != null) {
            this.transactionDetails = updatedTransactionDetails;
        }
        updateView();
    }

    /**
     * Requires a non-null transaction, details and view. The header shows the edited text, with
     * the original bank text as the hint, and the amount comes from the details.
     */
    private void updateView() {
        getView().findViewById(R.id.header).setVisibility(View.VISIBLE);
        setText(R.id.header_twoline_textFirst, transaction.getText());
        ((TextView) getView().findViewById(R.id.header_twoline_textFirst)).setHint(transaction.getOriginalText());
        setAmountText(R.id.header_twoline_textSecond, transactionDetails.getAmount());

        // The category block is shown only when all three conditions hold: opened from spending
        // overview or the liquidity zone, the transaction type is MOVEMENT, and the feature is
        // enabled in configuration.
        if ((isStartedFromSpendingOverview || isLiquidityZone)
                && transaction.getTransactionType() == AccountTransaction.TransactionType.MOVEMENT
                && AccountTransactionConfigurationProvider.getInstance().isSpendingOverviewEnabled()) {
            final FrameLayout circleView = (FrameLayout) getView().findViewById(
                    R.id.spending_circleViewIcon);

            final LinearLayout categoryHeader = (LinearLayout) getView().findViewById(
                    R.id.spendingCategoryHeader);
            categoryHeader.setVisibility(View.VISIBLE);

            final Icon icon = transactionDetails.getIcon();

            // The icon name is resolved as a drawable resource in the app package; getIdentifier
            // returns 0 when no such drawable exists, and then no circle is drawn. The color is
            // expected without a leading '#', which is added here.
            if (icon != null && icon.getName() != null && icon.getColor() != null) {
                final int iconId = getActivity().getResources().getIdentifier(
                        icon.getName(), "drawable",
                        getActivity().getPackageName());
                if (iconId != 0) {
                    circleView.addView(new SpendingOverviewCircle(getActivity(), "#" + icon.getColor(), "#FFFFFF", null, iconId));
                }
            }

            // The labels and the accessibility text are set only when both category labels are
            // present; otherwise the views keep their layout defaults.
            if (transactionDetails != null
                    && transactionDetails.getCategoryLabel() != null
                    && transactionDetails.getSubCategoryLabel() != null) {

                ((TextView) getView().findViewById(R.id.spendingCategoryLabel)).setText(
                        transactionDetails.getCategoryLabel());

                ((TextView) getView().findViewById(R.id.spendingSubCategoryLabel)).setText(
                        transactionDetails.getSubCategoryLabel());

                // Builds the spoken description as "<action text>: <category>, <subcategory>", for
                // example "<action>: Food, Groceries".
                categoryHeader
                        .setContentDescription(
                                getContext()
                                        .getResources()
                                        .getString(
                                                R.string.spendingoverview_recategorization_action_contentDescription)
                                        + ": "
                                        + transactionDetails.getCategoryLabel()
                                        + ", "
                                        + transactionDetails.getSubCategoryLabel()
                        );
            }
        }

        // A new adapter is set on every render, so the rows always match the current details.
        ListView listView = (ListView) getView().findViewById(R.id.listView);
        listView.setAdapter(new LabelValueAdapter(getActivity(), transactionDetails
                .getLabelValuePair()));
    }

    @Override
    public boolean isLoaded() {
        return transactionDetails != null;
    }

    @Override
    protected TaskProvider<Void, TransactionDetailsImpl> getTaskProvider() {
        return new TaskProvider<Void, TransactionDetailsImpl>() {

            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, TransactionDetailsImpl> loadData(
                    final AbstractResponseListener<TransactionDetailsImpl> listener) {
                // Loads by the transaction's entity key, so the transaction must already be set
                // when the base class starts the task.
                return AccountTransactionService.getAccountMovementDetail(
                        listener, transaction.getEntityKey());
            }

            @Override
            public void dataLoaded(final TransactionDetailsImpl result) {
                displayDetails(result);
            }
        };
    }

    public TransactionDetails getTransactionDetails() {
        return transactionDetails;
    }

    protected void setTransactionDetails(TransactionDetails transactionDetails) {
        this.transactionDetails = transactionDetails;
    }

}
