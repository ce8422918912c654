/*
 * Collects a payment amount as a whole number of ore, built one digit at a time from a numeric
 * keyboard or taken from text typed into a copy/paste text view. Every change to mNumericAmount is
 * followed by notifyDataSetChanged. That call redraws the formatted amount and sets the primary
 * button's enabled state. While mLimitDefined is true it also shows what remains of the account's
 * available amount, or of getMaximumLimit when no account was given, in the error color once
 * negative. The primary button reports the amount to the hosting activity through Callback, and
 * the secondary button cancels.
 */
package dk.daldelia.android.sharedpayment.form;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.keyboard.OnNumberPressedListenerHelper;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.ui.TextViewWithCopyPaste;

public class AmountFormInputFragment
        extends AbstractFormInputFragment {

   /* arguments */
   private static final String DATA_AMOUNT =
           AmountFormInputFragment.class.getName() + "DATA_AMOUNT";
   /**
    * Bundle keys are prefixed with the class name so they stay apart from keys other classes put
    * in the same arguments bundle.
    */
   private static final String DATA_ACCOUNT =
           AmountFormInputFragment.class.getName() + "DATA_ACCOUNT";
   private static final String DATA_SHOW_ORE =
           AmountFormInputFragment.class.getName() + "DATA_SHOW_ORE";
   private TextView mStatus;

   /** Shows how much remains */
   private TextView mRemainingAmount;

   /** Amount entered by the user */
   private long mNumericAmount;

   private AmountFormInputFragment.Callback mListener;

   private NumericKeyboard mKeyboard;

   /**
    * Account re-read from AccountService in onActivityCreated; while null, the account stored in
    * the arguments is used instead.
    */
   private Account mAccount;

   private TextViewWithCopyPaste mAmountTextViewWithCopyPaste;

   /** When false hide remaining amount */
   private boolean mLimitDefined = true;

   public interface Callback
           extends AbstractFormInputFragment.Callback {

      /**
       * Receives the entered amount in ore, together with the result of isValid, when the primary
       * button is pressed.
       */
      void onAmountSet(long amountLong,boolean isValid);
   }

   /**
    *
    * @param amountLong
    *           ore, no komma
    * @param showOre
    *           should we show ore?
    */
   public static AmountFormInputFragment newInstance(long amountLong,
         Account account, boolean showOre) {

      AmountFormInputFragment mInstance = new AmountFormInputFragment();
      Bundle args = new Bundle();
      args.putLong(DATA_AMOUNT, amountLong);
      args.putSerializable(DATA_ACCOUNT, account);
      args.putBoolean(DATA_SHOW_ORE, showOre);

      mInstance.setArguments(args);

      return mInstance;
   }

   @Override
   public void onAttach(Activity activity) {

      super.onAttach(activity);
      // The hosting activity must implement Callback; any other activity makes this cast throw
      // ClassCastException.
      mListener = (Callback) activity;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {

      return inflater.inflate(R.layout.form_amount_fragment, container, false);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {

      super.onActivityCreated(savedInstanceState);

      if (getAccount() != null) {
         // Re-reads the account by id, so the remaining amount uses its current balance.
         mAccount = AccountService.getAccountById(getAccount().getId());
      }

      mKeyboard = (NumericKeyboard) getView().findViewById(R.id.numericKeyboard);
      mKeyboard.setListener(new NumericPadListener());

      mKeyboard.getPrimaryButton().setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {

            mListener.onAmountSet(getmNumericAmount(),isValid());
         }
      });

      // The secondary button is relabelled as cancel and enabled here, whatever text and state the
      // keyboard gives it.
      mKeyboard.getSecondaryButton().setText(R.string.app_cancel_action);
      mKeyboard.getSecondaryButton().setEnabled(true);
      mKeyboard.getSecondaryButton().setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {

            mListener.onCancelled();
         }
      });

      mStatus = (TextView) getView().findViewById(R.id.statusText);

      mAmountTextViewWithCopyPaste =
              (TextViewWithCopyPaste) getView().findViewById(R.id.amount);
      mAmountTextViewWithCopyPaste.setOnInnerTextChangedListener(mOnInnerTextChangedListener);
      mAmountTextViewWithCopyPaste.setText(formatAmount());
      // Long-pressing the amount opens the copy/paste menu built in onCreateContextMenu.
      registerForContextMenu(mAmountTextViewWithCopyPaste);
      // The status label is left empty when no account was passed.
      setText(R.id.statusText,
              mAccount == null ? "" : getString(R.string.account_available_label));
      mRemainingAmount = (TextView) getView().findViewById(R.id.remainingAmount);

      getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {

            // Delete drops the last entered digit. With ore shown, 1234 becomes 123; without ore
            // the keypad enters whole units times 100, so 5700 becomes 5700 / 1000 * 100 = 500.
            if (isShowOre()) {
               setmNumericAmount(getmNumericAmount() / 10);
            }
            else {
               setmNumericAmount(getmNumericAmount() / 1000 * 100);
            }
            notifyDataSetChanged();
         }
      });
      getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener() {

         @Override
         public boolean onLongClick(View v) {

            // A long press clears the amount to zero and redraws.
            reset();

            return true;
         }
      });

      if (null != getArguments()) {
         // The initial amount is removed from the arguments after use, so it is applied once, and
         // a later onActivityCreated on this fragment does not reset the amount to it.
         if (getArguments().containsKey(DATA_AMOUNT)) {
            setmNumericAmount(getArguments().getLong(DATA_AMOUNT));
            getArguments().remove(DATA_AMOUNT);
         }
      }

      // Draws the amount and the remaining amount once every view has been looked up, since
      // notifyDataSetChanged uses them directly.
      notifyDataSetChanged();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {

      super.onSaveInstanceState(outState);
   }

   @Override
   public int getTitle() {

      return R.string.form_amount_title;
   }

   private boolean isShowOre() {

      // A missing DATA_SHOW_ORE key counts as true, so ore are shown unless the arguments say
      // otherwise.
      return getArguments().getBoolean(DATA_SHOW_ORE, true);
   }

   private boolean isValid() {

      return true;
   }

   private void notifyDataSetChanged() {

      mAmountTextViewWithCopyPaste.setText(formatAmount());
      mKeyboard.getPrimaryButton().setEnabled(isValid());
      // Nothing below runs while mLimitDefined is false, so the remaining amount view keeps
      // whatever text it last had.
      if (ismLimitDefined()) {
         // show remaining amount
         Amount remainingLimit = getCalculatedRemainingLimit();

         getRemaindingAmount().setText(
                 getBankConfiguration().formatAmount(remainingLimit,
                         true));

         int color = getPrimaryTextColor();
         int alertColor = getErrorTextColor();

         // A negative remainder means the amount exceeds what is available: 10000 available and
         // 12000 entered gives -2000, drawn in the error color.
         getRemaindingAmount().setTextColor(remainingLimit.getValue() < 0 ? alertColor
                 : color);
      }
   }

   /**
    * Uses mRemainingAmount directly, so it requires onActivityCreated to have run first.
    */
   private void setmLimitDefined(boolean _limitDefined) {

      mRemainingAmount.setVisibility(_limitDefined ? View.VISIBLE : View.GONE);
      mLimitDefined = _limitDefined;
      notifyDataSetChanged();
   }

   private final boolean ismLimitDefined() {

      return mLimitDefined;
   }

   private TextView getmStatus() {

      return mStatus;
   }

   private TextView getRemaindingAmount() {

      return mRemainingAmount;
   }

   private long getmNumericAmount() {

      return mNumericAmount;
   }

   private void setmNumericAmount(long mNumericAmount) {

      this.mNumericAmount = mNumericAmount;
   }

   private void reset() {

      setmNumericAmount(0);
      notifyDataSetChanged();
   }

   private class NumericPadListener
           extends OnNumberPressedListenerHelper {

      @Override
      public void onNumericPressed(int number, String textFormattedValue,
            String dbFormattedValue) {

         // Appends the pressed digit. With ore shown, 123 and key 4 give 4 + 1230 = 1234; without
         // ore the digit counts in whole units, so 500 and key 7 give 700 + 5000 = 5700.
         long amount = (isShowOre()?number:number * 100) + getmNumericAmount() * 10;

         // check maximum
         if (ismLimitDefined() && amount > getMaximumLimit()) {
            // A digit that would push the amount past getMaximumLimit is ignored and the amount
            // stays as it was.
            return;
         }

         setmNumericAmount(amount);
         notifyDataSetChanged();
      }
   }

   /**
    * Formats mNumericAmount with the bank configuration, keeping or dropping ore according to the
    * DATA_SHOW_ORE argument.
    */
   private String formatAmount() {

      final String amountText;
      Amount amount = new Amount(getmNumericAmount());
      if (isShowOre()) {
         amountText = getBankConfiguration().formatAmount(amount, false);
      }
      else {
         amountText = getBankConfiguration().formatAmountWithoutOre(amount);
      }
      return amountText;
   }

   private Amount getCalculatedRemainingLimit() {

      final Amount remaining;
      if (getAccount() == null) {
         // Without an account the view is made INVISIBLE, keeping its space, and the value is
         // computed against getMaximumLimit.
         getRemaindingAmount().setVisibility(View.INVISIBLE);
         remaining = new Amount(getMaximumLimit() - getmNumericAmount(),
                 getCurrency());
      }
      else {
         getRemaindingAmount().setVisibility(View.VISIBLE);
         // Prefers the account re-read in onActivityCreated over the copy held in the arguments.
         Account account = mAccount != null ? mAccount : getAccount();
         remaining = new Amount(account.getAvailableAmount().getValue() - getmNumericAmount(),
                 getCurrency());
      }
      return remaining;
   }

   private long getMaximumLimit() {

      // Largest amount the keypad accepts, Integer.MAX_VALUE ore, compared as a long against the
      // entered amount.
      return Integer.MAX_VALUE;
   }

   private NumericKeyboard getmKeyboard() {

      return mKeyboard;
   }

   private CurrencyType getCurrency() {

      // Currency of the argument account, falling back to the bank configuration's currency when
      // none was passed.
      return getAccount() != null ? getAccount().getCurrency() : getBankConfiguration()
              .getCurrency();
   }

   private Account getAccount() {

      return (Account) getArguments().getSerializable(DATA_ACCOUNT);
   }

   private final TextViewWithCopyPaste.OnInnerTextChangedListener mOnInnerTextChangedListener
           = new TextViewWithCopyPaste.OnInnerTextChangedListener() {

      @Override
      public void textChanged(String text) {

         // Text in the view is parsed as a number and truncated to whole ore, so "1234.9" sets
         // 1234; text that does not parse is logged and leaves the amount unchanged.
         try {
            Double d = Double.parseDouble(text);
            mNumericAmount = d.longValue();
            notifyDataSetChanged();
         } catch (Exception e) {
            Log.d("SDC", "Exception " + e.getMessage());
         }
      }

      @Override
      public void textPasted(String text) {

         // DO Nothing
      }

   };

   @Override
   public void onCreateContextMenu(ContextMenu menu, View
           v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);

      // Records this fragment's amount view as the target of the menu being opened, so
      // onContextItemSelected can tell its own menu from one opened elsewhere.
      sObjectWithCopyPaste = mAmountTextViewWithCopyPaste;

      menu.add(Menu.FIRST, R.id.action_copy, 0, R.string.app_copy_action);
      menu.add(Menu.FIRST, R.id.action_paste, 0, R.string.app_paste_action);
   }

   @Override
   public boolean onContextItemSelected (MenuItem item) {
      // The amount view handles copy and paste only when the recorded target is this fragment's
      // view; any other case goes to the superclass.
      if (null != sObjectWithCopyPaste
              && null != mAmountTextViewWithCopyPaste
              && sObjectWithCopyPaste.hashCode()
              == mAmountTextViewWithCopyPaste.hashCode()) {
         if (null != mAmountTextViewWithCopyPaste) {
            return mAmountTextViewWithCopyPaste.handleAction(item.getItemId());
         }
      }
      return super.onContextItemSelected(item);
   }
}
