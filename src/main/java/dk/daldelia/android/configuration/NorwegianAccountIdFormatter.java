package dk.daldelia.android.configuration;

public class NorwegianAccountIdFormatter extends AbstractAccountIdFormatter {

    private static final String DELIMITER = ".";
    private static final String SEVEN_ZEROES = "0000000";

    @Override
    public int getLength() {
        // The total of 11 is the 4-digit reg. no. plus a 7-digit account no.
        return 11;
    }

    @Override
    public int getRegNoLength() {
        return 4;
    }

    @Override
    public int getMinimumAccountNoLength() {
        return 7;
    }

    @Override
    String getDelimiter() {
        return DELIMITER;
    }

    @Override
    public String getAccountNumber(final String accountId) {
        String accountNo = getAccountNumberPart(accountId);

        if ((accountNo == null) || accountNo.trim().length() == 0) {
            return "";
        }
        // In API format leading zeros of the account number may be missing, so pad them back.
        if (accountId.contains(DELIMITER)) {
            // Pad so that regno + accountNo has a total length of getLength()
            final int padLength = getLength() - getRegNoLength() - accountNo.length();

            // Retrieving the '0' chars needed for padding
            final String zeros = SEVEN_ZEROES.substring(0, padLength);

            // Pad the account number
            accountNo = zeros + accountNo;
        }

        // Add '.' between the 2nd and 3rd digit of the account number
        if (accountNo.length() > 2) {
            // Example: "0000567" is shown as "00.00567".
            return accountNo.substring(0, 2) + "." + accountNo.substring(2);
        }
        return accountNo;
    }
}
