/*
 * Shows the details of one future payment and runs the stop, delete, restore and pay actions on
 * it. The list item given to newInstance is kept in the arguments; the task provider reads it to
 * load the account or payment-card details, stores the result in paymentDetails, renders it and
 * reports it to the hosting activity through Callback. Each action does nothing while another task
 * runs, shows the progress indicator and reports its outcome once through actionExecuted. Paying
 * may first fetch clearing choices and then either pay at once or hand them to the activity to
 * pick from. Loaded details are kept across recreation through the saved state.
 */
package dk.daldelia.android.accounttransaction;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.account.model.PaymentResourceType;
import dk.daldelia.android.accounttransaction.model.FuturePaymentClearingChoice;
import dk.daldelia.android.accounttransaction.model.FuturePaymentDetails;
import dk.daldelia.android.accounttransaction.model.FuturePaymentListItem;
import dk.daldelia.android.accounttransaction.service.FuturePaymentService;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.ui.LabelValueAdapter;

public class FuturePaymentDetailsFragment extends TaskManagerFragment<Void, FuturePaymentDetails> implements ActivityProvider {
    /**
     * Argument key for the list item passed to newInstance; loadData reads it back to know which
     * payment to load.
     */
    private static final String DATA_FUTURE_PAYMENT = FuturePaymentDetailsFragment.class.getName() + ".futurePayment";
    /**
     * Saved-state key for the loaded details, so a recreated fragment can show them again from
     * onActivityCreated.
     */
    private static final String DATA_FUTURE_PAYMENT_DETAIL = FuturePaymentDetailsFragment.class.getName() + ".futurePaymentDetail";
    /**
     * Null until loaded or restored; isLoaded and display depend on it, and every action
     * dereferences it, so actions need the details loaded first.
     */
    private FuturePaymentDetails paymentDetails;
    /**
     * Set only when a clearing-choice fetch succeeds and kept afterwards, so a later failed fetch
     * falls back to the earlier list.
     */
    private FuturePaymentClearingChoice[] mClearingChoiceList = null;

    //
    // Callback
    //

    interface Callback {
        /**
         * text is the server status message on success, and null on failure or when no message
         * came back.
         */
        public void actionExecuted(boolean statusSucceeded, String text);

        public void setPaymentStatus(FuturePaymentDetails futurePaymentDetails);

        /**
         * Called only when the service returns more than one choice; passing the chosen one back
         * to payFuturePayment pays with it.
         */
        public void showClearingChoice(FuturePaymentClearingChoice[] futurePaymentClearingChoices);

    }

    /**
     * Set in onAttach from the hosting activity.
     */
    private Callback callback;

    //
    // Instantiation
    //

    public static FuturePaymentDetailsFragment newInstance(FuturePaymentListItem futurePaymentListItem) {
        // The list item is stored in the arguments rather than a field, so it survives the
        // fragment being recreated.
        FuturePaymentDetailsFragment result = new FuturePaymentDetailsFragment();

        Bundle args = new Bundle();
        args.putSerializable(DATA_FUTURE_PAYMENT, futurePaymentListItem);
        result.setArguments(args);

        return result;
    }

    //
    // Fragment
    //

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement Callback; otherwise this cast throws
        // ClassCastException.
        callback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.futurepayment_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only on recreation; on a fresh start the details arrive through the task provider
        // instead.
        if (savedInstanceState != null) {
            paymentDetails = (FuturePaymentDetails) savedInstanceState.getSerializable(DATA_FUTURE_PAYMENT_DETAIL);
            display();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null when nothing was loaded yet, and the restore then yields null again.
        outState.putSerializable(DATA_FUTURE_PAYMENT_DETAIL, paymentDetails);
    }

    //
    // Actions
    //

    /**
     * Stop a future payment.
     *
     * @return <code>true</code> if action is enabled and activated, <code>false</code> otherwise.
     */
    public boolean stopFuturePayment() {
        // Refuses to start while a task is running, so a repeated tap cannot send a second
        // request.
        if (isRunning()) {
            return false;
        }
        runAndShowProgressIndicator();
        FuturePaymentService.stopFuturePayment(new AbstractTransactionResponseListener(this) {
            private boolean succeeded;

            public void success(final StatusMessage statusMessage) {
                succeeded = true;
                // actionExecuted ends the running state and hides the indicator before calling the
                // activity.
                actionExecuted(true, statusMessage);
            }

            @Override
            public void done() {
                // done also runs after success, so the failure report is sent only when success
                // did not run.
                super.done();
                if (!succeeded) {
                    actionExecuted(false, null);
                }
            }
        }, paymentDetails.getEntityKey());
        // true only means the request was sent; the outcome arrives later through
        // Callback.actionExecuted.
        return true;
    }

    /**
     * Delete a future payment.
     *
     * @return <code>true</code> if action is enabled and activated, <code>false</code> otherwise.
     */
    public boolean deleteFuturePayment() {
        if (isRunning()) {
            return false;
        }
        runAndShowProgressIndicator();
        // Same success and failure handling as stopFuturePayment, sent to the delete service.
        FuturePaymentService.deleteFuturePayment(new AbstractTransactionResponseListener(this) {
            private boolean succeeded;

            public void success(final StatusMessage statusMessage) {
                succeeded = true;
                actionExecuted(true, statusMessage);
            }

            @Override
            public void done() {
                super.done();
                if (!succeeded) {
                    actionExecuted(false, null);
                }
            }
        }, paymentDetails.getEntityKey());
        return true;
    }

    /**
     * Restore a future payment.
     *
     * @return <code>true</code> if action is enabled and activated, <code>false</code> otherwise.
     */
    public boolean restoreFuturePayment() {
        if (isRunning()) {
            return false;
        }
        runAndShowProgressIndicator();
        // Same success and failure handling as stopFuturePayment, sent to the restore service.
        FuturePaymentService.restoreFuturePayment(new AbstractTransactionResponseListener(this) {
            private boolean succeeded;

            public void success(final StatusMessage statusMessage) {
                succeeded = true;
                actionExecuted(true, statusMessage);
            }

            @Override
            public void done() {
                super.done();
                if (!succeeded) {
                    actionExecuted(false, null);
                }
            }
        }, paymentDetails.getEntityKey());
        return true;
    }

    /**
     * Pay a payment instantly.
     */
    public void payFuturePayment(final FuturePaymentClearingChoice clearingChoice) {
        // if payment resource = Card pay Futurepayment - standard type.
        if (!paymentDetails.getCreditorResource().getPaymentResourceType().equals(PaymentResourceType.PAYMENT_CARD) && MobilebankApplication.getAppConfiguration().isEnableDisplayClearingChoice()) {
            // Reached for non-card creditors when clearing-choice display is enabled; with no
            // choice given, the choices are fetched first and payment continues from that fetch.
            if (clearingChoice == null) {
                loadClearingChoices();
            } else {
                pay(clearingChoice);
            }
        } else {
            // Card creditors, or a disabled clearing-choice display, always pay with Standard and
            // ignore the passed choice.
            pay(FuturePaymentClearingChoice.Standard);
        }
    }

    private void loadClearingChoices() {
        if (isRunning()) {
            return;
        }
        runAndShowProgressIndicator();
        FuturePaymentService.getClearingChoice(new AbstractResponseListener<FuturePaymentClearingChoice[]>(this) {
            public void success(final FuturePaymentClearingChoice[] statusMessage) {
                mClearingChoiceList = statusMessage;
            }

            @Override
            public void done() {
                // The task is stopped here, before pay is called below, because pay returns at
                // once while isRunning reports true.
                stopped();
                hideProgressIndicator();
                // mClearingChoiceList is only set by success. If the call fails and no earlier
                // list exists, the field is still null and nothing is paid.
                if (mClearingChoiceList == null) {
                    return;
                }
                // Example: an empty list pays with Standard, a list of one pays with that entry,
                // and a list of three is handed to the activity to choose from.
                if (mClearingChoiceList.length == 0) {
                    pay(FuturePaymentClearingChoice.Standard);
                } else if (mClearingChoiceList.length == 1) {
                    pay(mClearingChoiceList[0]);
                } else {
                    callback.showClearingChoice(mClearingChoiceList);
                }
            }
        });
    }

    /**
     * Reached from payFuturePayment or from the clearing-choice fetch once it has stopped its
     * task.
     */
    private void pay(final FuturePaymentClearingChoice FpaymentChoice) {
        if (isRunning()) {
            return;
        }
        runAndShowProgressIndicator();
        // Unlike the other actions, this sends the whole details object together with the chosen
        // clearing option, not just the entity key.
        FuturePaymentService.payFuturePayment(new AbstractTransactionResponseListener(this) {
            private boolean succeeded;

            public void success(final StatusMessage statusMessage) {
                succeeded = true;
                actionExecuted(true, statusMessage);
            }

            @Override
            public void done() {
                super.done();
                if (!succeeded) {
                    actionExecuted(false, null);
                }
            }
        }, paymentDetails, FpaymentChoice);
    }

    private void actionExecuted(boolean succeeded, StatusMessage statusMessage) {
        // The running state ends before the callback, so the activity may start another action
        // from within it.
        stopAndHideProgressIndicator();

        // callback execute
        callback.actionExecuted(succeeded, statusMessage != null ? statusMessage.getStatusMsg() : null);
    }

    //
    // TaskManager
    //

    @Override
    protected TaskProvider<Void, FuturePaymentDetails> getTaskProvider() {
        return new TaskProvider<Void, FuturePaymentDetails>() {
            public AbstractAsync.AsyncTaskWrapper<Void, FuturePaymentDetails> loadData(AbstractResponseListener<FuturePaymentDetails> finishListener) {
                // The list item placed in the arguments by newInstance identifies what to load.
                FuturePaymentListItem futurePayment = (FuturePaymentListItem) getSerializable(DATA_FUTURE_PAYMENT, getArguments());
                if (futurePayment != null) {
                    // ACCOUNT creditors load the transfer detail; every other resource type loads
                    // the payment-card detail.
                    if (futurePayment.getCreditorResource().getPaymentResourceType().equals(PaymentResourceType.ACCOUNT)) {
                        return FuturePaymentService.getFuturePaymentTransferDetail(finishListener, futurePayment.getEntityKey());
                    } else {
                        return FuturePaymentService.getFuturePaymentPaymentCardDetail(finishListener, futurePayment.getEntityKey());
                    }
                } else {
                    // No list item in the arguments means there is nothing to load.
                    return null;
                }
            }

            public void dataLoaded(FuturePaymentDetails data) {
                // A null result keeps any earlier details, but display and the callback still run.
                if (data != null) {
                    paymentDetails = data;
                }
                display();
                notifyListeners();
            }
        };
    }

    private void notifyListeners() {
        callback.setPaymentStatus(paymentDetails);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Re-sends the details when this page becomes visible, so the activity gets this
        // fragment's payment again; skipped until details exist.
        if (isVisibleToUser && paymentDetails != null) {
            notifyListeners();
        }
    }

    /**
     * Does nothing until details exist; it needs the view created in onCreateView.
     */
    public void display() {
        if (paymentDetails != null) {
            getView().findViewById(R.id.header).setVisibility(View.VISIBLE);
            setText(R.id.header_twoline_textFirst, paymentDetails.getLabel());
            // The sign picks the colour: an amount of -250 gets the error text colour, while 0 or
            // 250 gets the primary one.
            setText(R.id.header_twoline_textSecond, getBankConfiguration().formatAmount(paymentDetails.getAmount(), true)).setTextColor(paymentDetails.getAmount().getValue() < 0 ? getErrorTextColor() : getPrimaryTextColor());
            ((ListView) getView().findViewById(R.id.listView)).setAdapter(new LabelValueAdapter(getActivity(), paymentDetails.getLabelValuePair()));
        }
    }

    @Override
    protected boolean isLoaded() {
        // Loaded state depends only on paymentDetails being non-null, including details restored
        // from saved state.
        return paymentDetails != null;
    }
}
