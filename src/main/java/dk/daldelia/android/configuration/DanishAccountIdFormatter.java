/*
 * Formats Danish-style account ids, accepting either API form, with a dot between reg number and
 * account number, or a plain string whose first four characters are the reg number. getRegNumber
 * and getAccountNumber each detect the form through AccountIdFormatterHelper.isOriginApiFormat and
 * left-pad with zeros to four and ten digits. formatAccount joins their results, while
 * formatAccountIdForApi strips leading account zeros instead. isValid builds on getRegNumber.
 */
package dk.daldelia.android.configuration;

import android.text.TextUtils;
import android.util.Log;

public class DanishAccountIdFormatter implements AccountIdFormatter {

    private static final String ZERO = "0";
    private static final String EMPTY_STRING = "";
    private static final int LENGTH = 14;
    private static final int REG_NO_LENGTH = 4;
    private static final int MINIMUM_ACCOUNT_NO_LENGTH = 1;

    /**
     * Joins the padded reg number and the padded account number with a space, e.g. "12345" gives
     * "1234" and "0000000005", so "1234 0000000005".
     */
    @Override
    public String formatAccount(final String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            Log.w(DanishAccountIdFormatter.class.getName(), "accountId is null in FormatAccount.", new Throwable(
                    "Invalid State"));
            return EMPTY_STRING;
        }
        final String regNumber = getRegNumber(accountId);
        final String accountNumber = getAccountNumber(accountId);
        return (regNumber + " " + accountNumber);
    }


    /**
     * Takes the text after the first dot in API form, otherwise everything after the first four
     * characters, trimmed; "1234.567" gives "567", padded to "0000000567". The padding expects at
     * most ten characters.
     */
    @Override
    public String getAccountNumber(final String accountId) {
        String accountNumber;
        if (TextUtils.isEmpty(accountId)) {
            return EMPTY_STRING;
        }
        if (AccountIdFormatterHelper.isOriginApiFormat(accountId, this)) {
            accountNumber = accountId.substring(accountId.indexOf('.') + 1);
        } else {
            if (accountId.length() > getRegNoLength()) {
                accountNumber = accountId.substring(getRegNoLength()).trim();
            } else {
                accountNumber = EMPTY_STRING;
            }
        }
        // left-pad the account number with zeros to 10 digits
        return TEN_ZEROES.substring(accountNumber.length()) + accountNumber;
    }

    /**
     * Takes the text before the dot, or the first four characters, or the whole id when it has
     * four or fewer, then pads to four digits; "12.345" gives "0012" and "123" gives "0123".
     */
    @Override
    public String getRegNumber(final String accountId) {
        String regno;
        if (TextUtils.isEmpty(accountId)) {
            return EMPTY_STRING;
        }
        if (AccountIdFormatterHelper.isOriginApiFormat(accountId, this)) {
            regno = accountId.substring(0, accountId.indexOf('.'));
        } else {
            if (accountId.length() > getRegNoLength()) {
                regno = accountId.substring(0, getRegNoLength());
            } else {
                regno = accountId;
            }
        }
        return HREG_ZEROES.substring(regno.length()) + regno;
    }

    @Override
    public String formatAccountIdForApi(String account) {
        if (TextUtils.isEmpty(account)) return EMPTY_STRING;

        if (AccountIdFormatterHelper.isOriginApiFormat(account, this)) {
            String regno = account.substring(0, account.indexOf('.'));
            String accountNumber = account.substring(account.indexOf('.'));
            accountNumber = removeZeros(accountNumber);
            return regno + accountNumber;

        } else {
            // Plain ids need at least five characters, four reg digits and one account digit;
            // shorter input yields an empty string. For example "12340000567" becomes "1234.567".
            if (account.length() < getRegNoLength() + getMinimumAccountNoLength()) return EMPTY_STRING;
            String regno = account.substring(0, getRegNoLength());
            String accnum = account.substring(getRegNoLength());
            accnum = removeZeros(accnum);
            return regno + "." + accnum;
        }
    }

    private String refillRegNo(final String regno) {
        if (regno.length() < getRegNoLength()) return ZERO + regno;
        return regno;
    }

    @Override
    public int getLength() {
        return LENGTH;
    }

    @Override
    public int getRegNoLength() {
        return REG_NO_LENGTH;
    }

    @Override
    public int getMinimumAccountNoLength() {
        return MINIMUM_ACCOUNT_NO_LENGTH;
    }

    @Override
    public boolean isValid(final String accountId) {
        // getRegNumber returns empty only for null or empty input, so only those fail here.
        final String fourRegNoDigits = getRegNumber(accountId);
        if (fourRegNoDigits.equalsIgnoreCase(EMPTY_STRING)) {
            return false;
        }
        // A non-dot id shorter than 4 characters is skipped here, since getRegNumber still returns a
        // padded value for it.
        if (accountId != null && accountId.length() >= getRegNoLength()
                && accountId.substring(getRegNoLength()).matches("[0]+")) {
            // Everything after the first four characters is zeros, as in "12340000", so the id is
            // rejected.
            return false;
        }
        return true;
    }

    /**
     * Strips leading zeros only; an all-zero string becomes empty.
     */
    private String removeZeros(String s) {
        return s.replaceAll("^0*", "");
    }
}
