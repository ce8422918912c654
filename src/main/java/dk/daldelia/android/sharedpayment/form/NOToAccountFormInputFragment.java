/*
 * Chooses the receiving account from the user's own accounts, filling in the hooks of
 * AbstractToAccountFormInputFragment. The list is filtered by a WizardAccountFragment.AccountType
 * argument, which is credit by default, and the number dialer container is hidden. Selecting an
 * account writes its id back as the receiver account number, so getSelectedAccountId returns the
 * new choice, and reports the id to the listener.
 */
package dk.daldelia.android.sharedpayment.form;

import android.os.Bundle;
import android.view.View;

import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.sharedpayment.R;

public class NOToAccountFormInputFragment
        extends AbstractToAccountFormInputFragment {

   /* arguments */
   private static final String DATA_ACCOUNT_TYPE =
           NOToAccountFormInputFragment.class.getName() + "DATA_ACCOUNT_TYPE";

   public static NOToAccountFormInputFragment newInstance(
           String senderAccountNo, String receiverAccountNo) {

      // The two-argument factory offers creditable accounts.
      return newInstance(senderAccountNo, receiverAccountNo,
              WizardAccountFragment.AccountType.credit);
   }

   public static NOToAccountFormInputFragment newInstance(String senderAccountNo,
         String receiverAccountNo,
         final WizardAccountFragment.AccountType accountType) {

      Bundle args = new Bundle();
      args.putString(DATA_RECEIVER_ACCOUNT_NO, receiverAccountNo);
      args.putString(DATA_SENDER_ACCOUNT_NO, senderAccountNo);
      args.putSerializable(DATA_ACCOUNT_TYPE, accountType);
      NOToAccountFormInputFragment mInstance = new NOToAccountFormInputFragment();
      mInstance.setArguments(args);

      return mInstance;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {

      super.onActivityCreated(savedInstanceState);
      // Hides the number dialer, leaving the account list as the way to choose.
      findViewById(R.id.numberDialerContainer).setVisibility(View.GONE);
   }

   @Override
   AccountImpl[] getAccountsFromResponse(AccountsResponse accountsResponse) {

      switch ((WizardAccountFragment.AccountType) getArguments().getSerializable(
              DATA_ACCOUNT_TYPE)) {
         case credit:
            return accountsResponse.getAllCreditableAccounts();

         case all:
            return accountsResponse.getAccounts();

         // Any other type, including debit, yields the debit accounts.
         default:
            return accountsResponse.getDebetAccounts();
      }
   }

   @Override
   String getSelectedAccountId() {

      return getArguments().getString(DATA_RECEIVER_ACCOUNT_NO);
   }

   @Override
   void sharedAgreementAccountsLoaded() {

      // Hides the load-more control once the shared agreement accounts have loaded.
      hideLoadmore();
   }

   @Override
   void onAccountSelected(Account account) {

      getArguments().putString(DATA_RECEIVER_ACCOUNT_NO, account.getId());
      // Passes null as the second argument, in line with getmCreditorName returning null.
      getListener().onToAccountSelected(account.getId(), null);
   }

   @Override
   String getmCreditorName() {

      return null;
   }

   @Override
   void accountsLoaded() {

      // do nothing
   }
}
