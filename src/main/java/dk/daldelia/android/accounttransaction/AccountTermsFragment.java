/*
 * Loads an account's terms through the TaskProvider given to TaskManagerFragment and shows them as
 * one flat list. Each presentation model adds a header row followed by its label/value rows. The
 * rows live in the adapter, are saved with the instance state and are restored in
 * onActivityCreated. isLoaded reports to the base class whether the adapter already holds rows.
 */
package dk.daldelia.android.accounttransaction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountTerms;
import dk.daldelia.android.account.model.TermsContextModel;
import dk.daldelia.android.account.model.TermsPresentationModel;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.ui.LabelValueAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class AccountTermsFragment extends TaskManagerFragment<Void, AccountTerms> implements ActivityProvider {

    /**
     * This argument key holds the whole Account object, whose entity key is read when loading.
     */
    private static final String ENTITY_KEY = "account_no";
    private static final String ACCOUNT_NAME = "ACCOUNT_NAME";

    /**
     * The key under which the adapter's rows are saved and restored.
     */
    private static final String DATA_DATASET = "DATA_DATASET";
    private LabelValueAdapter mAccountTermsListAdapter;

    public static AccountTermsFragment newInstance(Account account, String accountName) {
        AccountTermsFragment fragment = new AccountTermsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ENTITY_KEY,account);
        args.putString(ACCOUNT_NAME,accountName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (inflater.inflate(R.layout.account_terms, container, false));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created only once per fragment instance, so rows survive a view being
        // recreated on the same instance.
        if (mAccountTermsListAdapter == null) {
            mAccountTermsListAdapter = new LabelValueAdapter(getActivity());
        }
        ((ListView) getView().findViewById(R.id.list)).setAdapter(mAccountTermsListAdapter);
        if (savedInstanceState != null) {
            // State saved before loading holds no pairs, so restoring only applies non-null pairs.
            LabelValuePair[] array = (LabelValuePair[]) getSerializable(DATA_DATASET, savedInstanceState);
            if (array != null) {
                // The restored array is copied into a mutable ArrayList before being handed to the
                // adapter.
                ArrayList<LabelValuePair> accountTerms = new ArrayList<>(Arrays.asList(array));
                mAccountTermsListAdapter.setValuePairs(accountTerms);
            }
        }
    }

    @Override
    protected TaskProvider<Void, AccountTerms> getTaskProvider() {
        return new TaskProvider<Void, AccountTerms>() {
            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, AccountTerms> loadData(AbstractResponseListener<AccountTerms> listener) {
                // The account is read from the arguments at load time, and its entity key is
                // passed to the service.
                return AccountService.getAccountTerms(listener, ((Account) getArguments().getSerializable(ENTITY_KEY)).getEntityKey());
            }

            @Override
            public void dataLoaded(AccountTerms terms) {
                // A null result leaves the list as it was.
                if(terms != null) {
                    displayAccountTerms(terms);
                }
            }
        };
    }

    @Override
    protected boolean isLoaded() {
        // Loaded means the adapter has a non-null row list. An empty list still counts as loaded.
        return mAccountTermsListAdapter != null && mAccountTermsListAdapter.getValuePairs() != null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before any data arrives this saves null, which the restore path skips.
        outState.putSerializable(DATA_DATASET,mAccountTermsListAdapter.getValuePairs());
    }

    @Override
    protected boolean isFragmentVisible() {
        return true;
    }

    private void displayAccountTerms(AccountTerms terms) {
        ArrayList<LabelValuePair> termsPairList = new ArrayList<>();
        for (TermsPresentationModel presentationModel : terms.getAccountTermsPresentationModels()) {
            // A single-argument pair forms a header row. Two models with 3 and 2 context entries
            // give 2 headers plus 5 rows, 7 in all.
            termsPairList.add(new LabelValuePair(presentationModel.getHeaderText()));
            for (TermsContextModel model : presentationModel.getAccountTermsContextModels()) {
                termsPairList.add(new LabelValuePair(model.getLabelValuePair().getLabel(), model.getLabelValuePair().getValue()));
            }
        }
        // Replaces the adapter's previous rows entirely.
        mAccountTermsListAdapter.setValuePairs(termsPairList);
    }
}
