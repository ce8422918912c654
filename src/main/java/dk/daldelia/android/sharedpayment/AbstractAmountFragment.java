/*
 * Base fragment for entering a money amount on a numeric keypad, held as a long in hundredths of
 * the currency unit. Digits, delete, long-press clear and typed or pasted text all change
 * numericAmount and then call notifyDataSetChanged. That call reformats the display, enables the
 * primary key according to isValid, shows the remaining limit, and informs changed() and the host
 * activity. The host activity must implement OnAmountChangedListener and OnNavigationListener.
 * Subclasses supply onCreateView(Bundle), changed and isValid, and may override getMaximumLimit.
 */
package dk.daldelia.android.sharedpayment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.keyboard.OnNumberPressedListenerHelper;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.ui.TextViewWithCopyPaste;
import dk.daldelia.android.wizard.NavigationButtonHandling;
import dk.daldelia.android.wizard.OnNavigationListener;

public abstract class AbstractAmountFragment extends AbstractTaskFragment {

    private static final String DATA_ACCOUNT = AbstractAmountFragment.class.getName() + ".Account";
    private static final String DATA_AMOUNT = AbstractAmountFragment.class.getName() + ".Amount";
    private static final String DATA_SHOW_ORE = AbstractAmountFragment.class.getName() + ".UseOre";
    private static final String DATA_PURE_WIZARD = AbstractAmountFragment.class.getName() + ".PureWizard";

    /**
     * Amount in hundredths, e.g. 12.34 is stored as 1234.
     */
    private long numericAmount;
    private TextView remainingAmount;
    private TextView status;

    private Account account;
    private NumericKeyboard keyboard;
    private OnAmountChangedListener changedListener;
    /**
     * When true, a digit that pushes the amount over getMaximumLimit is rejected and the
     * remaining-limit text is kept up to date.
     */
    private boolean limitDefined = true;
    /**
     * When false, digits enter whole units and the display leaves out the fractional part.
     */
    private boolean showOre = true;
    private TextViewWithCopyPaste mAmountTextViewWithCopyPaste;
    OnNavigationListener navigationListener;

    private final TextViewWithCopyPaste.OnInnerTextChangedListener mOnInnerTextChangedListener = new TextViewWithCopyPaste.OnInnerTextChangedListener() {

        @Override
        public void textChanged(String text) {
            // Parses the text as whole units and converts it to hundredths, with rounding
            // absorbing floating-point error, e.g. "12.34" gives 1234; text that does not parse is
            // only logged and leaves the amount unchanged.
            try {
                Double dAmount = Double.parseDouble(text) * 100;
                numericAmount = Math.round(dAmount);
                notifyDataSetChanged();
            } catch (Exception e) {
                Log.d("SDC", "Exception " + e.getMessage());
            }
        }

        @Override
        public void textPasted(String pastedText) {
        }
    };

    public static Bundle newArguments(Account account) {
        return newArguments(account, 0L, false);
    }

    public static Bundle newArguments(Account account, long amount) {
        return newArguments(account, amount, false);
    }

    public static Bundle newArguments(long amount) {
        return newArguments(null, amount, false);
    }

    /**
     * The amount is stored as a boxed Serializable, which getLong can still read later; the
     * account may be null.
     */
    public static Bundle newArguments(Account account, long amount, boolean pureWizard) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_ACCOUNT, account);
        bundle.putSerializable(DATA_AMOUNT, amount);
        bundle.putBoolean(DATA_PURE_WIZARD, pureWizard);
        return bundle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The casts mean that attaching to an activity lacking either interface throws
        // ClassCastException.
        changedListener = (OnAmountChangedListener) activity;
        navigationListener = (OnNavigationListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.amount_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Saved state is dropped unless isCorrectSavedInstanceState accepts it, so the subclass
        // hook may receive null.
        savedState = isCorrectSavedInstanceState(savedState) ? savedState : null;
        account = (Account) getArguments().getSerializable(DATA_ACCOUNT);

        keyboard = (NumericKeyboard) getView().findViewById(R.id.numericKeyboard);
        keyboard.setListener(new NumericPadListener());
        status = (TextView) getView().findViewById(R.id.statusText);

        mAmountTextViewWithCopyPaste = (TextViewWithCopyPaste) getView().findViewById(R.id.amount);
        mAmountTextViewWithCopyPaste.setOnInnerTextChangedListener(mOnInnerTextChangedListener);
        mAmountTextViewWithCopyPaste.setText(formatAmount());
        // Registration lets the long-press copy and paste menu built in onCreateContextMenu appear
        // on the amount view.
        registerForContextMenu(mAmountTextViewWithCopyPaste);

        remainingAmount = (TextView) getView().findViewById(R.id.remainingAmount);

        setText(R.id.statusText, account == null ? "" : getString(R.string.account_available_label));

        getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With hundredths shown, delete drops the last digit (1234 becomes 123); otherwise
                // it drops the last whole-unit digit and keeps the value whole, e.g. 12300 / 1000
                // * 100 = 1200.
                if (showOre) {
                    numericAmount = numericAmount / 10;
                } else {
                    numericAmount = numericAmount / 1000 * 100;
                }
                notifyDataSetChanged();

            }
        });

        getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                numericAmount = 0;
                notifyDataSetChanged();
                return true;
            }
        });

        // The subclass hook runs after every view is bound but before the preset amount from the
        // arguments is applied.
        onCreateView(savedState);

        if (getArguments() != null) {
            if (getArguments().containsKey(DATA_AMOUNT)) {
                numericAmount = getArguments().getLong(DATA_AMOUNT);
                // Removing the preset once it is read keeps a later run of this method from
                // overwriting what the user has typed since.
                getArguments().remove(DATA_AMOUNT);
            }
        }
        initializeNavigation();
        notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the display mode is written to the outgoing state here.
        outState.putBoolean(DATA_SHOW_ORE, showOre);
    }

    @Override
    public void onDestroy() {
        if (mAmountTextViewWithCopyPaste != null) {
            unregisterForContextMenu(mAmountTextViewWithCopyPaste);
        }
        // Clears the inherited copy/paste target that onCreateContextMenu assigns.
        sObjectWithCopyPaste = null;
        super.onDestroy();
    }

    protected void initializeNavigation() {
        // Arguments without the flag default to form-style buttons.
        if (!getArguments().getBoolean(DATA_PURE_WIZARD, false)) {
            NavigationButtonHandling.newFormStyle(getView(), AbstractAmountFragment.this, navigationListener);
        } else {
            NavigationButtonHandling.newWizardStyle(getView(), AbstractAmountFragment.this, navigationListener);
        }
    }

    protected OnNavigationListener getNavigationListener() {
        return navigationListener;
    }

    protected abstract void onCreateView(Bundle savedState);

    protected void notifyDataSetChanged() {
        mAmountTextViewWithCopyPaste.updateInnerText(formatAmount());
        mAmountTextViewWithCopyPaste.updateTextView();
        keyboard.getPrimaryButton().setEnabled(isValid());
        // The remaining limit goes negative when the amount exceeds it and is then drawn in the
        // error colour, e.g. 500.00 available with 600.00 typed gives -100.00.
        if (isLimitDefined()) {
            Amount limit = getCalculatedRemainingLimit();
            remainingAmount.setText(getBankConfiguration().formatAmount(limit, true));
            remainingAmount.setTextColor(limit.getValue() >= 0 ? getPrimaryTextColor() : getErrorTextColor());
        }
        changed();
        if (changedListener != null) {
            changedListener.onAmountChanged(numericAmount, isValid());
        }
    }

    protected abstract void changed();

    protected Account getAccount() {
        return account;
    }

    protected void setAccount(Account account) {
        this.account = account;
        // Also written to the arguments so that the account is restored when the fragment is
        // recreated.
        getArguments().putSerializable(DATA_ACCOUNT, account);
    }

    protected void setLimitDefined(boolean limitDefined) {
        if (limitDefined) {
            remainingAmount.setVisibility(View.VISIBLE);
        } else {
            remainingAmount.setVisibility(View.GONE);
        }
        this.limitDefined = limitDefined;
        notifyDataSetChanged();
    }

    protected final boolean isLimitDefined() {
        return limitDefined;
    }

    protected TextView getStatus() {
        return status;
    }

    protected TextView getRemaindingAmount() {
        return remainingAmount;
    }

    /**
     * Without an account the limit is getMaximumLimit and the text is hidden but keeps its space;
     * with an account it is the available value. Either way this call also sets the view's
     * visibility.
     */
    protected Amount getCalculatedRemainingLimit() {
        if (getAccount() == null) {
            remainingAmount.setVisibility(View.INVISIBLE);
            return new Amount(getMaximumLimit() - numericAmount, getCurrency());
        } else {
            remainingAmount.setVisibility(View.VISIBLE);
            return new Amount(getAccount().getAvailableAmount().getValue() - numericAmount, getCurrency());
        }
    }

    protected long getNumericAmount() {
        return numericAmount;
    }

    protected void setNumericAmount(long numericAmount) {
        this.numericAmount = numericAmount;
    }

    public void reset() {
        numericAmount = 0;
        notifyDataSetChanged();
    }

    /**
     * Chooses the formatter according to showOre, so the same numericAmount can display with or
     * without its fractional part.
     */
    private String formatAmount() {
        Amount amount = new Amount(numericAmount);
        if (showOre) {
            return getBankConfiguration().formatAmount(amount, false);
        }
        return getBankConfiguration().formatAmountWithoutOre(amount);
    }

    public void setShowOre(boolean showOre) {
        this.showOre = showOre;
    }

    protected NumericKeyboard getKeyboard() {
        return keyboard;
    }

    private CurrencyType getCurrency() {
        return getAccount() != null ? getAccount().getCurrency() : getBankConfiguration().getCurrency();
    }

    private class NumericPadListener extends OnNumberPressedListenerHelper {

        @Override
        public void onNumericPressed(int digit, String alphaLow, String alphaUp) {
            // Appends a digit: in hundredths mode 1234 with 5 becomes 12345; in whole-unit mode
            // 1200 with 5 becomes 12000 + 500 = 12500.
            long newAmount = numericAmount * 10 + (showOre ? digit : digit * 100);
            // Above the maximum, the digit is ignored only when a limit is defined; otherwise it
            // is accepted.
            if (newAmount > getMaximumLimit()) {
                if (isLimitDefined()) {
                    return;
                }
            }
            numericAmount = newAmount;
            notifyDataSetChanged();
        }
    }

    public interface OnAmountChangedListener {

        void onAmountChanged(long amount, boolean valid);
    }

    protected long getMaximumLimit() {
        // The default cap is Integer.MAX_VALUE hundredths, even though the amount is a long.
        return Integer.MAX_VALUE;
    }

    protected abstract boolean isValid();

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        sObjectWithCopyPaste = mAmountTextViewWithCopyPaste;
        menu.add(android.view.Menu.FIRST, R.id.action_copy, android.view.Menu.NONE, R.string.app_copy_action);
        menu.add(android.view.Menu.FIRST, R.id.action_paste, android.view.Menu.NONE, R.string.app_paste_action);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        if (sObjectWithCopyPaste != null && mAmountTextViewWithCopyPaste != null) {
            // Handles the item only when the menu was opened on this fragment's amount view;
            // otherwise it falls through to the superclass.
            if (sObjectWithCopyPaste.hashCode() == mAmountTextViewWithCopyPaste.hashCode()) {
                if (mAmountTextViewWithCopyPaste != null) {
                    return mAmountTextViewWithCopyPaste.handleAction(item.getItemId());
                }
            }
        }
        return super.onContextItemSelected(item);
    }
}
