/*
 * A bottom sheet for one payment agreement passed in its arguments. On start it loads the
 * agreement's details from the server unless saved state restored them. It then fills label-value
 * rows and shows an action button only when the server lists that action and this client supports
 * it for the type. Edit opens the type's form from the host activity, delete and reject ask first,
 * and block and unblock run at once. A successful action reports to the host's Callback and
 * dismisses the sheet, and a running flag keeps requests from overlapping.
 */
package dk.daldelia.android.paymentagreement;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.avtalegiro.AvtaleGiroFormActivity;
import dk.daldelia.android.paymentagreement.betalingsservice.BetalingsserviceFormActivity;
import dk.daldelia.android.paymentagreement.einvoice.EinvoiceFormActivity;
import dk.daldelia.android.paymentagreement.einvoicemaster.EinvoiceMasterFormActivity;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementDetails;
import dk.daldelia.android.paymentagreement.model.ValueObjectAvtaleGiro;
import dk.daldelia.android.paymentagreement.model.ValueObjectBetalingsservice;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoice;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoiceMaster;
import dk.daldelia.android.paymentagreement.model.ValueObjectRegularTransfer;
import dk.daldelia.android.paymentagreement.regulartransfer.RegularTransferFormActivity;
import dk.daldelia.android.paymentagreement.service.AvtaleGiroService;
import dk.daldelia.android.paymentagreement.service.PaymentAgreementService;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.util.Map;

/**
 * Bottom sheet with the details of one agreement and the actions the server allows on it: edit
 * (opens the agreement type's form), delete, reject and, for AvtaleGiro, block and unblock.
 */
public class PaymentAgreementSheetDetailsFragment extends AbstractDialogSheetFragment implements View.OnClickListener {

    /**
     * Implemented by the host; onAttach casts the context to it, so a host without it fails with
     * ClassCastException.
     */
    public interface Callback {
        void onPaymentAgreementChanged(String agreementType, String message);

        void onPaymentAgreementDeleted(String agreementType, String message);
    }

    protected static final String DATA_PAYMENT_AGREEMENT = PaymentAgreementSheetDetailsFragment.class.getName() + "DATA_PAYMENT_AGREEMENT";
    private static final String DATA_DETAILS = PaymentAgreementSheetDetailsFragment.class.getName() + "DATA_DETAILS";

    /**
     * Action names are matched against the server's availableActions list and pick the service
     * call in perform.
     */
    private static final String ACTION_EDIT = "EDIT";
    private static final String ACTION_DELETE = "DELETE";
    private static final String ACTION_REJECT = "REJECT";
    private static final String ACTION_BLOCK = "BLOCK";
    private static final String ACTION_UNBLOCK = "UNBLOCK";

    /**
     * The sheet's content view, set in onCreateDialog, in which showDetails and showAction look up
     * their views.
     */
    protected View mView;

    private Callback mCallback;
    private PaymentAgreement mPaymentAgreement;
    /**
     * Null until loaded. It is saved in onSaveInstanceState, so a recreated sheet shows it without
     * a new request.
     */
    private PaymentAgreementDetails mDetails;

    public static PaymentAgreementSheetDetailsFragment newInstance(PaymentAgreement paymentAgreement) {
        PaymentAgreementSheetDetailsFragment fragment = new PaymentAgreementSheetDetailsFragment();
        Bundle data = new Bundle();
        data.putSerializable(DATA_PAYMENT_AGREEMENT, paymentAgreement);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (Callback) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The agreement must be in the arguments; a sheet created without newInstance fails with a
        // NullPointerException here.
        mPaymentAgreement = (PaymentAgreement) getArguments().getSerializable(DATA_PAYMENT_AGREEMENT);
        if (savedInstanceState != null) {
            mDetails = (PaymentAgreementDetails) savedInstanceState.getSerializable(DATA_DETAILS);
        }
        final Dialog dialog = createSheetDialog();
        // Inflated without a parent because the dialog holds it, so layout parameters of the
        // layout's root are not applied.
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.payment_agreement_details_sheet, null);
        dialog.setContentView(mView);

        Toolbar toolbar = (Toolbar) mView.findViewById(R.id.topToolbar);
        toolbar.setTitle(mPaymentAgreement.getTitle());
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
        toolbar.setNavigationOnClickListener(this);
        // Off unless a subclass enables it; any item tapped in that menu logs out.
        if (enableLogoutMenuItem()) {
            toolbar.inflateMenu(R.menu.payment_agreement_details_menu);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    getTaskActivity().logoutWithGetOverview(true);
                    return true;
                }
            });
        }
        // All five buttons share one listener; their visibility is set later by showDetails.
        for (int id : new int[]{R.id.action_edit, R.id.action_delete, R.id.action_reject, R.id.action_block, R.id.action_unblock}) {
            mView.findViewById(id).setOnClickListener(mActionClickListener);
        }
        return dialog;
    }

    /**
     * A bottom sheet; subclasses may give another dialog.
     */
    protected Dialog createSheetDialog() {
        return new BottomSheetDialog(getActivity(), getTheme());
    }

    /**
     * With the sheet effect off the sheet opens fully expanded and cannot be dragged half down.
     */
    protected boolean isSheetEffectEnabled() {
        return true;
    }

    protected boolean enableLogoutMenuItem() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applies only to a BottomSheetDialog, so a subclass that returns another dialog from
        // createSheetDialog skips it.
        if (!isSheetEffectEnabled() && getDialog() instanceof BottomSheetDialog) {
            BottomSheetBehavior<?> behavior = ((BottomSheetDialog) getDialog()).getBehavior();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
        }
        // Runs on each start: while details are missing each start tries the load again, and
        // isRunning keeps it from sending a second request.
        if (mDetails == null) {
            loadDetails();
        } else {
            showDetails();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null when the sheet is recreated before the load finished; onStart then loads
        // again.
        outState.putSerializable(DATA_DETAILS, mDetails);
    }

    /**
     * The close button of the toolbar.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }

    private void loadDetails() {
        // The running flag is shared by loads and actions, so an action in flight also blocks a
        // load.
        if (isRunning()) {
            return;
        }
        running();
        showProgressIndicator();
        // Only success is overridden, so on a failure mDetails stays null and the next start tries
        // again.
        PaymentAgreementService.getPaymentAgreementDetails(new AbstractResponseListener<PaymentAgreementDetails>(this) {
            @Override
            public void success(PaymentAgreementDetails result) {
                mDetails = result;
                showDetails();
            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
                stopped();
            }
        }, mPaymentAgreement.getEntityKey(), mPaymentAgreement.getType());
    }

    private void showDetails() {
        // The response can arrive after the sheet is detached, and then there is no activity to
        // inflate rows with.
        if (mDetails == null || getActivity() == null) {
            return;
        }
        ViewGroup container = (ViewGroup) mView.findViewById(R.id.detailsContainer);
        // Cleared first because showDetails runs on each start and would otherwise add the rows
        // twice.
        container.removeAllViews();
        if (mDetails.getDetails() != null) {
            // Rows follow the iteration order of the map returned by getDetails.
            for (Map.Entry<String, String> row : mDetails.getDetails().entrySet()) {
                View rowView = LayoutInflater.from(getActivity()).inflate(R.layout.label_value_row, container, false);
                ((TextView) rowView.findViewById(R.id.rowLabel)).setText(row.getKey());
                ((TextView) rowView.findViewById(R.id.rowValue)).setText(row.getValue());
                container.addView(rowView);
            }
        }
        // Edit also needs a value object and a form for the type, and block and unblock apply only
        // to AVTALE_GIRO. Example: an EINVOICE_MASTER agreement whose actions include EDIT still
        // gets no edit button when the master form state is null.
        showAction(R.id.action_edit, ACTION_EDIT, mDetails.getValueObject() != null && getEditIntent() != null);
        showAction(R.id.action_delete, ACTION_DELETE, true);
        showAction(R.id.action_reject, ACTION_REJECT, true);
        showAction(R.id.action_block, ACTION_BLOCK, "AVTALE_GIRO".equals(mPaymentAgreement.getType()));
        showAction(R.id.action_unblock, ACTION_UNBLOCK, "AVTALE_GIRO".equals(mPaymentAgreement.getType()));
    }

    private void showAction(int viewId, String action, boolean supported) {
        // A button shows only when it is supported here and its action name is in
        // availableActions; a null list hides every button.
        boolean visible = supported && mDetails.getAvailableActions() != null && mDetails.getAvailableActions().contains(action);
        mView.findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private <T> T getValueObject(Class<T> valueObjectClass) {
        // convertValue maps the untyped value object onto the class that fits the agreement type.
        return ObjectMapperUtils.getObjectMapper().convertValue(mDetails.getValueObject(), valueObjectClass);
    }

    /**
     * The form that edits this agreement, or null when its type has none in this country.
     */
    private Intent getEditIntent() {
        // Called by showDetails to decide whether edit shows and again on click to build the
        // intent, converting the value object each time.
        PaymentAgreementsConfiguration configuration = PaymentAgreementsConfigurationProvider.getPaymentAgreementsConfiguration();
        // A switch on a String throws NullPointerException when the type is null.
        switch (mPaymentAgreement.getType()) {
            case "REGULAR_TRANSFER":
                return RegularTransferFormActivity.getLauncherIntent(getActivity(), getValueObject(ValueObjectRegularTransfer.class), false);
            case "REGULAR_TRANSFER_3RD_PARTY":
                // The same form as a regular transfer, with the last argument true for the
                // third-party kind.
                return RegularTransferFormActivity.getLauncherIntent(getActivity(), getValueObject(ValueObjectRegularTransfer.class), true);
            case "BS":
                return BetalingsserviceFormActivity.getLauncherIntent(getActivity(), getValueObject(ValueObjectBetalingsservice.class));
            case "EINVOICE":
                ValueObjectEinvoice einvoice = getValueObject(ValueObjectEinvoice.class);
                // The converted value object gets the agreement title as its creditor name before
                // the form opens.
                einvoice.setCreditorName(mPaymentAgreement.getTitle());
                return EinvoiceFormActivity.getLauncherIntent(getActivity(), einvoice);
            case "EINVOICE_MASTER":
                if (configuration.getEinvoiceMasterFormState() == null) {
                    return null;
                }
                ValueObjectEinvoiceMaster einvoiceMaster = getValueObject(ValueObjectEinvoiceMaster.class);
                einvoiceMaster.setCreditorName(mPaymentAgreement.getTitle());
                return EinvoiceMasterFormActivity.getLauncherIntent(getActivity(), einvoiceMaster);
            case "AVTALE_GIRO":
                return configuration.getAvtaleGiroFormState() == null ? null :
                        AvtaleGiroFormActivity.getLauncherIntent(getActivity(), getValueObject(ValueObjectAvtaleGiro.class));
            default:
                return null;
        }
    }

    /**
     * Must follow the type cases of getEditIntent; any type not listed, both regular transfer
     * kinds included, gets the regular transfer code.
     */
    private int getEditRequestCode() {
        switch (mPaymentAgreement.getType()) {
            case "BS":
                return BetalingsserviceFormActivity.REQUEST_CODE_BETALINGSSERVICE_FORM;
            case "EINVOICE":
                return EinvoiceFormActivity.REQUEST_CODE_EINVOICE_FORM;
            case "EINVOICE_MASTER":
                return EinvoiceMasterFormActivity.REQUEST_CODE_EINVOICE_MASTER_FORM;
            case "AVTALE_GIRO":
                return AvtaleGiroFormActivity.REQUEST_CODE_AVTALE_GIRO_FORM;
            default:
                return RegularTransferFormActivity.REQUEST_CODE_REGULARTRANSFER_FORM;
        }
    }

    private final View.OnClickListener mActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored while a load or action runs, so one action cannot be sent twice.
            if (isRunning()) {
                return;
            }
            int id = v.getId();
            if (id == R.id.action_edit) {
                // Started from the activity, which closes this sheet and reloads the lists on
                // its result.
                getActivity().startActivityForResult(getEditIntent(), getEditRequestCode());
            } else if (id == R.id.action_delete) {
                // Delete and reject go through a confirmation dialog, while block and unblock call
                // perform directly.
                confirm(R.string.payment_agreements_confirmDelete_label, ACTION_DELETE);
            } else if (id == R.id.action_reject) {
                confirm(R.string.payment_agreements_confirmReject_label, ACTION_REJECT);
            } else if (id == R.id.action_block) {
                perform(ACTION_BLOCK);
            } else if (id == R.id.action_unblock) {
                perform(ACTION_UNBLOCK);
            }
        }
    };

    private void confirm(int messageId, final String action) {
        // Cancel closes the dialog without a call, and OK calls perform with the action captured
        // here.
        new AlertDialog.Builder(getActivity())
                .setMessage(messageId)
                .setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        perform(action);
                    }
                })
                .setNegativeButton(R.string.app_cancel_action, null)
                .show();
    }

    private AsyncTaskWrapper<Void, StatusMessage> perform(final String action) {
        // Set before the request, so further taps and loads are ignored until done clears it.
        running();
        showProgressIndicator();
        // Read once, so the callbacks report the type of the agreement this call was made for.
        final String type = mPaymentAgreement.getType();
        AbstractResponseListener<StatusMessage> listener = new AbstractResponseListener<StatusMessage>(this) {
            @Override
            public void success(StatusMessage result) {
                // A null result still counts as success, with a null message.
                String message = result != null ? result.getStatusMsg() : null;
                // Only delete reports as deleted; reject, block and unblock report as changed.
                if (ACTION_DELETE.equals(action)) {
                    mCallback.onPaymentAgreementDeleted(type, message);
                } else {
                    mCallback.onPaymentAgreementChanged(type, message);
                }
                // Dismissed only on success; otherwise the sheet stays open and its buttons work
                // again after done.
                dismiss();
            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
                stopped();
            }
        };
        // Delete and reject send the value object with the type, while block and unblock need only
        // the entity key. Any action other than the first three, unblock included, reaches the
        // default branch.
        switch (action) {
            case ACTION_DELETE:
                return PaymentAgreementService.deletePaymentAgreement(listener, mDetails.getValueObject(), type);
            case ACTION_REJECT:
                return PaymentAgreementService.rejectPaymentAgreement(listener, mDetails.getValueObject(), type);
            case ACTION_BLOCK:
                return AvtaleGiroService.blockAvtaleGiroAgreement(listener, mPaymentAgreement.getEntityKey());
            default:
                return AvtaleGiroService.unblockAvtaleGiroAgreement(listener, mPaymentAgreement.getEntityKey());
        }
    }
}
