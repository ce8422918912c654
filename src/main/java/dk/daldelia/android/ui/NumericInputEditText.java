/*
 * Holds digit input in a buffer that callers grow with appendValue, shorten with delete or clear
 * with resetInput; touch is consumed and the input type is TYPE_NULL, so the user cannot type into
 * it directly. Every change goes through inputChanged, which rebuilds the shown text from the
 * buffer and the hint, then passes the new input to the listener. The shown text is the input, or
 * bullets when hideDigits is set, followed by the rest of the hint from the input's length onward,
 * with that remainder styled as a hint. The buffer is kept across state saves in a Bundle next to
 * the superclass state.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import dk.daldelia.android.R;

/**
 * EditText for numeric input that is appended programmatically; the not yet entered part
 * of the hint is shown highlighted after the input.
 */

public class NumericInputEditText extends AppCompatEditText {

    /**
     * Keys in the Bundle built by onSaveInstanceState, one for the superclass state and one for
     * the entered characters.
     */
    private static final String DATA_STATE_SUPER = NumericInputEditText.class.getName() + ".DATA_STATE_SUPER";
    private static final String DATA_STATE_INPUT = NumericInputEditText.class.getName() + ".DATA_STATE_INPUT";
    private static final String DOT = "\u2022";

    /**
     * The displayed text is always rebuilt from this buffer and never read back.
     */
    private final StringBuilder mInput = new StringBuilder();

    private OnInputChangedListener mOnInputChangedListener = null;

    /**
     * -1 means no limit; otherwise appendValue stops accepting characters at this length and
     * isInputValid needs exactly this many.
     */
    private int validationLength = -1;
    private boolean hideDigits = false;

    public NumericInputEditText(Context context) {
        super(context);
        init();
    }

    public NumericInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumericInputEditText, 0, 0);
        validationLength = ta.getInt(R.styleable.NumericInputEditText_validationLength, -1);
        hideDigits = ta.getBoolean(R.styleable.NumericInputEditText_hideDigits, false);

        init();
    }

    /**
     * Unlike the two-argument constructor, no attributes are read here, so validationLength stays
     * -1 and hideDigits stays false.
     */
    public NumericInputEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setHintTextColor(getResources().getColorStateList(R.drawable.numeric_input_hint_color));
        setTypeface(Typeface.MONOSPACE);
        setInputType(InputType.TYPE_NULL);
        // Consuming every touch keeps the user from placing the cursor or editing; input arrives
        // only through the public methods.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    public void appendValue(char numChar) {
        // Characters beyond validationLength are dropped silently, with no listener call.
        if (validationLength == -1 || mInput.length() < validationLength) {
            mInput.append(numChar);
            inputChanged();
        }
    }

    /**
     * Appending one character at a time gives each its own length check and change event; with a
     * limit of 4 and "12" entered, "345" adds 3 and 4 and drops 5.
     */
    public void appendValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        char[] chars = value.toCharArray();
        for (char c : chars) {
            appendValue(c);
        }
    }

    private void inputChanged() {
        modifyText();
        if (mOnInputChangedListener != null) {
            mOnInputChangedListener.inputChanged(getInput());
        }
    }

    private void modifyText() {
        final String hint = getHint() != null ? getHint().toString() : "";
        final String input = getInput();
        final StringBuilder b = new StringBuilder();

        if (TextUtils.isEmpty(input)) {
            // With no input the text is cleared so the plain hint shows instead.
            this.setText(null);
            return;
        }

        if (input != null) {
            final int length = input.length();
            b.append(input);

            // Same as hint.length() >= length: hint "DDMMYY" and input "12" give "12MMYY"; a hint
            // shorter than the input adds nothing.
            if (hint.length() > length - 1) {
                b.append(hint.substring(length));
            }
            String str = b.toString();
            if (hideDigits) {
                StringBuilder dots = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    dots.append(DOT);
                }
                // Bullets replace the digits one for one, so the hint remainder still starts at
                // index length, where the span begins.
                str = dots.toString().concat(hint.length() >= length ? hint.substring(length) : "");
            }
            SpannableString text = new SpannableString(str);
            // Only the hint remainder, from index length to the end, gets the hint appearance; if
            // nothing remains the span is empty.
            text.setSpan(getHighlightedSpan(), length, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            setText(text);
        }
    }

    public void delete() {
        if (mInput.length() > 0) {
            mInput.deleteCharAt(mInput.length() - 1);
            inputChanged();
        }
    }

    public String getInput() {
        return mInput.toString();
    }

    private TextAppearanceSpan getHighlightedSpan() {
        return new TextAppearanceSpan(getContext(), R.style.ssnTextHint);
    }

    /**
     * Fires inputChanged even when the buffer was already empty.
     */
    public void resetInput() {
        mInput.delete(0, mInput.length());
        inputChanged();
    }

    public void setOnInputChangedListener(OnInputChangedListener onInputChangedListener) {
        this.mOnInputChangedListener = onInputChangedListener;
    }

    /**
     * <P>
     * Sometimes this field needs to validate the input, e.g. if SSN is 10 digits we want to preform some action
     * when a full SSN has been entered.
     * </P>
     */
    public boolean isInputValid() {
        // Without a limit any input, including an empty one, is valid.
        return validationLength == -1 || validationLength == mInput.length();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(DATA_STATE_SUPER, super.onSaveInstanceState());
        bundle.putString(DATA_STATE_INPUT, getInput());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable(DATA_STATE_SUPER));
            // The saved characters are appended straight to the buffer, bypassing the length check
            // and the listener, and the shown text is not rebuilt here.
            mInput.append(bundle.getString(DATA_STATE_INPUT));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public interface OnInputChangedListener {
        void inputChanged(String input);
    }

}
