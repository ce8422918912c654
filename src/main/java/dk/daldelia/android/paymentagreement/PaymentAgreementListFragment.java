/*
 * Loads all payment agreements through PaymentAgreementService and turns them into rows for a
 * RecyclerView. Each agreement type gets a section row with its count, followed by one action row
 * for each create action that getActionTitle can label. A section tap opens a sheet listing that
 * type, and an action tap starts the matching form from the activity so the result returns there.
 * The running flag from AbstractTaskFragment stops loads from overlapping, and
 * loadPaymentAgreementsAndRefreshView resets the service cache before loading.
 */
package dk.daldelia.android.paymentagreement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.paymentagreement.avtalegiro.AvtaleGiroSuggestionListActivity;
import dk.daldelia.android.paymentagreement.betalingsservice.BetalingsserviceFormActivity;
import dk.daldelia.android.paymentagreement.einvoice.CreateEfakturaSEActivity;
import dk.daldelia.android.paymentagreement.einvoicemaster.EinvoiceMasterFormActivity;
import dk.daldelia.android.paymentagreement.model.AllPaymentAgreements;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementSection;
import dk.daldelia.android.paymentagreement.regulartransfer.RegularTransferFormActivity;
import dk.daldelia.android.paymentagreement.service.PaymentAgreementService;

import java.util.ArrayList;

/**
 * Overview of the payment agreements: one row per agreement type (a tap opens the agreements of
 * that type) followed by the create actions the server offers.
 */
public class PaymentAgreementListFragment extends AbstractTaskFragment implements PaymentAgreementListAdapter.OnItemClickListener {

    /**
     * Host of the overview; the same callbacks serve the list by type and the details sheet.
     */
    public interface Callback {
        void onPaymentAgreementSelected(PaymentAgreement paymentAgreement);

        void onPaymentAgreementChanged(String agreementType, String message);

        void onPaymentAgreementDeleted(String agreementType, String message);
    }

    /**
     * Row kinds shared with PaymentAgreementListAdapter; onItemClick reacts only to section and
     * action rows.
     */
    static final int VIEWTYPE_SECTION = 0;
    static final int VIEWTYPE_AGREEMENT = 1;
    static final int VIEWTYPE_ACTION = 2;

    /**
     * Request code of the AvtaleGiro suggestions, read back by PaymentAgreementListActivity.
     */
    static final int REQUEST_CODE_AVTALE_GIRO = 901;

    private static final String TAG_PAYMENT_AGREEMENTS_SPECIFIC_LIST_FRAGMENT =
            PaymentAgreementListActivity.class.getName() + "TAG_PAYMENT_AGREEMENTS_SPECIFIC_LIST_FRAGMENT";

    private PaymentAgreementListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private View mEmptyView;

    public static PaymentAgreementListFragment newInstance() {
        return new PaymentAgreementListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_agreement_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is built once the activity exists, and the first load starts right away.
        mEmptyView = findViewById(android.R.id.empty);
        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        mAdapter = new PaymentAgreementListAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
        loadPaymentAgreements();
    }

    /**
     * Drops the cached lists and loads the overview again, after an agreement was created,
     * changed or deleted.
     */
    public void loadPaymentAgreementsAndRefreshView() {
        // Resetting the cache first makes the load below fetch from the server instead of reusing
        // the old overview.
        PaymentAgreementService.resetCache();
        loadPaymentAgreements();
    }

    private void loadPaymentAgreements() {
        // A load already in progress wins: a second call is ignored, not queued.
        if (isRunning()) {
            return;
        }
        running();
        showProgressIndicator();
        PaymentAgreementService.getAllPaymentAgreements(new AbstractResponseListener<AllPaymentAgreements>(this) {
            @Override
            public void success(AllPaymentAgreements result) {
                showPaymentAgreements(result);
            }

            @Override
            public void done() {
                // The spinner and the running flag are cleared here, after the base listener's own
                // handling.
                super.done();
                hideProgressIndicator();
                stopped();
            }
        });
    }

    private void showPaymentAgreements(AllPaymentAgreements allPaymentAgreements) {
        // The answer can arrive after the fragment has left its activity; then nothing is drawn.
        if (getActivity() == null) {
            return;
        }
        ArrayList<PaymentAgreementItemViewModel> items = new ArrayList<>();
        for (PaymentAgreementSection section : allPaymentAgreements.getAllPaymentAgreements()) {
            // A section without a list counts as 0. The count is shown as text, so three
            // agreements show "3".
            int count = section.getPaymentAgreements() == null ? 0 : section.getPaymentAgreements().size();
            items.add(new PaymentAgreementItemViewModel(VIEWTYPE_SECTION, section.getType(), section.getTitle(), String.valueOf(count)));
        }
        for (String action : allPaymentAgreements.getAvailableActions()) {
            String title = getActionTitle(action);
            // Actions without a title are dropped, so unknown or unconfigured actions get no row.
            if (title != null) {
                items.add(new PaymentAgreementItemViewModel(VIEWTYPE_ACTION, action, title, null));
            }
        }
        mAdapter.setItems(items);
        // The empty view shows only when there are neither sections nor actions.
        mEmptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The label of a create action, or null when this app or this country does not offer it.
     */
    private String getActionTitle(String action) {
        // The configuration is read on every call. The e-invoice master and AvtaleGiro actions
        // appear only when it has a form state for them.
        PaymentAgreementsConfiguration configuration = PaymentAgreementsConfigurationProvider.getPaymentAgreementsConfiguration();
        switch (action) {
            case PaymentAgreementAction.ACTION_CREATE_REGULARTRANSFER:
                return getString(R.string.payment_agreements_create_regulartransfer_action);
            case PaymentAgreementAction.ACTION_CREATE_REGULAR_TRANSFER_3RD_PARTY:
                return getString(R.string.payment_agreements_create_regularpayment_action);
            case PaymentAgreementAction.ACTION_CREATE_BETALINGSSERVICE:
                return getString(R.string.payment_agreements_create_betalingsservice_action);
            case PaymentAgreementAction.ACTION_CREATE_EINVOICE_MASTER:
                return configuration.getEinvoiceMasterFormState() == null ? null :
                        getString(R.string.payment_agreements_einvoicemaster_create_action_button);
            case PaymentAgreementAction.ACTION_CREATE_AVTALE_GIRO:
                return configuration.getNewAvtaleGiroFormState() == null ? null :
                        getString(R.string.payment_agreements_create_avtalegiro_action);
            case PaymentAgreementAction.ACTION_CREATE_EFAKTURA_SE:
                return getString(R.string.payment_agreements_efakturaSE_create_title);
            default:
                return null;
        }
    }

    @Override
    public void onItemClick(PaymentAgreementItemViewModel item) {
        if (item.getViewType() == VIEWTYPE_SECTION) {
            // Passes the section's agreement type and its row text to the sheet.
            PaymentAgreementSheetListFragment.newInstance(item.getAgreementType(), item.getText())
                    .show(getFragmentManager(), TAG_PAYMENT_AGREEMENTS_SPECIFIC_LIST_FRAGMENT);
        } else if (item.getViewType() == VIEWTYPE_ACTION) {
            startCreateAction(item.getAgreementType());
        }
    }

    /**
     * Starts the form of a create action for a result, which PaymentAgreementListActivity reads.
     */
    private void startCreateAction(String action) {
        Context context = getActivity();
        // The cases match getActionTitle, so every action row that is shown has a form here.
        // Regular transfer and third-party regular transfer share one form, told apart by the
        // boolean, while the efaktura SE screen starts without a result.
        switch (action) {
            case PaymentAgreementAction.ACTION_CREATE_REGULARTRANSFER:
                startForResult(RegularTransferFormActivity.getLauncherIntent(context, null, false),
                        RegularTransferFormActivity.REQUEST_CODE_REGULARTRANSFER_FORM);
                break;
            case PaymentAgreementAction.ACTION_CREATE_REGULAR_TRANSFER_3RD_PARTY:
                startForResult(RegularTransferFormActivity.getLauncherIntent(context, null, true),
                        RegularTransferFormActivity.REQUEST_CODE_REGULARTRANSFER_FORM);
                break;
            case PaymentAgreementAction.ACTION_CREATE_BETALINGSSERVICE:
                startForResult(BetalingsserviceFormActivity.getLauncherIntent(context, null),
                        BetalingsserviceFormActivity.REQUEST_CODE_BETALINGSSERVICE_FORM);
                break;
            case PaymentAgreementAction.ACTION_CREATE_EINVOICE_MASTER:
                startForResult(EinvoiceMasterFormActivity.getLauncherIntent(context, null),
                        EinvoiceMasterFormActivity.REQUEST_CODE_EINVOICE_MASTER_FORM);
                break;
            case PaymentAgreementAction.ACTION_CREATE_AVTALE_GIRO:
                startForResult(AvtaleGiroSuggestionListActivity.getLauncherIntent(context),
                        REQUEST_CODE_AVTALE_GIRO);
                break;
            case PaymentAgreementAction.ACTION_CREATE_EFAKTURA_SE:
                startActivity(CreateEfakturaSEActivity.getLauncherIntent(context));
                break;
        }
    }

    /**
     * Started from the activity, not the fragment, so that its onActivityResult gets the plain
     * request code.
     */
    private void startForResult(Intent intent, int requestCode) {
        getActivity().startActivityForResult(intent, requestCode);
    }
}
