package dk.daldelia.android.configuration;

public interface AccountIdFormatter {

    /**
     * Separator between reg. no. and account no. in the API form, e.g. "1234.567".
     */
    char API_SEPARATOR = '.';
    /**
     * Padding source for 10-digit account numbers; the padding code takes a substring of it, which
     * throws on input longer than 10.
     */
    String TEN_ZEROES = "0000000000";
    /**
     * Padding source for 4-digit reg. numbers, used the same way as TEN_ZEROES.
     */
    String HREG_ZEROES = "0000";

	/**
	 * Accept the accountId in raw format and returns it formatted
     * @param accountId account as it exists in db, possibly wrapped with user readable separators
     * @return returns the formatted account
     * */
	public String formatAccount(final String accountId);

    /**
     * Removes all the separators from the accountId to get the account Number without regNo
     * @param accountId account as it exists in db, possibly wrapped with user readable separators
     * @return returns the accountNumber without regNo and without separators
     * */
    String getAccountNumber(String accountId);

    /**
     * Extracts the regNo from accountId format
     * @param accountId account as it exists in db, possibly wrapped with user readable separators
     * @return returns the regNo without separators
     * */
    String getRegNumber(String accountId);

    /**
     * formats the account Number so that it can be used for API calls.
     * @param accountId account as it exists in db, possibly wrapped with user readable separators
     * @return returns the accountId without separators and had regNo separated by a dot
     * */
    String formatAccountIdForApi(String accountId);

    /**
     * validates the accountId
     * @param accountId account as it exists in db, possibly wrapped with user readable separators
     * @return true if the accountId is valid and false if not
     */
    boolean isValid(final String accountId);

    /**
     * gets the total character length of the account id regardless of the user readable separators existence
     * @return total length of accountId
     */
    int getLength();

    /**
     * gets the regNo length including the leading "0"
     * @return regNoLength
     */
    int getRegNoLength();

    /**
     * minimum account Number Length
     * @return min account No Length
     */
    int getMinimumAccountNoLength();
}
