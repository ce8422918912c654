/*
 * Extends the bank configuration contract with two intent factories, one for a quick transfer
 * between two accounts and one for quickly paying a chosen bill from an account.
 */
package dk.daldelia.mobilebank.configuration;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;

public interface AppConfiguration extends BankConfiguration
{

	public Intent getQuickTransferIntent( Context context, Account fromAccount, Account toAccount );

	// EPayment:
	public Intent getQuickEpaymentIntent( Context context, Account selectedAccount, EFakturaModel selectedBill );

}
