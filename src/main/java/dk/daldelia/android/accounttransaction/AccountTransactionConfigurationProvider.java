/*
 * Keeps one process-wide AccountTransactionConfiguration in a static field. Once a non-null
 * configuration is stored, setAccountConfiguration throws IllegalStateException, and getInstance
 * returns null until one is set.
 */
package dk.daldelia.android.accounttransaction;

public class AccountTransactionConfigurationProvider {
	 private static AccountTransactionConfiguration mAccountConfiguration = null;


	  public static void setAccountConfiguration(AccountTransactionConfiguration accountConfiguration) {

	    if (mAccountConfiguration != null) {
	      throw new IllegalStateException("accountConfigurationProvider allready created");
	    }
	    AccountTransactionConfigurationProvider.mAccountConfiguration = accountConfiguration;
	  }

	  public static AccountTransactionConfiguration getInstance() {

	    return mAccountConfiguration;
	  }


}
