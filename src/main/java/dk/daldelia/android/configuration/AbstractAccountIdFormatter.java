package dk.daldelia.android.configuration;

import android.util.Log;

public abstract class AbstractAccountIdFormatter implements AccountIdFormatter {

    @Override
    public String formatAccount(final String accountId) {
        // A null id is logged with a stack trace and formatted as an empty string rather than
        // thrown.
        if (accountId == null) {
            Log.w(AbstractAccountIdFormatter.class.getName(), "accountId is null in FormatAccount.", new Throwable(
                    "Invalid State"));
            return "";
        }

        final String regNumber = getRegNumber(accountId);
        // Without a reg. no. the id is returned unchanged, so an id of four characters or fewer is
        // shown as given.
        if ((regNumber == null) || regNumber.trim().length() == 0) {
            return accountId;
        }

        return regNumber + getDelimiter() + getAccountNumber(accountId);
    }

    /**
     * Extracts the registration number from the account id.
     *
     * @return The registration number padded with leading zeroes, or an empty String if none could be found.
     */
    @Override
    public String getRegNumber(final String accountId) {
        // Check for null
        if (accountId == null) {
            return "";
        }

        // Too short to contain both reg. no. and account no.
        if (accountId.length() <= getRegNoLength()) {
            return "";
        }

        // In API format the reg. no. may have fewer digits than the reg. no. length
        if (accountId.contains(".")) {
            // Extract regno. digits
            final String regno = accountId.substring(0, accountId.indexOf("."));

            // Pad with zeroes to a total reg. no. length of getRegNoLength()
            final String zeros = "0000";
            // Example: "12.3456789" with a reg. no. length of 4 gives "0012". A reg. no. longer
            // than 4 digits makes the substring end negative and throws.
            return zeros.substring(0, getRegNoLength() - regno.length()) + regno;
        }
        // Without a dot the first getRegNoLength() characters are taken as they stand, with no
        // padding.
        return accountId.substring(0, getRegNoLength());

    }

    /**
     * Removes the registration number from the account id.
     *
     * @return A string representing the account number without registration number.
     */
    String getAccountNumberPart(final String accountId) {
        final String regNumber = getRegNumber(accountId);
        // Check if regno length is valid
        if (regNumber == null || regNumber.length() != getRegNoLength()) {
            return "";
        }

        String accountNo;
        // Remove registration number
        if (accountId.contains(".")) {
            // In API format everything after the first dot is the account part, including any
            // later dots.
            accountNo = accountId.substring(accountId.indexOf(".") + 1);
        } else {
            accountNo = accountId.substring(getRegNoLength());
        }
        return accountNo;
    }

    abstract String getDelimiter();

    @Override
    public boolean isValid(final String accountId) {
        final String fourRegNoDigits = getRegNumber(accountId);
        if (fourRegNoDigits.equalsIgnoreCase("")) {
            return false;
        }
        // An account part of only zeros is invalid. In API format the substring still contains the
        // dot, so it never matches.
        if (accountId != null && accountId.substring(getRegNoLength()).matches("[0]+")) {
            return false;
        }
        return true;
    }

    @Override
    public String formatAccountIdForApi(String accountId) {
        String regNumber = getRegNumber(accountId);
        if ((regNumber == null) || regNumber.trim().length() == 0) {
            return accountId;
        }
        // Example: "1234" + '.' + "567" for "12340000000567"; leading zeros of the account part
        // are dropped.
        return regNumber + API_SEPARATOR + getAccountNumberForApi(accountId);
    }

    private String getAccountNumberForApi(String accountId) {
        String accountNo = getAccountNumberPart(accountId);
        if ((accountNo == null) || accountNo.trim().length() == 0) {
            return "";
        }
        int index = 0;
        // An all-zero account part strips down to an empty string.
        while (index < accountNo.length() && accountNo.charAt(index) == '0') {
            index++;
        }
        return accountNo.substring(index);
    }
}
