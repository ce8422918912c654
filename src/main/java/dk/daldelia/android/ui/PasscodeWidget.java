/*
 * Shows a code as a row of single-character fields built by getChildView, one per getLength(),
 * sharing the width equally. The base class reports additions and deletions through charAdded and
 * charDeleted, which write a bullet or the clear character into, or clear, the field at
 * getNextIndex() and move focus there. resetChildView empties every field and refocuses. Fields
 * ignore touch input; a finished tap is reported as a child click for the whole widget.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import dk.daldelia.android.R;

public class PasscodeWidget extends AbstractNumericInputWidget {

    private static final String DOT = "\u2022";
    /**
     * When true the typed character is shown, otherwise a bullet; set from the showClearText
     * attribute or setShowClearText, affecting only characters added afterwards.
     */
    protected boolean mShowClearText = false;

    public PasscodeWidget(Context context) {
        super(context);
    }

    public PasscodeWidget(final Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PasscodeWidget, 0, 0);

        try {
            mShowClearText = ta.getBoolean(R.styleable.PasscodeWidget_showClearText, false);
        } finally {
            ta.recycle();
        }
    }

    public void setShowClearText(boolean show) {
        mShowClearText = show;
    }

    @Override
    View getChildView() {
        LinearLayout rootView = new LinearLayout(getContext());
        FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(rootLayoutParams);

        for (int i = 0; i < getLength(); i++) {
            EditText editText = createEditTextField(i);
            // The tag holds the field's position in the row.
            editText.setTag(i);

            rootView.addView(editText, i);
        }

        return rootView;
    }

    private EditText createEditTextField(int index) {
        final EditText editText = new EditText(getContext());
        // Zero width with weight 1 gives every field an equal share of the row.
        LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        editTextLayoutParams.weight = 1;
        editTextLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        editText.setLayoutParams(editTextLayoutParams);
        editText.setInputType(InputType.TYPE_NULL);
        // TYPE_NULL and a one-character filter keep each field to a single character set from
        // code.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        editText.setGravity(Gravity.CENTER_HORIZONTAL);
        editText.setOnTouchListener(editTextTouchListener);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        editText.setPadding(0, editText.getPaddingTop(), 0, editText.getPaddingBottom());
        // With the description "Code", the third field reads "Code 3"; with no description it gets
        // an empty one.
        editText.setContentDescription(getContentDescription() == null ? "" : getContentDescription() + " " + (index + 1));

        return editText;
    }

    private final OnTouchListener editTextTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only a finished tap notifies the listener, but every event is consumed so the field
            // itself never reacts.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (mOnChildClickListener != null) {
                    mOnChildClickListener.onChildClick(PasscodeWidget.this);
                }
            }
            return true;
        }
    };

    @Override
    void charDeleted() {
        int index = getNextIndex();
        // A negative index leaves the fields and focus unchanged.
        if (index > -1) {
            EditText editText = getCurrentEditText(index);
            editText.setText("");

            doRequestFocus(index);
        }
    }

    @Override
    void charAdded(char charecter) {
        EditText editText = getCurrentEditText();
        if (mShowClearText) {
            editText.setText(String.valueOf(charecter));
        } else {
            editText.setText(DOT);
        }

        // Focus moves on only while a following field exists, so after the last field is filled
        // focus stays put.
        int index = getNextIndex() + 1;

        if (index < getLength()) {
            doRequestFocus(index);
        }
    }

    private EditText getCurrentEditText() {
        return getCurrentEditText(getNextIndex());
    }

    private EditText getCurrentEditText(int index) {
        // The cast expects the view with id childNumerInputWidget to be the row of fields;
        // getChildAt returns null for an index outside the row.
        LinearLayout rootLinearLayout = (LinearLayout) findViewById(R.id.childNumerInputWidget);
        return (EditText) rootLinearLayout.getChildAt(index);
    }

    @Override
    View resetChildView() {
        for (int i = 0; i < getLength(); i++) {
            EditText editText = getCurrentEditText(i);
            editText.setText("");
        }

        doRequestFocus();
        // Fields are cleared in place, so no new view is returned.
        return null;
    }

    public void doRequestFocus() {
        doRequestFocus(getNextIndex());
    }

    public void doRequestFocus(int nextEditTextIndex) {
        EditText editText = getCurrentEditText(nextEditTextIndex);
        // Guards indices outside the row, where getChildAt gives null.
        if (editText != null) {
            editText.requestFocus();
        }
    }

    @Override
    public boolean isInputValid() {
        // Validity is exactly what isFilled reports.
        return isFilled();
    }

}
