/*
 * Provides a base screen for typing a number on an on-screen numeric keyboard, keeping the digits
 * in a StringBuilder that keypresses, the delete button and text entered into the input field all
 * edit. After every edit innerChange pushes the value to the input field, limits the keys to
 * getMaxLength, shows or clears the error text from isValid and getErrorMessage, and builds the
 * secondary line from the secondary value, subclass separators and an optionally zero-padded hint
 * before calling onChange. Views are looked up in onActivityCreated, so innerChange needs that
 * step to have run first.
 */
package dk.daldelia.android.payment.giro;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.ui.EditTextWithCopyPaste;

/**
 * A fragment for entering a number with a numeric keyboard.
 */
public abstract class AbstractNumberFragment extends AbstractTaskFragment {

    /**
     * Bundle keys are prefixed with the class name so they do not clash with other entries in the
     * arguments or the saved state.
     */
    private static final String DATA_VALUE = AbstractNumberFragment.class.getName() + ".value";

    private static final String DATA_SECONDARY_VALUE = AbstractNumberFragment.class.getName() + ".secondary";

    /**
     * Written with the concrete subclass name in onSaveInstanceState.
     */
    private static final String DATA_CLASS = AbstractNumberFragment.class.getName() + ".class";

    private NumericKeyboard mKeyboard;

    /**
     * Text shown before the number on the secondary line; onActivityCreated fills it from the
     * arguments while it is still empty, falling back to an empty string.
     */
    private String mSecondaryValue;

    private TextView mGiroTextView;

    private TextView mErrorTextView;

    /**
     * Digits entered so far; every edit path changes this builder and then calls innerChange to
     * redraw.
     */
    private StringBuilder mValue;

    private EditTextWithCopyPaste mInputEditTextWithCopyPaste;

    /**
     * Builds the arguments bundle a subclass passes when creating the fragment; either value may
     * be null.
     */
    protected static Bundle addExtras(final String value, final String secondaryValue) {
        Bundle data = new Bundle();
        data.putString(DATA_VALUE, value);
        data.putString(DATA_SECONDARY_VALUE, secondaryValue);
        return data;
    }

    /**
     * Also writes the value into the arguments so a later onActivityCreated reads it back, so the
     * arguments must be non-null here. The redraw runs only once the views have been looked up.
     */
    protected void setSecondary(final String secondary) {
        mSecondaryValue = secondary;
        getArguments().putString(DATA_SECONDARY_VALUE, mSecondaryValue);
        if (mGiroTextView != null) {
            innerChange();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.abstract_giro_number, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceStateTmp) {
        super.onActivityCreated(savedInstanceStateTmp);
        Bundle savedInstanceState;
        // Saved state is used only when isCorrectSavedInstanceState accepts it; otherwise the
        // arguments supply the starting value.
        if (isCorrectSavedInstanceState(savedInstanceStateTmp)) {
            savedInstanceState = savedInstanceStateTmp;
        } else {
            savedInstanceState = null;
        }
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (TextUtils.isEmpty(mSecondaryValue)) {
            if (getArguments() != null) {
                mSecondaryValue = getArguments().getString(DATA_SECONDARY_VALUE);
            }
            if (mSecondaryValue == null) {
                mSecondaryValue = "";
            }
        }
        // The value is loaded only on first setup, when no digits exist and the input field has
        // not been looked up yet, so a recreated view keeps the digits already typed.
        if (TextUtils.isEmpty(mValue) && mInputEditTextWithCopyPaste == null) {
            if (savedInstanceState != null) {
                String value = savedInstanceState.getString(DATA_VALUE);
                // A stored " 007 " becomes "7" and "000" becomes "0"; a missing value starts
                // empty.
                if (value != null) {
                    // strip leading zeros, keeping a single "0"
                    value = value.trim().replaceFirst("^0+(?!$)", "");
                } else {
                    value = "";
                }
                mValue = new StringBuilder(value);
            } else {
                mValue = new StringBuilder();
            }

        }

        mInputEditTextWithCopyPaste = (EditTextWithCopyPaste) findViewById(R.id.value);
        // Input type TYPE_NULL keeps the system keyboard closed, so digits arrive only through the numeric
        // keyboard or paste.
        mInputEditTextWithCopyPaste.setInputType(InputType.TYPE_NULL);
        // Text that reaches the field flows back through this listener into mValue.
        mInputEditTextWithCopyPaste.setOnInnerTextChangedListener(mOnInnerTextChangedListener);
        registerForContextMenu(mInputEditTextWithCopyPaste);
        mGiroTextView = (TextView) findViewById(R.id.secondary);
        mErrorTextView = (TextView) findViewById(R.id.error);
        mKeyboard = (NumericKeyboard) getView().findViewById(R.id.numericKeyboard);
        mKeyboard.setListener(new NumericPadListener());

        // The secondary button is labelled OK and the primary one Next; their presses go to the
        // subclass hooks.
        mKeyboard.getSecondaryButton().setText(R.string.app_ok_action);
        mKeyboard.getSecondaryButton().setEnabled(true);

        mKeyboard.getPrimaryButton().setText(R.string.app_next_action);
        mKeyboard.getPrimaryButton().setEnabled(true);
        getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                deleteChar();
            }
        });
        // A long press on delete clears the whole value; returning true consumes the press so the
        // short click does not also fire.
        getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                deleteAllChar();
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from mValue each time the fragment is resumed.
        innerChange();
    }

    @Override
    public void onDestroy() {
        if (mInputEditTextWithCopyPaste != null) {
            unregisterForContextMenu(mInputEditTextWithCopyPaste);
        }
        // Clears the shared copy-paste target so it no longer points at this fragment's field.
        sObjectWithCopyPaste = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the main value is saved; the secondary value is kept in the arguments.
        outState.putString(DATA_VALUE, mValue.toString());
        outState.putString(DATA_CLASS, getClass().getName());
    }

    /**
     * Removes the last digit if there is one; on an empty value it only redraws.
     */
    private void deleteChar() {
        if (mValue.length() > 0) {
            mValue.deleteCharAt(mValue.length() - 1);
        }
        innerChange();
    }

    private void deleteAllChar() {
        if (mValue.length() > 0) {
            mValue.delete(0, mValue.length());
        }
        innerChange();
    }

    /**
     * Keeps the cursor at the end and switches the numeric keys off once the value reaches
     * getMaxLength.
     */
    protected void innerChange() {
        String value = mValue.toString();
        mInputEditTextWithCopyPaste.updateInnerText(value);
        mInputEditTextWithCopyPaste.updateTextView();
        mInputEditTextWithCopyPaste.setSelection(value.length());
        mKeyboard.enableNumericKeys(value.length() < getMaxLength());
        if (isValid(value)) {
            mErrorTextView.setText("");
            // Only a GiroReceiverAccountFragment gets the valid-value callback.
            if (this instanceof GiroReceiverAccountFragment) {
                showValidMessage(value);
            }
        } else {
            mErrorTextView.setText(getErrorMessage(value));
        }

        String hintValue = value;
        // With zero padding on, a non-empty value is left-padded to getMaxLength: max length 8 and
        // "123" give "00000123". An empty value stays empty.
        if (mValue.length() != 0 && addZerosInHintText()) {
            StringBuilder hintValueTmp = new StringBuilder();
            for (int i = 0; i < getMaxLength() - mValue.length(); i++) {
                hintValueTmp.append("0");
            }
            hintValueTmp.append(mValue);
            hintValue = hintValueTmp.toString();
        }
        mGiroTextView.setText(mSecondaryValue + getPreSplit(hintValue) + hintValue + getPostSplit(hintValue));
        // onChange receives the padded hint value, not the raw digits.
        onChange(hintValue);

    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Records which field opened the menu so onContextItemSelected handles copy and paste only
        // for that field.
        sObjectWithCopyPaste = mInputEditTextWithCopyPaste;
        menu.add(Menu.FIRST, R.id.action_copy, Menu.NONE, R.string.app_copy_action);
        menu.add(Menu.FIRST, R.id.action_paste, Menu.NONE, R.string.app_paste_action);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Acts only when the recorded field matches this fragment's input field; otherwise the
        // superclass handles the item.
        if (sObjectWithCopyPaste != null && mInputEditTextWithCopyPaste != null
                && sObjectWithCopyPaste.hashCode() == mInputEditTextWithCopyPaste.hashCode()
                && mInputEditTextWithCopyPaste != null) {
            return mInputEditTextWithCopyPaste.handleAction(item.getItemId());
        } else {
            return super.onContextItemSelected(item);
        }
    }

    private class NumericPadListener implements NumericKeyboard.OnNumberPressedListener {

        @Override
        public void onNumericPressed(final int value, final String upperCase, final String lowercase) {
            // Appends the pressed digit; the length limit relies on innerChange switching keys off
            // at getMaxLength.
            mValue.append(value);
            innerChange();
        }

        @Override
        public void onPrimaryPressed() {
            AbstractNumberFragment.this.onPrimaryPressed();
        }

        @Override
        public void onSecondaryPressed() {
            AbstractNumberFragment.this.onSecondaryPressed();
        }

        @Override
        public void onNumericLongPressed(final int value, final String upperCase, final String lowercase) {
            // A long press adds the digit once, the same as a short press.
            mValue.append(value);
            innerChange();
        }

        @Override
        public void onSecondaryLongPressed() {
        }

    }

    /**
     * Returns the message shown when isValid rejects the value.
     */
    protected abstract String getErrorMessage(String value);

    /**
     * Text placed before the value on the secondary line, given the padded hint value.
     */
    protected abstract String getPreSplit(String value);

    /**
     * Text placed after the value on the secondary line, given the padded hint value.
     */
    protected abstract String getPostSplit(String value);

    protected abstract boolean isValid(String value);

    /**
     * Called after every redraw with the value shown on the secondary line.
     */
    protected abstract void onChange(String value);

    protected TextView getmErrorTextView() {
        return mErrorTextView;
    }

    protected abstract void onPrimaryPressed();

    protected abstract void onSecondaryPressed();

    /**
     * Upper bound on digits, used to switch keys off, to cut field text and to pad the hint.
     */
    protected abstract int getMaxLength();

    /**
     * Subclasses return true to left-pad the secondary-line value with zeros.
     */
    protected boolean addZerosInHintText() {
        return false;
    }

    protected void showValidMessage(final String value) {

    }

    /**
     * Copies text from the input field into mValue, cut to getMaxLength: with max length 8,
     * "1234567890" keeps "12345678".
     */
    private final EditTextWithCopyPaste.OnInnerTextChangedListener mOnInnerTextChangedListener = new EditTextWithCopyPaste.OnInnerTextChangedListener() {

        @Override
        public void textChanged(final String text) {
            final String innerText;
            if (text.length() > getMaxLength()) {
                innerText = text.substring(0, getMaxLength());
            } else {
                innerText = text;
            }
            // Replaces the value rather than appending, because the listener receives the field's
            // whole text.
            mValue.delete(0, mValue.length());
            mValue.append(innerText);
            innerChange();
        }

        // Nothing is done here when text is pasted.
        @Override
        public void textPasted(final String text) {
        }
    };
}
