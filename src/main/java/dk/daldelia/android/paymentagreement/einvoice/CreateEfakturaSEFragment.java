package dk.daldelia.android.paymentagreement.einvoice;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.paymentagreement.DividerItemDecoration;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.Provider;
import dk.daldelia.android.paymentagreement.service.EInvoiceService;
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper;

/***************************************************************************************************
 * CreateEfakturaSEFragment
 *==================================================================================================
 * Fragment that displays a list of providers
 * You search for and select a provider; the selection is passed on to the container activity.
 *
 */
public class CreateEfakturaSEFragment extends AbstractTaskFragment implements CreateEfakturaSEAdapter.Callback {

    /** instance variable constants. */
    protected static final String DATA_PROVIDER_LIST = CreateEfakturaSEFragment.class.getName() + "DATA_PROVIDER_LIST";

    /** instance variable constants. */
    protected static final String DATA_PROVIDER = CreateEfakturaSEFragment.class.getName() + "DATA_PROVIDER";

    private View mEmptyView;

    private RecyclerView mRecyclerView;

    private CreateEfakturaSEAdapter mCreateEfakturaSEAdapter;

    private Provider[] mProviders;

    private Callback callback;

    private Provider mProvider;

    /**
     * Create new instance of CreateEfakturaSEFragment.
     *
     * @return the fragment
     */
    public static CreateEfakturaSEFragment newInstance() {
        return new CreateEfakturaSEFragment();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The cast is to the concrete activity, so only CreateEfakturaSEActivity can host this
        // fragment.
        callback = (CreateEfakturaSEActivity) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.payment_agreement_create_efaktura_se_fragment, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mEmptyView = findViewById(android.R.id.empty);
        mRecyclerView = (RecyclerView) findViewById(R.id.searchResultList);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        mCreateEfakturaSEAdapter = new CreateEfakturaSEAdapter(this);
        mRecyclerView.setAdapter(mCreateEfakturaSEAdapter);
        SearchView searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String filterText) {
                // Every keystroke refilters; returning true marks the change as handled.
                mCreateEfakturaSEAdapter.getFilter().filter(filterText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(final String filterText) {
                return false;
            }
        });

        // Restored providers and selection avoid a new network call after rotation.
        if (savedInstanceState != null) {
            mProviders = (Provider[]) savedInstanceState.getSerializable(DATA_PROVIDER_LIST);
            mProvider = (Provider) savedInstanceState.getSerializable(DATA_PROVIDER);
        }
        // With no saved list the providers are fetched; otherwise the saved list is shown
        // directly.
        if (mProviders == null) {
            loadProviders();
        } else {
            onProvidersLoaded();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_PROVIDER_LIST, mProviders);
        outState.putSerializable(DATA_PROVIDER, mProvider);
    }

    /**
     * Load the providers. If succeeded then show the providers in the list.
     * If failed then show exception to the user.
     */
    private void loadProviders() {
        // Guards against a second concurrent load, e.g. when terms are accepted while a request is
        // still running.
        if (isRunning()) {
            return;
        }
        runAndShowProgressIndicator();
        EInvoiceService.getEinvoiceProvidersSE(new AbstractResponseListener<Provider[]>(this) {
            @Override
            public void success(final Provider[] providers) {
                mProviders = providers;
                onProvidersLoaded();
            }

            @Override
            public void apiException(final RestApiException restApiException) {
                SharedPaymentApiExceptionWrapper apiException = new SharedPaymentApiExceptionWrapper(restApiException);
                switch (apiException.getApiExceptionType()) {
                    // This error means terms are not yet accepted; the activity shows them and
                    // calls termsAccepted to reload.
                    case SIGN_UP_FOR_EINVOICE_SE:
                        callback.acceptTermsNeeded();
                        break;
                    default:
                        super.apiException(restApiException);
                }
            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
                stopped();
            }
        });
    }

    /**
     * When the list of providers are ready, populate the listview with the result.
     * If no providers returned then display the empty list view.
     */
    private void onProvidersLoaded() {
        // A null or empty server result shows the empty view instead of the list.
        if (mProviders == null || mProviders.length == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mCreateEfakturaSEAdapter.setProviders(mProviders);
        }
    }

    @Override
    public void filterResultNoProviders() {
        mRecyclerView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void filterResultWithProviders() {
        mRecyclerView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    @Override
    public void providerSelected(final Provider provider) {
        // Kept so getSelectedProviderId works after the confirmation dialog and is saved across
        // recreation.
        mProvider = provider;
        callback.providerSelected(provider);
    }

    /**
     * Method to call from the container activity when terms is accepted
     */
    public void termsAccepted() {
        loadProviders();
    }

    /**
     * Returns the selected provider id.
     *
     * @return provider id
     */
    public String getSelectedProviderId() {
        // Throws if no provider was selected; call only after providerSelected.
        return mProvider.getId();
    }
    /**
     * The Callback interface that will be implemented by the CreateEfakturaSEActivity.
     */
    public interface Callback {

        /**
         * Called when user clicks on a provider in the result list.
         * @param provider - the selected provider
         */
        void providerSelected(Provider provider);

        /**
         * Called when it is user action needed in order to accept the terms.
         */
        void acceptTermsNeeded();

        /**
         * Callback for informing the container activity that the EFI is created.
         */
        void eFakturaCreated();
    }
}
