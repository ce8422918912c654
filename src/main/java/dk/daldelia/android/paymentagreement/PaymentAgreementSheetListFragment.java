/*
 * Shows the agreements of one agreement type in a bottom sheet and reports a tapped row to the
 * host activity. newInstance stores the type and title in the fragment arguments. onCreateView
 * builds the toolbar and an empty list, and onActivityCreated starts the first load.
 * loadPaymentAgreementsAndRefreshView picks a service call from the type string; its listener
 * fills the adapter, then clears the progress indicator and the busy state it set before the
 * request. The host activity must implement Callback, because onAttach casts the context to it.
 */
package dk.daldelia.android.paymentagreement;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.service.AvtaleGiroService;
import dk.daldelia.android.paymentagreement.service.BetalingsserviceService;
import dk.daldelia.android.paymentagreement.service.ECardService;
import dk.daldelia.android.paymentagreement.service.EInvoiceService;
import dk.daldelia.android.paymentagreement.service.RegularPaymentService;
import dk.daldelia.android.paymentagreement.service.RegularTransferService;

import java.util.ArrayList;

/**
 * Bottom sheet with the agreements of one type; a tap opens the agreement's details.
 */
public class PaymentAgreementSheetListFragment extends AbstractDialogSheetFragment
        implements PaymentAgreementListAdapter.OnItemClickListener, View.OnClickListener {

    /**
     * Implemented by the host activity; it receives the agreement behind a tapped row.
     */
    public interface Callback {
        void onPaymentAgreementSelected(PaymentAgreement paymentAgreement);
    }

    /**
     * Keys are prefixed with the class name so they cannot clash with other argument keys.
     */
    private static final String DATA_TYPE = PaymentAgreementSheetListFragment.class.getName() + "DATA_TYPE";
    private static final String DATA_TITLE = PaymentAgreementSheetListFragment.class.getName() + "DATA_TITLE";

    private Callback mListener;
    private PaymentAgreementListAdapter mAdapter;

    public static PaymentAgreementSheetListFragment newInstance(String agreementType, String title) {
        PaymentAgreementSheetListFragment fragment = new PaymentAgreementSheetListFragment();
        Bundle data = new Bundle();
        data.putString(DATA_TYPE, agreementType);
        data.putString(DATA_TITLE, title);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host activity does not implement Callback.
        mListener = (Callback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_agreement_sheet_list_fragment, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.topToolbar);
        toolbar.setTitle(getArguments().getString(DATA_TITLE));
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
        toolbar.setNavigationOnClickListener(this);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        mAdapter = new PaymentAgreementListAdapter(this);
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the adapter already exists when results arrive.
        loadPaymentAgreementsAndRefreshView(getArguments().getString(DATA_TYPE));
    }

    /**
     * Loads the agreements of the given type again; another type than the one shown is ignored.
     */
    public void loadPaymentAgreementsAndRefreshView(String agreementType) {
        // A load already in progress blocks this call, so refreshes never start overlapping
        // requests. agreementType must not be null, because equals is called on it.
        if (isRunning() || !agreementType.equals(getArguments().getString(DATA_TYPE))) {
            return;
        }
        running();
        showProgressIndicator();
        AbstractResponseListener<PaymentAgreement[]> listener = new AbstractResponseListener<PaymentAgreement[]>(this) {
            @Override
            public void success(PaymentAgreement[] result) {
                showPaymentAgreements(result);
            }

            @Override
            public void done() {
                // Clears the indicator and the busy state set before the request once it has
                // ended.
                super.done();
                hideProgressIndicator();
                stopped();
            }
        };
        // Each known type string maps to one service call. EINVOICE, EINVOICE_MASTER and
        // EFAKTURA_SE use three different methods of EInvoiceService.
        switch (agreementType) {
            case "ECARD":
                ECardService.getEcardAgreements(listener);
                break;
            case "AVTALE_GIRO":
                AvtaleGiroService.getAvtaleGiroAgreements(listener);
                break;
            case "BS":
                BetalingsserviceService.getBetalingsServiceAgreements(listener);
                break;
            case "REGULAR_TRANSFER":
                RegularTransferService.getRegularTransferAgreements(listener);
                break;
            case "REGULAR_TRANSFER_3RD_PARTY":
                RegularPaymentService.getRegularPaymentAgreements(listener);
                break;
            case "EINVOICE":
                EInvoiceService.getEinvoiceAgreements(listener);
                break;
            case "EINVOICE_MASTER":
                EInvoiceService.getEinvoiceMasterAgreements(listener);
                break;
            case "EFAKTURA_SE":
                EInvoiceService.getEinvoiceAgreementsSE(listener);
                break;
            default:
                // No request is sent for an unknown type, so no done callback will reset the
                // state; it is reset here instead.
                stopped();
                hideProgressIndicator();
        }
    }

    private void showPaymentAgreements(PaymentAgreement[] paymentAgreements) {
        // The response can arrive after the sheet has been dismissed, and without a dialog there
        // is no view to update.
        if (getDialog() == null) {
            return;
        }
        ArrayList<PaymentAgreementItemViewModel> items = new ArrayList<>();
        // A null result is treated like an empty one: the list is cleared and the empty view is
        // shown.
        if (paymentAgreements != null) {
            for (PaymentAgreement paymentAgreement : paymentAgreements) {
                items.add(new PaymentAgreementItemViewModel(PaymentAgreementListFragment.VIEWTYPE_AGREEMENT,
                        paymentAgreement.getType(), paymentAgreement.getTitle(), paymentAgreement.getDescription(), paymentAgreement));
            }
        }
        mAdapter.setItems(items);
        // The empty view is in the dialog's view tree, so it is looked up through getDialog.
        getDialog().findViewById(android.R.id.empty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(PaymentAgreementItemViewModel item) {
        mListener.onPaymentAgreementSelected(item.getPaymentAgreement());
    }

    /**
     * The close button of the toolbar.
     */
    @Override
    public void onClick(View v) {
        // Only closes the sheet; the host gets no callback.
        dismiss();
    }
}
