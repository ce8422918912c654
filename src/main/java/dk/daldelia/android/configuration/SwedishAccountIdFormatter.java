/*
 * Formats the account part of an account id by inserting separators counted from the right-hand
 * end, and returns "" when that part is missing, blank or longer than ten characters.
 */
package dk.daldelia.android.configuration;

public class SwedishAccountIdFormatter extends AbstractAccountIdFormatter {

    @SuppressWarnings("unused")
    private static final String TAG = "SwedishAccountIdFormatter";

    private static final String DELIMITER = " ";

    @Override
    public String getAccountNumber(String accountId) {

        String accountPart = getAccountNumberPart(accountId);

        // The length limit is tested on the trimmed value, but the untrimmed value is what gets
        // formatted below.
        if (accountPart == null || accountPart.trim().length() == 0 || accountPart.trim().length() > 10) {
            return "";
        }

        // Insert - before last char
        accountPart = addBackWardPosition(accountPart, "-", 1);

        // Insert . before last 5 chars
        accountPart = addBackWardPosition(accountPart, ".", 5);

        // Insert . before last 9 chars
        accountPart = addBackWardPosition(accountPart, ".", 9);

        return accountPart;
    }
    
    /**
     * Inserts so that index characters follow the insertion; each later call counts the separators
     * already added, so "1234567890" becomes "123456789-0", then "123456.789-0", then
     * "123.456.789-0", while a string no longer than index is returned unchanged, e.g. "12345"
     * ends as "1.234-5".
     */
    private String addBackWardPosition(final String orgString, String toInsert, int index) {
        if (orgString != null && orgString.length() > index) {
            return new StringBuilder(orgString).insert(orgString.length() - index, toInsert).toString();
        }
        return orgString;
    }

    @Override
    public int getLength() {
        return 14;
    }

    @Override
    public int getRegNoLength() {
        return 4;
    }

    @Override
    public int getMinimumAccountNoLength() {
        return 5;
    }

    @Override
    String getDelimiter() {
        return DELIMITER;
    }
}
