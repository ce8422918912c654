package dk.daldelia.android.configuration;

import android.text.TextUtils;

public class AccountIdFormatterHelper {

    public static String removeNoneDigits(final String input) {
        if (input == null) {
            return null;
        }
        // Dots split reg. no. from account no.; other non-digits are stripped per part afterwards.
        String[] numbers = input.split("\\.");
        removeNoneDigits(numbers);

        // if regno is less than 4 digits then add "0" in front of it until it has exactly 4 digits
        while (numbers[0].length() < 4) {
            numbers[0] = "0" + numbers[0];
        }

        final StringBuilder t = new StringBuilder();
        for (final String number : numbers) {
            t.append(number);
        }
        return t.toString();
    }

    /** checks if the account number of this origin is in API format eg. 1234.1234567, or simple format eg. 12341234567 */
    public static boolean isOriginApiFormat(final String origin, final AccountIdFormatter accountIdProvider) {
        if (TextUtils.isEmpty(origin)) return false;
        // Only the count of dot-separated parts is checked, not digits; the formatter argument is
        // not used.
        return origin.split("\\.").length == 2;
    }

    private static void removeNoneDigits(final String[] numbers) {
        for (int i = 0; i < numbers.length; i++) {
            final StringBuilder sb = new StringBuilder();
            for (final char c : numbers[i].toCharArray()) {
                if (Character.isDigit(c)) {
                    sb.append(c);
                }
            }
            numbers[i] = sb.toString();
        }
    }
}
