/*
 * Builds a dashboard card listing the user's credit cards. onWidgetCreated binds the list and
 * empty views and then calls loadCreditcards, which asks CreditCardService for the cards. On
 * success the array is kept in mCreditcards and turned into rows in the account list's style. The
 * tap handler and getWidgetActions both read mCreditcards and pass the whole array to
 * CreditcardListActivity, so neither has data before the first successful load.
 */
package dk.daldelia.mobilebank.creditcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AccountListItem;
import dk.daldelia.android.account.AccountListWidget;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.WidgetListRecyclerAdapterTwoRows;
import dk.daldelia.mobilebank.R;
import dk.daldelia.mobilebank.creditcard.model.CreditCardImpl;
import dk.daldelia.mobilebank.creditcard.model.CreditCardResponse;
import dk.daldelia.mobilebank.creditcard.service.CreditCardService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dashboard widget (type CREDITCARD) listing the user's credit cards; a tap opens the credit card
 * list screen.
 */
public class CreditcardWidget extends AbstractWidget implements WidgetListRecyclerAdapterTwoRows.Callback {

    private RecyclerView mRecyclerView;
    private View mEmptyView;
    /**
     * Null until the first success; after that it is never null, because a null response is stored
     * as an empty array.
     */
    private Account[] mCreditcards;

    public CreditcardWidget(final String id, final boolean expanded, final Map<String, Object> arguments) {
        super(id, expanded, arguments);
    }

    @Override
    protected View onCreateView(final ViewGroup parent, final Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.account_list_widget, parent, false);
    }

    @Override
    public void onWidgetCreated(final Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);
        mRecyclerView = (RecyclerView) findViewById(R.id.accountListWidgetRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mEmptyView = findViewById(android.R.id.empty);
        // Must come after the views are bound, because onCreditcardsLoaded writes to both of them.
        loadCreditcards();
    }

    private void loadCreditcards() {
        // running() marks a load as begun before the request goes out, so a second call, such as a
        // retry, sends no duplicate request while the first is marked.
        if (isRunning()) {
            return;
        }
        running();
        // The lambda is the listener's retry action: it reruns this method, which the guard above
        // skips while a load is still marked running.
        CreditCardService.getCreditCards(new WidgetResponseListener<CreditCardResponse>(this, v -> loadCreditcards()) {
            @Override
            public void success(final CreditCardResponse result) {
                // toArray with a zero-length Account array returns an array sized to the response,
                // e.g. three cards give Account[3]. A null response becomes Account[0], so the
                // empty view shows.
                mCreditcards = result == null ? new Account[0] : result.toArray(new Account[0]);
                onCreditcardsLoaded();
            }

            @Override
            public void done() {
                super.done();
                CreditcardWidget.this.done();
            }
        });
    }

    private void onCreditcardsLoaded() {
        final AccountListWidget.State state = AccountConfigurationProvider.getInstance().getAccountListWidgetState();
        final List<AccountListItem> items = new ArrayList<>();
        for (final Account creditcard : mCreditcards) {
            // Every loaded Account must be a CreditCardImpl or the cast throws ClassCastException;
            // the shared list state turns each one into an account list row.
            items.add(state.getAccountListItem(getContext(), (CreditCardImpl) creditcard));
        }
        // With zero cards the empty view shows and an adapter over the empty list is still set, so
        // no rows from an earlier load stay on screen.
        mEmptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        mRecyclerView.setAdapter(new WidgetListRecyclerAdapterTwoRows<>(items, this));
    }

    @Override
    public <T extends ListItemModel<?>> void onItemSelected(final T item, final int position) {
        // Item and position are ignored: any row opens the full credit card list rather than the
        // tapped card.
        startActivity(CreditcardListActivity.getLauncherIntent(getContext(), mCreditcards));
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.creditcard_title);
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return 0;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return null;
    }

    @Override
    public boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isCreditCard();
    }

    @Override
    public boolean isWidgetAvailable(final WidgetServiceConfigurationModel operationalStatusConfiguration) {
        return true;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        final ArrayList<WidgetAction> actions = new ArrayList<>();
        // No action is offered before the first successful load, because the intent needs the card
        // array.
        if (mCreditcards != null) {
            actions.add(new WidgetAction() {
                @Override
                public Intent getAction() {
                    // mCreditcards is read when the action runs, not when it is built, so a later
                    // reload is picked up.
                    return CreditcardListActivity.getLauncherIntent(context, mCreditcards);
                }

                @Override
                public CharSequence getlabel() {
                    return context.getResources().getString(R.string.creditcard_title);
                }

                @Override
                public int getOverviewCount(final Overview overview) {
                    return -1;
                }
            });
        }
        return actions;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }
}
