package dk.daldelia.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import dk.daldelia.android.MobilebankApplication;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * EditText for an amount typed in the app language's number format.
 */
public class NumericEditText extends AppCompatEditText {

    public NumericEditText(Context context) {
        super(context);
    }

    public NumericEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumericEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The amount in hundredths, e.g. "1.234,5" gives 123450 in Danish; 0 when the text holds no
     * number.
     */
    public long getLongValue() {
        final DecimalFormat format = (DecimalFormat) MobilebankApplication.getMobilbankApplication().getLanguageLocale().getCurrencyFormatter();
        // Parsing to BigDecimal keeps the decimals exact before they are shifted.
        format.setParseBigDecimal(true);
        try {
            // Digits past the hundredths are dropped, so "12,345" gives 1234. Parsing stops at the
            // first character that is not part of a number, so trailing text is ignored.
            return ((BigDecimal) format.parse(String.valueOf(getText()).trim())).movePointRight(2).longValue();
        } catch (ParseException e) {
            return 0;
        }
    }
}
