/*
 * Validates check digits in giro numbers: checkModuloTen uses alternating weights 2 and 1 with
 * digit sums, and checkModuloEleven uses repeating weights 2 to 7. The last character is the check
 * digit. The overloads with a length first left-pad the text with zeros. Null, blank or non-digit
 * input yields false.
 */
package dk.daldelia.android.payment.giro;

import android.util.Log;

public class ModuloCalculator {

    public static boolean checkModuloTen(String text, int len) {
        return checkModuloTen(appendZero(text, len));
    }

    public static boolean checkModuloTen(String fullText) {
        if (fullText == null || fullText.trim().length() == 0) return false;

        try {
            fullText = fullText.trim();
            // Example "18": the check digit is 8. The digit 1 gets weight 2, giving a sum of 2,
            // and 10 - 2 = 8 matches, so the number is valid.
            int validateKey = Integer.valueOf("" + fullText.charAt(fullText.length() - 1));
            int count = 1;
            int sum = 0;

            for (int i = fullText.length() - 1; i > 0; i--) {
                int number = Integer.valueOf("" + fullText.charAt(i - 1));
                number *= (count % 2 + 1);
                // A doubled value above 9 is replaced by its digit sum, for example 7 * 2 = 14
                // becomes 1 + 4 = 5.
                sum += number > 9 ? number % 10 + 1 : number;
                count++;
            }
            // A sum that is a multiple of 10 needs check digit 0, since 10 - 0 would be 10.
            if (validateKey == 0 && sum % 10 == 0) return true;
            return validateKey == 10 - sum % 10;
        } catch (NumberFormatException exception) {

            Log.e("ModuloCalculator", "Invalid giro number", exception);
            return false;
        }

    }

    public static String appendZero(String text, int len) {
        // Example "42" with len 5 becomes "00042". Text already at least len long is returned
        // unchanged.
        int appendSize = len - text.length();
        if (appendSize > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < appendSize; i++) {
                sb.append("0");
            }
            text = sb.append(text).toString();
        }
        return text;
    }

    public static boolean checkModuloEleven(String psGiroNounce, int len) {
        return checkModuloEleven(appendZero(psGiroNounce, len));
    }

    public static boolean checkModuloEleven(String fullText) {
        if (fullText == null || fullText.trim().length() == 0) return false;
        fullText = fullText.trim();
        try {
            char validateKey = fullText.charAt(fullText.length() - 1);
            int count = 0;
            int sum = 0;

            for (int i = fullText.length() - 1; i > 0; i--) {
                int number = Integer.valueOf("" + fullText.charAt(i - 1));
                // Weights run 2, 3, 4, 5, 6, 7 and then repeat, starting from the digit left of
                // the check digit.
                number *= (count % 6 + 2);
                sum += number;
                count++;
            }
            int result = sum % 11;
            if (result == 0 && Integer.valueOf("" + validateKey) == 0) return true;
            // Example "19": 1 * 2 gives a sum of 2, and 11 - 2 = 9 matches. A remainder of 1 would
            // need check digit 10, so such numbers always fail.
            return Integer.valueOf("" + validateKey) == 11 - result;
        } catch (NumberFormatException exception) {
            Log.e("ModuloCalculator", "Invalid giro number", exception);
            return false;
        }

    }

}
