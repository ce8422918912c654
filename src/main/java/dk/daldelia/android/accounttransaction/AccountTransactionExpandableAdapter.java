/*
 * Feeds an Android expandable list with an account's entries, split into up to three groups:
 * future payments, reservations and booked movements. Callers push data in through
 * addFuturePayments, addAccountTransaction and setTransactionList. Each of these updates the flat
 * lists and the per-group child lists held in mData, then calls notifyDataSetChanged. The adapter
 * also tracks a paging window: toDate moves back one period per load until it passes finalDate.
 * getFromDate and getToDate give the next range to request, and loadMore and empty report whether
 * more can be fetched. getGroupView and getChildView draw headers and rows from this state.
 */
package dk.daldelia.android.accounttransaction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Pair;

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

public class AccountTransactionExpandableAdapter extends BaseExpandableListAdapter {
    /**
     * Positions of each group inside mData. They are overwritten in the constructor to match the
     * group layout chosen there.
     */
    private int GROUP_INDEX_FUTURE_PAYMENTS = 0;
    private int GROUP_INDEX_RESERVED_PAYMENTS = 1;
    private int GROUP_INDEX_TRANSACTIONS = 2;
    /**
     * Set by adjustEmpty. It is true only when no entries of any kind exist and the window has
     * moved past finalDate.
     */
    private boolean empty = false;
    private boolean futurePaymentsLoaded = false;
    private boolean futurePaymentsLoading = false;
    /**
     * True while toDate is still after finalDate, which means older periods can still be
     * requested.
     */
    private boolean loadMore = false;
    private boolean initialLoad = false;
    /**
     * End of the next date range to query. It starts daysToloadBeforeToday days after the given
     * time and is moved back after each load.
     */
    private final Calendar toDate;
    private final CurrencyType accountCurrency;
    private final ArrayList<AccountTransaction> transactionsList;
    /**
     * Flat list in display order: future payments first, then reservations, then movements.
     * getMovementPosition relies on this order.
     */
    private final ArrayList<AccountTransaction> mainlist;
    private final ArrayList<AccountTransaction> futurepaymentsList;
    private final ArrayList<AccountTransaction> reservationList;
    /**
     * Oldest date the paging may reach. It is measured from the current clock at construction, not
     * from the toDate argument.
     */
    private final Calendar finalDate;
    private final int daysToLoad;
    private final int daysToloadBeforeToday;
    private final ActivityProvider activityProvider;
    private final boolean hideBalance;
    private final boolean isLiquidityZone;
    /**
     * Decides whether mData gets a future payments group at all. It is also read by nothing else
     * after construction.
     */
    private boolean mSupportFuturePayments;

    //group headers and the child list shown for each group
    private GroupData mFuturePaymentsGroupData;
    private GroupData mReservedPaymentsGroupData;
    private GroupData mTransactionsGroupData;
    /**
     * One pair per visible group: the header data and the children shown under it. These child
     * lists are separate copies, kept alongside the flat lists.
     */
    private List<Pair<GroupData, ArrayList<AccountTransaction>>> mData;

    public AccountTransactionExpandableAdapter(final int daysToLoad, final int maxDaysToLoad, final int daysToloadBeforeToday,
                                               final ActivityProvider actProvider, final CurrencyType accountCurrency, final boolean hideBalance, final boolean isLiquidityZone, final boolean supportFuturePayments) {
        // Uses the current time as the starting point of the paging window.
        this(daysToLoad, maxDaysToLoad, daysToloadBeforeToday, actProvider, System.currentTimeMillis(), accountCurrency, hideBalance, isLiquidityZone, supportFuturePayments);
    }

    public AccountTransactionExpandableAdapter(final int daysToLoad, final int maxDaysToLoad, final int daysToloadBeforeToday,
                                               final ActivityProvider actProvider, final long toDate, final CurrencyType accountCurrency, final boolean hideBalance, final boolean isLiquidityZone, final boolean supportFuturePayments) {
        super();
        this.daysToloadBeforeToday = daysToloadBeforeToday;
        this.activityProvider = actProvider;
        this.daysToLoad = daysToLoad;
        this.toDate = Calendar.getInstance();
        this.toDate.setTimeInMillis(toDate);
        // With daysToloadBeforeToday = 5, the window ends five days after the given time, so
        // upcoming entries fall inside the first query.
        this.toDate.add(Calendar.DAY_OF_MONTH, daysToloadBeforeToday);
        this.finalDate = Calendar.getInstance();
        this.finalDate.add(Calendar.DAY_OF_MONTH, -maxDaysToLoad);
        this.transactionsList = new ArrayList<>();
        this.mainlist = new ArrayList<>();
        this.futurepaymentsList = new ArrayList<>();
        this.reservationList = new ArrayList<>();
        this.accountCurrency = accountCurrency;
        this.isLiquidityZone = isLiquidityZone;
        // These colours are stored on the shared TransactionType values. getGroupView and
        // getChildView read them back, so getContext must already return an activity when the
        // adapter is built.
        AccountTransaction.TransactionType.FUTURE_PAYMENT.setBackgroundColor(ColorUtils.adjustAlpha(ColorUtils.getBaseColor(getContext()), 0.2f));
        AccountTransaction.TransactionType.RESERVATION.setBackgroundColor(0x12000000);

        this.hideBalance = hideBalance;
        this.mSupportFuturePayments = supportFuturePayments;

        // The group indices belong to this instance and are set by the constructor.
        // Without the future payments group there are only two groups, and the future and reserved
        // indices both map to 0, the reservation group. Every lookup through mData must use these
        // indices, never literal positions.
        if (!supportFuturePayments) {
            GROUP_INDEX_FUTURE_PAYMENTS = 0;
            GROUP_INDEX_RESERVED_PAYMENTS = 0;
            GROUP_INDEX_TRANSACTIONS = 1;
        } else {
            GROUP_INDEX_FUTURE_PAYMENTS = 0;
            GROUP_INDEX_RESERVED_PAYMENTS = 1;
            GROUP_INDEX_TRANSACTIONS = 2;
        }

        // Only the future payments header starts with a title. The other two start empty, which
        // makes getGroupView hide their headers.
        mFuturePaymentsGroupData = new GroupData(getContext().getString(R.string.transactions_futurePayments_label), getContext().getString(R.string.transactions_fetch_label));
        mReservedPaymentsGroupData = new GroupData("", "");
        mTransactionsGroupData = new GroupData("", "");

        // The pair order here must agree with the GROUP_INDEX values set just above.
        if (mSupportFuturePayments) {
            mData = new ArrayList<>(Arrays.asList(new Pair<>(mFuturePaymentsGroupData, new ArrayList<>()),
                    new Pair<>(mReservedPaymentsGroupData, new ArrayList<>()),
                    new Pair<>(mTransactionsGroupData, new ArrayList<>())));
        } else {
            mData = new ArrayList<>(Arrays.asList(new Pair<>(mReservedPaymentsGroupData, new ArrayList<>()),
                    new Pair<>(mTransactionsGroupData, new ArrayList<>())));
        }
    }

    /**
     * Replaces the movements while keeping the future payments and reservations already in
     * mainlist. It does not move toDate or recompute loadMore or empty.
     */
    public void setTransactionList(final List<Transaction> transactions) {
        this.transactionsList.clear();
        this.transactionsList.addAll(transactions);

        // Non-movement entries keep their position ahead of the new movements. This preserves the
        // mainlist order that getMovementPosition assumes.
        List<AccountTransaction> futureAndReservationList = new ArrayList<>();
        for (AccountTransaction transaction : mainlist) {
            if (transaction.getTransactionType() != AccountTransaction.TransactionType.MOVEMENT) {
                futureAndReservationList.add(transaction);
            }
        }
        futureAndReservationList.addAll(transactions);

        mainlist.clear();
        mainlist.addAll(futureAndReservationList);

        // Only the transactions group is rebuilt. The other groups keep their children.
        mData.get(GROUP_INDEX_TRANSACTIONS).second.clear();
        mData.get(GROUP_INDEX_TRANSACTIONS).second.addAll(transactionsList);

        notifyDataSetChanged();
    }

    public ArrayList<AccountTransaction> getTransactionsList() {
        return this.transactionsList;
    }


    public ArrayList<AccountTransaction> getReservationList() {
        return this.reservationList;
    }

    /**
     * Convenience overload that always moves toDate back after adding.
     */
    public void addAccountTransaction(final List<AccountTransaction> newTransactionList, final List<AccountTransaction> newReservationList) {
        addAccountTransaction(newTransactionList, newReservationList, true);
    }

    /**
     * Adds the given transactions, and the given reservations when nothing has been loaded yet.
     * If <code>modifyTodate</code> is set, <code>toDate</code> is moved back so the next period can be queried.
     *
     * @param newTransactionList list of transactions to be added
     */
    public void addAccountTransaction(final List<AccountTransaction> newTransactionList, final List<AccountTransaction> newReservationList, boolean modifyTodate) {
        // Reservations enter the flat lists only when nothing has been loaded yet, so they land
        // before any movement. Once future payments or earlier pages exist, this branch is
        // skipped.
        if (mainlist.size() == 0) {
            this.reservationList.addAll(newReservationList);
            this.mainlist.addAll(newReservationList);
        }
        this.transactionsList.addAll(newTransactionList);
        this.mainlist.addAll(newTransactionList);
        // The reservation group receives newReservationList on every call, whatever the check
        // above decided.
        mData.get(GROUP_INDEX_RESERVED_PAYMENTS).second.addAll(newReservationList);
        mData.get(GROUP_INDEX_TRANSACTIONS).second.addAll(newTransactionList);

        // The header gets its title only once reservations exist. Until then the title stays empty
        // and the header is hidden.
        if (reservationList.size() != 0) {
            mReservedPaymentsGroupData.setGroupTitle(getContext().getString(R.string.transactions_reservedPayments_label));
        }

        if (modifyTodate) {
            // The extra day keeps consecutive ranges from overlapping. With daysToLoad 30 and
            // toDate at today−31 after a first load, the next range runs from today−61 to
            // today−31.
            this.toDate.add(Calendar.DAY_OF_MONTH, -1 * (getDaysToLoad() + 1));
        }
        adjustEmpty();
        // Once toDate reaches or passes finalDate, loadMore turns false and callers stop paging.
        loadMore = this.toDate.after(finalDate);

        // Never reset afterwards, so isInitialLoad stays true after the first load.
        initialLoad = true;
        notifyDataSetChanged();
    }

    /**
     * Empty when nothing has been loaded and the whole period has been queried.
     */
    private void adjustEmpty() {
        // Because before is strict, a toDate exactly equal to finalDate does not yet count as
        // empty.
        this.empty = transactionsList.size() == 0 && this.toDate.before(finalDate) && futurepaymentsList.size() == 0 && this.reservationList.size() == 0;
    }

    /**
     * Adds future payments.
     *
     * @param tr list of account transactions to add
     */
    public void addFuturePayments(final AccountTransaction[] tr) {
        // Wraps the array as a fixed-size list and passes it to the list overload.
        this.addFuturePayments(Arrays.asList(tr));
    }

    //future payments are placed first in the main list
    public void addFuturePayments(final List<AccountTransaction> newTransactionList) {
        this.futurepaymentsList.addAll(newTransactionList);
        this.mainlist.addAll(0, newTransactionList);
        this.mData.get(GROUP_INDEX_FUTURE_PAYMENTS).second.addAll(newTransactionList);
        this.futurePaymentsLoaded = true;
        adjustEmpty();
        notifyDataSetChanged();
    }

    /**
     * Prefixes the spoken text with the future payment or reservation label followed by ": ".
     * Movements get no prefix, and a null text becomes an empty string.
     */
    private CharSequence createContentDescription(final TransactionType transactionType, final CharSequence text) {
        String contentDescription = transactionType == TransactionType.FUTURE_PAYMENT ? (getContext().getResources().getString(R.string.transactions_futurePayments_contentDescription) + ": ") : transactionType == TransactionType.RESERVATION ? (getContext().getResources().getString(R.string.transactions_reservation_contentDescription) + ": ") : "";

        return contentDescription + (text == null ? "" : text);
    }


    public ArrayList<AccountTransaction> getFuturepaymentsList() {
        return futurepaymentsList;
    }

    public boolean isFuturePaymentsLoading() {
        return this.futurePaymentsLoading;
    }

    public boolean isFuturePaymentsLoaded() {
        return futurePaymentsLoaded;
    }

    /**
     * The flag switches the future payments header between the progress bar and the second text.
     * getGroupView shows exactly one of the two.
     */
    public void showFuturePaymentsLoading(final boolean loading) {
        this.futurePaymentsLoading = loading;
        mFuturePaymentsGroupData.setShowRightAlignedProgressBar(loading);
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so the new text shows on the next redraw.
     */
    public void setFuturePaymentsSecondText(String secondText) {
        mFuturePaymentsGroupData.setSecondText(secondText);
    }

    public void setReservedPaymentsSecondText(String secondText) {
        mReservedPaymentsGroupData.setSecondText(secondText);
    }

    public boolean isInitialLoad() {
        return initialLoad;
    }

    public Date getToDate() {
        return this.toDate.getTime();
    }

    /**
     * Start of the next range: toDate minus getDaysToLoad days, but never earlier than one day
     * before finalDate. With daysToLoad 30, toDate today−31 and finalDate today−40, the raw start
     * today−61 is clamped to today−41.
     */
    public Date getFromDate() {
        final Calendar toDate = Calendar.getInstance();
        toDate.setTime(this.toDate.getTime());
        toDate.add(Calendar.DAY_OF_MONTH, -getDaysToLoad());
        if (toDate.before(finalDate)) {
            toDate.setTime(finalDate.getTime());
            toDate.add(Calendar.DAY_OF_MONTH, -1);
        }
        return toDate.getTime();
    }

    /**
     * Turns a position in mainlist into an index in transactionsList by skipping the leading
     * future payments and reservations. With 2 future payments, 1 reservation and mainPosition 5,
     * the result is 2. A result below zero means the position is not a movement.
     */
    public int getMovementPosition(final int mainPosition) {
        return mainPosition - futurepaymentsList.size() - reservationList.size();
    }

    /**
     * Every entry in futurepaymentsList is cast to FuturePaymentListItem, so only such items may
     * be added through addFuturePayments.
     */
    public FuturePaymentListItem[] getFuturePayments() {
        final ArrayList<FuturePaymentListItem> futureLIst = new ArrayList<>(futurepaymentsList.size());
        for (final AccountTransaction accountTransaction : futurepaymentsList) {
            futureLIst.add((FuturePaymentListItem) accountTransaction);
        }
        return futureLIst.toArray(new FuturePaymentListItem[futureLIst.size()]);
    }

    /**
     * While <code>toDate</code> lies in the future, the days before today plus 30 more days are loaded.
     *
     * @return the number of days to load
     */
    private int getDaysToLoad() {
        // Example: with daysToloadBeforeToday 5 and toDate still five days ahead, the first range
        // covers 35 days, which reaches today−30. Later ranges use daysToLoad.
        final Calendar c = Calendar.getInstance();
        if (c.getTimeInMillis() < toDate.getTimeInMillis()) {
            return daysToloadBeforeToday + 30;
        }
        return daysToLoad;
    }

    /**
     * All resources, inflaters and system services below are obtained through the provider each
     * time, not cached.
     */
    private Context getContext() {
        return this.activityProvider.getTaskActivity();
    }

    /**
     * Counts loaded movements only, excluding future payments and reservations.
     */
    public int getPagerCount() {
        return this.transactionsList != null ? this.transactionsList.size() : 0;
    }

    public boolean isLoadmore() {
        return loadMore;
    }

    public boolean isEmpty() {
        return empty;
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts the group's own child list in mData, not the flat lists.
        return mData.get(groupPosition).second.size();
    }

    @Override
    public GroupData getGroup(int groupPosition) {
        return mData.get(groupPosition).first;
    }

    @Override
    public AccountTransaction getChild(int groupPosition, int childPosition) {
        return mData.get(groupPosition).second.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Child ids repeat across groups. hasStableIds returning false tells the list not to rely on
     * them across data changes.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Views are recycled between groups, so both branches below reset every child view they
        // use.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.account_transactionlist_groupview, parent, false);
        }

        GroupData groupData = getGroup(groupPosition);
        // An empty title hides the whole header row. This is how the reservation group looks
        // before reservations exist, and how the transactions group always looks, since its title
        // is never set.
        if (groupData.getGroupTitle().isEmpty()) {
            TextView groupTitle = ViewHolder.getTextView(convertView, R.id.groupTitle);
            if (groupTitle.getVisibility() != View.GONE) {
                groupTitle.setVisibility(View.GONE);
            }

            TextView secondText = ViewHolder.getTextView(convertView, R.id.secondText);
            if (secondText.getVisibility() != View.GONE) {
                secondText.setVisibility(View.GONE);
            }

            ProgressBar rightAlignedProgressBar = (ProgressBar) ViewHolder.get(convertView, R.id.rightAlignedProgressBar);
            if (rightAlignedProgressBar.getVisibility() != View.GONE) {
                rightAlignedProgressBar.setVisibility(View.GONE);
            }

            ImageView groupExpandCollapseImage = (ImageView) ViewHolder.get(convertView, R.id.groupExpandCollapseImage);
            if (groupExpandCollapseImage.getVisibility() != View.GONE) {
                groupExpandCollapseImage.setVisibility(View.GONE);
            }
        } else {

            TextView groupTitle = ViewHolder.getTextView(convertView, R.id.groupTitle);
            groupTitle.setText(groupData.getGroupTitle());
            if (groupTitle.getVisibility() != View.VISIBLE) {
                groupTitle.setVisibility(View.VISIBLE);
            }
            //case for the reservation group, the second parms is empty ""
            TextView secondText = ViewHolder.getTextView(convertView, R.id.secondText);
            secondText.setText(groupData.getSecondText());
            // The second text and the progress bar share the same slot, so only one of them is
            // visible at a time.
            if (!groupData.isShowRightAlignedProgressBar()) {
                if (secondText.getVisibility() != View.VISIBLE) {
                    secondText.setVisibility(View.VISIBLE);
                }
            } else {
                if (secondText.getVisibility() != View.GONE) {
                    secondText.setVisibility(View.GONE);
                }
            }

            ProgressBar rightAlignedProgressBar = (ProgressBar) ViewHolder.get(convertView, R.id.rightAlignedProgressBar);
            if (groupData.isShowRightAlignedProgressBar()) {
                if (rightAlignedProgressBar.getVisibility() != View.VISIBLE) {
                    rightAlignedProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (rightAlignedProgressBar.getVisibility() != View.GONE) {
                    rightAlignedProgressBar.setVisibility(View.GONE);
                }
            }

            ImageView groupExpandCollapseImage = (ImageView) ViewHolder.get(convertView, R.id.groupExpandCollapseImage);
            // The arrow reflects the current expansion state passed in by the list on each bind.
            if (isExpanded) {
                groupExpandCollapseImage.setImageResource(R.drawable.ic_expand_less_black_24dp);
            } else {
                groupExpandCollapseImage.setImageResource(R.drawable.ic_expand_more_black_24dp);
            }
            if (groupExpandCollapseImage.getVisibility() != View.VISIBLE) {
                groupExpandCollapseImage.setVisibility(View.VISIBLE);
            }

            View groupLayout = ViewHolder.get(convertView, R.id.groupLayout);
            // Only the future payments and reservation headers get a tinted background. The
            // colours are the ones set in the constructor.
            if (groupPosition == GROUP_INDEX_FUTURE_PAYMENTS) {
                groupLayout.setBackgroundColor(TransactionType.FUTURE_PAYMENT.getBackgroundColor());
            } else if (groupPosition == GROUP_INDEX_RESERVED_PAYMENTS) {
                groupLayout.setBackgroundColor(TransactionType.RESERVATION.getBackgroundColor());
            }
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.transaction_item, parent, false);
        }
        final AccountTransaction accountTransaction = getChild(groupPosition, childPosition);

        TextView name = ViewHolder.getTextView(convertView, R.id.transactionName);
        final TextView date = ViewHolder.getTextView(convertView, R.id.date);

        // Entries with Straks clearing are labelled with a prefix and show their sign date. All
        // other entries show their booking date.
        if (accountTransaction.getDayClearing() != null && (accountTransaction.getDayClearing() == ClearingType.Straks)) {
            name.setText(getContext().getResources().getString(R.string.account_straksclearing_title) + ": " + accountTransaction.getText());
            date.setText(MobilebankConfiguration.getInstance().formatDate(accountTransaction.getSignDate()));
        } else {
            name.setText(accountTransaction.getText());
            date.setText(MobilebankConfiguration.getInstance().formatDate(accountTransaction.getDate()));
        }
        name.setContentDescription(createContentDescription(accountTransaction.getTransactionType(), name.getText()));

        final Amount amount = accountTransaction.getAmount();
        final TextView movementType = ViewHolder.getTextView(convertView, R.id.amount);
        String amountAndCurrency = getContext().getResources().getString(R.string.transactions_amountAndCurreny_label_android, MobilebankConfiguration.getInstance().formatAmount(amount, false));

        // The currency code is appended only when both currencies are known and differ from the
        // account's. A foreign-currency amount thus reads with its code, while a missing currency
        // falls back to the plain amount.
        if (amount.getCurrency() != null && accountCurrency != null && !amount.getCurrency().equals(this.accountCurrency)) {
            amountAndCurrency += (" " + amount.getCurrency());
        }

        movementType.setText(amountAndCurrency);
        // Negative amounts use the error text colour. Zero and positive amounts use the primary
        // colour.
        movementType.setTextColor(amount.getValue() < 0 ? ColorUtils.getErrorTextColor(getContext()) : ColorUtils.getPrimaryTextColor(getContext()));
        movementType.setContentDescription(getContext().getResources().getString(R.string.transactionDetails_amount_label) + " " + amountAndCurrency);

        final FrameLayout transactionItemFrame = (FrameLayout) ViewHolder.get(convertView, R.id.transaction_item_frame);

        final TextView availableAmount = ViewHolder.getTextView(convertView, R.id.availableAmount);
        final Amount balance = accountTransaction.getBalance();
        // The running balance shows only when the entry carries one and the account does not hide
        // balances.
        if ((balance != null) && !hideBalance) {
            transactionItemFrame.setForeground(null);
            availableAmount.setVisibility(View.VISIBLE);
            availableAmount.setText(getContext().getResources().getString(R.string.transactions_amountAndCurreny_label_android, MobilebankConfiguration.getInstance().formatAmount(balance, false)));
            availableAmount.setTextColor(balance.getValue() < 0 ? ColorUtils.getErrorTextColor(getContext()) : ColorUtils.getPrimaryTextColor(getContext()));
            availableAmount.setContentDescription(getContext().getResources().getString(R.string.transactionList_balance_label) + " " + availableAmount.getText());
        } else {
            availableAmount.setVisibility(View.GONE);
        }

        FrameLayout circleView = (FrameLayout) ViewHolder.get(convertView, R.id.spending_circleViewIcon);
        AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean accessibilityEnabled = accessibilityManager.isTouchExplorationEnabled();
        // The spending circle appears only for movements in the liquidity zone with the feature
        // on. It stays hidden while touch exploration is active.
        if (AccountTransactionConfigurationProvider.getInstance().isSpendingOverviewEnabled()
                && accountTransaction.getTransactionType() == TransactionType.MOVEMENT && isLiquidityZone
                && !accessibilityEnabled) {

            circleView.setVisibility(View.VISIBLE);
            // A recycled row may still hold the previous entry's circle, so it is cleared before a
            // new one is added.
            circleView.removeAllViews();
            // Only outgoing amounts can be recategorized. For others the listener is cleared so a
            // recycled row keeps no stale click action.
            if (accountTransaction.getAmount().getValue() < 0) {
                circleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = SpendingOverviewRecategorizationListActivity.getLauncherIntent(getContext(),
                                (HashMap) accountTransaction.getEntityKey(),
                                accountTransaction.getText(), accountTransaction.getSpendingOverviewCategoryLabel(),
                                accountTransaction.getSpendingOverviewSubCategoryLabel()
                        );

                        ((Activity) getContext()).startActivityForResult(intent, SpendingOverviewRecategorizationListActivity.REQUEST_CODE_RECATEGORIZATION);
                    }
                });
            } else {
                circleView.setOnClickListener(null);
            }

            // The icon is drawn only when its name resolves to a drawable in this package and it
            // has a colour. Otherwise the circle frame stays visible but empty.
            Icon icon = accountTransaction.getSpendingOverviewIcon();
            if (icon != null && icon.getName() != null && icon.getColor() != null) {
                int iconId = getContext().getResources().getIdentifier(icon.getName(), "drawable",
                        getContext().getPackageName());
                if (iconId != 0) { // 0 means the resource was not found
                    // The colour value is expected without a leading '#' and is prefixed here.
                    String background = "#" + icon.getColor();
                    SpendingOverviewCircle view = new SpendingOverviewCircle(getContext(), background, "#FFFFFF",
                            null, iconId);
                    circleView.addView(view);
                }
            }

        } else {
            circleView.setVisibility(View.GONE);
        }

        // Row tint comes from the entry's type, so future payments and reservations keep the
        // constructor's colours, also inside recycled rows.
        transactionItemFrame.setBackgroundColor(accountTransaction.getTransactionType().getBackgroundColor());

        return convertView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list deliver click events for every row.
        return true;
    }

    /**
     * Inner class to handle the data source for each group.
     */
    public class GroupData {
        /**
         * An empty string hides the header entirely. A null value would fail the isEmpty check in
         * getGroupView.
         */
        private String mGroupTitle;
        /**
         * Relevant when the right aligned progress bar is hidden.
         */
        private String mSecondText;
        /**
         * While true, the header shows a progress bar instead of the second text.
         */
        private boolean mShowRightAlignedProgressBar;

        public GroupData(String groupTitle, String secondText) {
            this.mGroupTitle = groupTitle;
            this.mSecondText = secondText;
        }

        public String getGroupTitle() {
            return mGroupTitle;
        }

        public void setGroupTitle(String groupTitle) {
            this.mGroupTitle = groupTitle;
        }

        public String getSecondText() {
            return mSecondText;
        }

        public void setSecondText(String secondText) {
            this.mSecondText = secondText;
        }

        public boolean isShowRightAlignedProgressBar() {
            return mShowRightAlignedProgressBar;
        }

        public void setShowRightAlignedProgressBar(boolean showRightAlignedProgressBar) {
            this.mShowRightAlignedProgressBar = showRightAlignedProgressBar;
        }
    }
}
