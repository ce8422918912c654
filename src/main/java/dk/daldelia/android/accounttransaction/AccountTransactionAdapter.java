/*
 * Backs a paged list of account entries drawn from three sources: future payments, reservations
 * and movements. All displayed entries live in mainlist, and each kind is also kept in its own
 * list. Future payments are inserted at the head, reservations are added only while mainlist is
 * empty, and movements are appended; getMovementPosition and getReservationPosition assume the
 * order future payments, reservations, movements. A rolling toDate moves back with each added
 * batch, and loading continues while it is still after finalDate. getView binds each entry's name,
 * date, amount, optional balance and, in liquidity zones, a spending-category circle.
 */
package dk.daldelia.android.accounttransaction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import dk.daldelia.android.ListViewPagerAdapter;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.account.model.ClearingType;
import dk.daldelia.android.accounttransaction.model.AccountTransaction;
import dk.daldelia.android.accounttransaction.model.AccountTransaction.TransactionType;
import dk.daldelia.android.accounttransaction.model.FuturePaymentListItem;
import dk.daldelia.android.accounttransaction.model.Icon;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.spendingoverview.barometer.SpendingOverviewCircle;
import dk.daldelia.android.accounttransaction.spendingoverview.recategorization.SpendingOverviewRecategorizationListActivity;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.util.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AccountTransactionAdapter extends ListViewPagerAdapter {

    /**
     * Holds movements only; its size is the pager count, while mainlist also holds future payments
     * and reservations.
     */
    private final ArrayList<AccountTransaction> transactionsList;
    private final ArrayList<AccountTransaction> futurepaymentsList;
    private final ArrayList<AccountTransaction> reservationList;
    /**
     * The list actually shown; getCount and getItem both read from it.
     */
    private final ArrayList<AccountTransaction> mainlist;
    /**
     * End of the next window to fetch; each batch added with modifyTodate moves it back by
     * getDaysToLoad() + 1 days.
     */
    private final Calendar toDate;
    private final int daysToloadBeforeToday;
    private final int daysToLoad;
    private final ActivityProvider activityProvider;
    private final CurrencyType accountCurrency;
    private boolean empty = false;
    private boolean futurePaymentsLoaded = false;
    private final boolean hideBalance;
    /**
     * Oldest date the adapter will page back to, fixed at construction time.
     */
    private final Calendar finalDate;
    private boolean loadMore = false;
    private final boolean isLiquidityZone;
    /**
     * Set by the first addAccountTransaction call; clear does not reset it.
     */
    private boolean initialLoad = false;

    /**
     * Creates an AccountTransactionAdapter
     *
     * @param daysToLoad            the number of days to to load
     * @param maxDaysToLoad         the rolling final day when fetching movements
     * @param daysToloadBeforeToday the number of days to load before today
     * @param actProvider           the current activity provider
     * @param accountCurrency       the currency used for the current accounts
     * @param isLiquidityZone       defines if this accounttransactionadapter is used in a liquidityzone
     */
    public AccountTransactionAdapter(int daysToLoad, int maxDaysToLoad, int daysToloadBeforeToday, ActivityProvider actProvider, long startDate, CurrencyType accountCurrency, boolean hideBalance, boolean isLiquidityZone) {
        super();
        this.daysToloadBeforeToday = daysToloadBeforeToday;
        this.activityProvider = actProvider;
        this.daysToLoad = daysToLoad;
        this.toDate = Calendar.getInstance();
        this.toDate.setTimeInMillis(startDate);
        // The first window can end in the future: with startDate now and daysToloadBeforeToday 5,
        // toDate starts five days ahead.
        this.toDate.add(Calendar.DAY_OF_MONTH, daysToloadBeforeToday);
        this.finalDate = Calendar.getInstance();
        // With maxDaysToLoad 90, finalDate is 90 days before the moment the adapter was built.
        this.finalDate.add(Calendar.DAY_OF_MONTH, -maxDaysToLoad);
        this.transactionsList = new ArrayList<AccountTransaction>();
        this.mainlist = new ArrayList<AccountTransaction>();
        this.futurepaymentsList = new ArrayList<AccountTransaction>();
        this.reservationList = new ArrayList<AccountTransaction>();
        this.accountCurrency = accountCurrency;
        this.isLiquidityZone = isLiquidityZone;
        // The colours are stored on the shared enum constants, so they apply to every use of
        // TransactionType, not just this adapter. getContext is usable here only because
        // activityProvider was assigned above.
        TransactionType.FUTURE_PAYMENT.setBackgroundColor(ColorUtils.adjustAlpha(ColorUtils.getBaseColor(getContext()), .2f));
        TransactionType.RESERVATION.setBackgroundColor(0x09000000);
        this.hideBalance = hideBalance;
    }

    /**
     * Creates an AccountTransactionAdapter starting from the current time
     *
     * @param daysToLoad            the number of days to to load
     * @param maxDaysToLoad         the rolling final day when fetching movements
     * @param daysToloadBeforeToday the number of days to load before today
     * @param actProvider           the current activity provider
     * @param accountCurrency       the currency used for the current account
     * @param isLiquidityZone       defines if this accounttransactionadapter is used in a liquidityzone
     */
    public AccountTransactionAdapter(int daysToLoad, int maxDaysToLoad, int daysToloadBeforeToday, final ActivityProvider
            actProvider, CurrencyType accountCurrency, boolean hideBalance, boolean isLiquidityZone) {
        this(daysToLoad, maxDaysToLoad, daysToloadBeforeToday, actProvider, System.currentTimeMillis(), accountCurrency, hideBalance, isLiquidityZone);
    }

    /**
     * Resets the adapter for a fresh load; toDate returns to the current time without the
     * daysToloadBeforeToday offset the constructor applied.
     */
    public void clear() {
        loadMore = false;
        empty = false;
        futurePaymentsLoaded = false;
        // Removing a list's own elements from itself empties it.
        mainlist.removeAll(mainlist);
        transactionsList.removeAll(transactionsList);
        futurepaymentsList.removeAll(futurepaymentsList);
        reservationList.clear();
        toDate.setTimeInMillis(System.currentTimeMillis());
        notifyDataSetChanged();
    }

    /**
     * Sets the transaction list, keeping the non-movement entries already shown
     *
     * @param mTransactions the transactions to add
     */
    public void setTransactionList(List<Transaction> mTransactions) {
        transactionsList.clear();
        transactionsList.addAll(mTransactions);
        ArrayList<AccountTransaction> oldtransactions = new ArrayList<AccountTransaction>();
        for (AccountTransaction tran : mainlist) {
            if (tran.getTransactionType() != TransactionType.MOVEMENT) {
                oldtransactions.add(tran);
            }
        }
        oldtransactions.addAll(mTransactions);
        mainlist.clear();
        mainlist.addAll(oldtransactions);
        notifyDataSetChanged();
    }

    /**
     * Gets a the transactions list
     *
     * @return all movement transactions
     */
    public ArrayList<AccountTransaction> getTransactionsList() {
        return transactionsList;
    }

    /**
     * Gets a the reservation list
     *
     * @return all reservations
     */
    public ArrayList<AccountTransaction> getReservationList() {
        return reservationList;
    }

    /**
     * Adds all transactions + reservations (will be first in the list).
     * <p/>
     * Reservations are only added while the list is still empty.
     *
     * @param newTransactionList the transactions to add
     * @param newReservationList the reservations to add
     */
    public void addAccountTransaction(final List<AccountTransaction> newTransactionList, final List<AccountTransaction> newReservationList) {
        this.addAccountTransaction(newTransactionList, newReservationList, true);
    }

    /**
     * Adds all transactions + reservations (will be first in the list).
     * <p/>
     * Reservations are only added while the list is still empty.
     *
     * @param newTransactionList the transactions to add
     * @param newReservationList the reservations to add
     * @param modifyTodate       Should the toDate be modified (should be true for loadmore)
     */
    public void addAccountTransaction(final List<AccountTransaction> newTransactionList, final List<AccountTransaction> newReservationList, boolean modifyTodate) {

        // Reservations are taken only on the first batch; if future payments or an earlier batch
        // are already in mainlist, newReservationList is ignored.
        if (mainlist.size() == 0) {
            reservationList.addAll(newReservationList);
            mainlist.addAll(newReservationList);
        }

        transactionsList.addAll(newTransactionList);
        mainlist.addAll(newTransactionList);

        if (modifyTodate) {
            // The extra day keeps windows from overlapping: with daysToLoad 30 and a past toDate,
            // getFromDate is toDate − 30 and the next toDate becomes toDate − 31, the day before.
            toDate.add(Calendar.DAY_OF_MONTH, (-getDaysToLoad() + -1));
        }
        adjustEmpty();

        // Paging stops once toDate has reached or passed finalDate.
        this.loadMore = toDate.after(finalDate);
        this.initialLoad = true;
        notifyDataSetChanged();
    }

    private void adjustEmpty() {
        // Empty means no entries of any kind and no window left to load; while toDate is still
        // after finalDate the list is not reported empty.
        empty = transactionsList.size() == 0 && (toDate.before(finalDate)) && futurepaymentsList.size() == 0 && reservationList.size() == 0;
    }

    public void addFuturePayments(final AccountTransaction[] futurePayments) {
        addFuturePayments(Arrays.asList(futurePayments));
    }

    public void addFuturePayments(final List<AccountTransaction> newTransactionList) {
        futurepaymentsList.addAll(newTransactionList);
        // Inserting at index 0 puts future payments ahead of everything; a second call puts the
        // newer batch ahead of the older one.
        mainlist.addAll(0, newTransactionList);
        this.futurePaymentsLoaded = true;
        adjustEmpty();
        notifyDataSetChanged();
    }


    /** {@inheritDoc} */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views keep their old state, so every field, visibility and listener below is
        // set on each bind, in both branches of each condition.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.transaction_item, parent, false);

        }
        final AccountTransaction transaction = getItem(position);

        TextView transanctionName = ViewHolder.getTextView(convertView, R.id.transactionName);
        TextView transactionDate = ViewHolder.getTextView(convertView, R.id.date);

        // Immediate-clearing entries show a prefixed title and the sign date instead of the
        // booking date.
        if (transaction.getDayClearing() != null && transaction.getDayClearing() == ClearingType.Straks) {
            transanctionName.setText(getContext().getResources().getString(R.string.account_straksclearing_title) + ": " + transaction.getText());
            transactionDate.setText(MobilebankConfiguration.getInstance().formatDate(transaction.getSignDate()));
        } else {
            transanctionName.setText(transaction.getText());
            transactionDate.setText(MobilebankConfiguration.getInstance().formatDate(transaction.getDate()));
        }
        // Screen readers hear the type prefix from createContentDescription before the name.
        transanctionName.setContentDescription(createContentDescription(transaction.getTransactionType(), transanctionName.getText()));

        final Amount ammount = transaction.getAmount();

        final TextView amountView = ViewHolder.getTextView(convertView, R.id.amount);
        String amountString = getContext().getResources().getString(R.string.transactions_amountAndCurreny_label_android, MobilebankConfiguration.getInstance().formatAmount(ammount, false));

        // The currency code is appended only when both currencies are known and differ from the
        // account's.
        if (ammount.getCurrency() != null && accountCurrency != null && !ammount.getCurrency().equals(accountCurrency)) {
            amountString = amountString + " " + ammount.getCurrency();
        }
        amountView.setText(amountString);

        // Negative amounts use the error colour, zero and positive the primary colour.
        amountView.setTextColor(ammount.getValue() < 0 ? ColorUtils.getErrorTextColor(getContext()) : ColorUtils.getPrimaryTextColor(getContext()));

        amountView.setContentDescription(getContext().getResources().getString(R.string.transactionDetails_amount_label) + " " + amountString);

        final FrameLayout frameLayout = (FrameLayout) ViewHolder.get(convertView, R.id.transaction_item_frame);

        final TextView availableAmountView = ViewHolder.getTextView(convertView, R.id.availableAmount);

        Amount balance = transaction.getBalance();
        // The foreground is cleared only when a balance is shown; the hidden branch leaves it
        // unchanged.
        if (balance != null && !hideBalance) {
            frameLayout.setForeground(null);
            availableAmountView.setVisibility(View.VISIBLE);
            availableAmountView.setText(getContext().getResources().getString(R.string.transactions_amountAndCurreny_label_android, MobilebankConfiguration.getInstance().formatAmount(balance, false)));
            availableAmountView.setTextColor(balance.getValue() < 0 ? ColorUtils.getErrorTextColor(getContext()) : ColorUtils.getPrimaryTextColor(getContext()));
            availableAmountView.setContentDescription(getContext().getResources().getString(R.string.transactionList_balance_label) + " " + availableAmountView.getText());
        } else {
            availableAmountView.setVisibility(View.GONE);
        }

        final FrameLayout circleView = (FrameLayout) ViewHolder.get(convertView, R.id.spending_circleViewIcon);

        final AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        final boolean isTouchExplorationEnabled = am.isTouchExplorationEnabled();
        // Requires AccountTransactionConfigurationProvider to have been given a configuration,
        // since getInstance returns null until then. The circle is shown only for movements in a
        // liquidity zone when touch exploration is off.
        if (AccountTransactionConfigurationProvider.getInstance().isSpendingOverviewEnabled() && transaction.getTransactionType() == TransactionType.MOVEMENT && isLiquidityZone && !isTouchExplorationEnabled) {
            circleView.setVisibility(View.VISIBLE);
            // Drops the circle left over from the entry this recycled view showed before.
            circleView.removeAllViews();
            // Only expenses (negative amounts) open recategorization; the listener is cleared
            // otherwise so a recycled view does not keep a stale one.
            if (transaction.getAmount().getValue() < 0) {
                circleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The context must be an Activity for the cast below; the result comes
                        // back to that activity's onActivityResult under
                        // REQUEST_CODE_RECATEGORIZATION.
                        final Intent recategorizeListActivityintent = SpendingOverviewRecategorizationListActivity.getLauncherIntent(getContext(), (HashMap) transaction.getEntityKey(), transaction
                                        .getText(), transaction.getSpendingOverviewCategoryLabel(), transaction.getSpendingOverviewSubCategoryLabel()
                        );
                        ((Activity) getContext()).startActivityForResult(recategorizeListActivityintent, SpendingOverviewRecategorizationListActivity.REQUEST_CODE_RECATEGORIZATION);
                    }
                });
            } else {
                circleView.setOnClickListener(null);
            }
            final Icon icon = transaction.getSpendingOverviewIcon();

            if (icon != null && icon.getName() != null && icon.getColor() != null) {
                String iconName = icon.getName();
                // getIdentifier returns 0 when no drawable of that name exists in the package, and
                // then no circle is added.
                int drawableId = getContext().getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
                if (drawableId != 0) {
                    final SpendingOverviewCircle circle = new SpendingOverviewCircle(getContext(), "#" + icon.getColor(), "#FFFFFF", null, drawableId);
                    circleView.addView(circle);
                }

            }
        } else {
            circleView.setVisibility(View.GONE);
        }
        // Each row's background comes from its type's colour, so future payments and reservations
        // stand out from movements.
        frameLayout.setBackgroundColor(transaction.getTransactionType().getBackgroundColor());
        return convertView;
    }

    /**
     * Adds a spoken prefix for future payments and reservations; movements get none, and null text
     * leaves only the prefix.
     */
    private CharSequence createContentDescription(TransactionType transactionType, CharSequence trimmedText) {
        String startText = "";
        if (transactionType == TransactionType.FUTURE_PAYMENT) {
            startText = getContext().getResources().getString(R.string.transactions_futurePayments_contentDescription) + ": ";
        } else if (transactionType == TransactionType.RESERVATION) {
            startText = getContext().getResources().getString(R.string.transactions_reservation_contentDescription) + ": ";
        }

        return startText + (trimmedText == null ? "" : trimmedText);
    }


    public ArrayList<AccountTransaction> getFuturepaymentsList() {
        return futurepaymentsList;
    }

    public boolean isFuturePaymentsLoaded() {
        return futurePaymentsLoaded;
    }


    /** {@inheritDoc} */
    public int getCount() {
        return mainlist != null ? mainlist.size() : 0;
    }

    /** {@inheritDoc} */
    @Override
    public int getPagerCount() {
        // Counts movements only, so the pager ignores future payments and reservations.
        return transactionsList != null ? transactionsList.size() : 0;
    }

    /** {@inheritDoc} */
    public AccountTransaction getItem(int position) {
        return mainlist != null ? mainlist.get(position) : null;
    }

    /** {@inheritDoc} */
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isLoadmore() {
        return this.loadMore;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEmpty() {
        return this.empty;
    }

    public boolean isInitialLoad() {
        return initialLoad;
    }

    public Date getToDate() {
        return toDate.getTime();
    }

    /**
     * Start of the window ending at toDate, clamped to one day before finalDate. Example: toDate
     * day 0, window 30, finalDate day −20 gives day −30, which is before finalDate, so day −21 is
     * returned.
     */
    public Date getFromDate() {
        final Calendar c = Calendar.getInstance();
        c.setTime(toDate.getTime());
        c.add(Calendar.DAY_OF_MONTH, -getDaysToLoad());
        if (c.before(finalDate)) {
            c.setTime(finalDate.getTime());
            c.add(Calendar.DATE, -1);
        }
        return c.getTime();
    }

    /**
     * Subtracts the entries placed ahead of movements in mainlist; a position inside those entries
     * gives a negative result.
     */
    public int getMovementPosition(int mainlistPos) {
        return mainlistPos - futurepaymentsList.size() - reservationList.size();
    }

    /**
     * Subtracts the future payments at the head of mainlist, giving the index among reservations.
     */
    public int getReservationPosition(int mainlistPos) {
        return mainlistPos - futurepaymentsList.size();
    }

    public FuturePaymentListItem[] getFuturePayments() {

        final ArrayList<FuturePaymentListItem> futurepaymentFooterList = new ArrayList<FuturePaymentListItem>(futurepaymentsList.size());

        for (AccountTransaction accountTran : futurepaymentsList) {
            // Every stored future payment must be a FuturePaymentListItem, or this cast throws
            // ClassCastException.
            futurepaymentFooterList.add((FuturePaymentListItem) accountTran);

        }
        final FuturePaymentListItem[] futurepaymentfooter = futurepaymentFooterList.toArray(new FuturePaymentListItem[futurepaymentFooterList.size()]);

        return futurepaymentfooter;
    }

    private int getDaysToLoad() {
        // While toDate is still in the future the window is daysToloadBeforeToday + 30 days, e.g.
        // 35 for 5; once it is in the past, daysToLoad is used.
        if (Calendar.getInstance().getTimeInMillis() < toDate.getTimeInMillis()) {
            return daysToloadBeforeToday + 30;
        }
        return daysToLoad;
    }

    private Context getContext() {
        // Resolved on every call, so it follows whichever activity the provider currently reports.
        return activityProvider.getTaskActivity();
    }


}
