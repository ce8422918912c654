/*
 * Shows an editable text field as a form step with OK, Cancel and delete buttons, and returns the
 * entered text to the hosting activity through Callback. newInstance stores the initial text,
 * hint, maximum length, single-line flag and request id as arguments. onActivityCreated reads
 * them, wires the buttons and opens the soft keyboard. Every edit is written back into the
 * arguments under DATA_TEXT, so a recreated view starts from the latest text. Keyboard visibility
 * follows the fragment's visibility through setMenuVisibility and setUserVisibleHint, and the
 * keyboard is closed before OK or Cancel reports to the host.
 */
package dk.daldelia.android.sharedpayment.form;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import dk.daldelia.android.sharedpayment.R;

public class TextFormInputFragment extends AbstractFormInputFragment {

    /**
     * Argument keys are prefixed with the class name to keep them apart from keys that other
     * classes put in the same Bundle.
     */
    private static final String DATA_TEXT = TextFormInputFragment.class.getName() + "DATA_TEXT";
    private static final String DATA_HINT = TextFormInputFragment.class.getName() + "DATA_HINT";
    private static final String DATA_MAX_LENGTH = TextFormInputFragment.class.getName() + "DATA_MAX_LENGTH";
    private static final String DATA_SINGLE_LINE = TextFormInputFragment.class.getName() + "DATA_SINGLE_LINE";
    private static final String DATA_REQUEST_ID = TextFormInputFragment.class.getName() + "DATA_REQUEST_ID";

    /**
     * Null until onActivityCreated runs, which is why setMenuVisibility, setUserVisibleHint and
     * closeKeyboard test it before use.
     */
    private EditText mEditText;

    private Callback mListener;
    /**
     * When true, the status line mirrors the typed text instead of staying on the hint.
     */
    private boolean mIsSingleLine;

    /**
     * Only packs the values into the arguments Bundle; no view is touched until onActivityCreated.
     * The request id comes back unchanged in onTextSet, so the caller can tell which field the
     * text belongs to.
     */
    public static TextFormInputFragment newInstance(String initalText, String hint, int maxLength, boolean isSingleLine, String requestId) {
        TextFormInputFragment fragment = new TextFormInputFragment();
        Bundle arguments = new Bundle();
        arguments.putString(DATA_TEXT, initalText);
        arguments.putString(DATA_HINT, hint);
        arguments.putInt(DATA_MAX_LENGTH, maxLength);
        arguments.putBoolean(DATA_SINGLE_LINE, isSingleLine);
        arguments.putString(DATA_REQUEST_ID, requestId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        // Take care of focus/close keyboard
        if(mEditText != null && getActivity() != null) {
            if(visible) {
                mEditText.requestFocus();
            } else {
                // Close keyboard
                closeKeyboard();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement Callback; any other activity makes this cast throw
        // ClassCastException.
        mListener = (Callback)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_text_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mEditText = (EditText)getView().findViewById(R.id.text);
        // Fallback limit for the truncation check below when there are no arguments; in that case
        // no length filter is installed.
        int textMaxLength = 100;
        if(getArguments() != null) {
            getEditText().setText(getArguments().getString(DATA_TEXT));
            getStatusText().setText(getArguments().getString(DATA_HINT));
            mIsSingleLine = getArguments().getBoolean(DATA_SINGLE_LINE);
            textMaxLength = getArguments().getInt(DATA_MAX_LENGTH);
            // The filter caps later typing, but the initial text was set before it, so that text
            // is trimmed separately below.
            setMaxLength(textMaxLength);
        }

        getEditText().setSingleLine(mIsSingleLine);
        // Puts the cursor after the last character so typing appends to the existing text.
        getEditText().setSelection(getEditText().getText().length());
        // Example: a maximum length of 5 and initial text "abcdefg" leaves "abcde".
        if(textMaxLength < getEditText().getText().length()) {
            getEditText().setText(getEditText().getText().subSequence(0, textMaxLength));
        }

        getPrimaryButton().setText(R.string.app_ok_action);
        getSecondaryButton().setText(R.string.app_cancel_action);
        getSecondaryButton().setEnabled(true);
        
        mEditText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the arguments in step with the field so a recreated view restores the
                // current text; this needs non-null arguments, which newInstance always sets.
                TextFormInputFragment.this.getArguments().putString(DATA_TEXT, s.toString());
                // isValid always returns true, so each change simply leaves the OK button enabled.
                getPrimaryButton().setEnabled(isValid());
                textChanged();
            }
         
        });
        
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_NEXT) {
                    closeKeyboard();
                }
                // Returning false lets the EditText still carry out its default handling of the
                // action after the keyboard is hidden.
                return false;
            }
        });
        
        getPrimaryButton().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                closeKeyboard();
                // Reports the live field content together with the request id given to
                // newInstance.
                mListener.onTextSet(mEditText.getText().toString(), getArguments().getString(DATA_REQUEST_ID));
            }
        });
        
        getSecondaryButton().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                closeKeyboard();
                mListener.onCancelled();
            }
        });
        
        getDeleteButton().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Selection start can lie after the end when text was selected backwards, so min
                // and max put the range in order.
                int cursorStartPosition = Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
                int cursorEndPosition = Math.max(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
                // With a bare cursor, the range is widened one character to the left, like
                // backspace. At position 0 it stays empty and the text is unchanged. Example:
                // "abc" with the cursor at 2 gives range 1 to 2, new text "ac" and the cursor at
                // 1.
                if(cursorStartPosition == cursorEndPosition && cursorStartPosition != 0) {
                    // No selection
                    cursorStartPosition--;
                }
                
                String textToModify = mEditText.getText().toString();
                String newText = textToModify.substring(0, cursorStartPosition) + textToModify.substring(cursorEndPosition);
                mEditText.setText(newText);
                // setText moves the cursor, so it is put back where the deleted range began.
                mEditText.setSelection(cursorStartPosition);
            }
        });
        
        getDeleteButton().setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                mEditText.setText("");
                return true;
            }
        });
        
        mEditText.requestFocus();
        InputMethodManager manager = (InputMethodManager)mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even though the user has not tapped the field.
        manager.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);        
    }

    @Override
    public int getTitle() {
        return R.string.form_text_title;
    }

    private void textChanged() {
        if(mIsSingleLine) {
            String text = getEditText().getText().toString();
            if(text.length() == 0) {
                // An emptied single-line field falls back to showing the hint.
                resetStatusText();
            } else {
                getStatusText().setText(text);
            }
        }        
    }
    
    /**
     * Uses an empty string when there are no arguments or no hint was given, so the status line is
     * cleared rather than set to null.
     */
    private void resetStatusText() {
        String statusText = "";
        if(getArguments() != null) {
            statusText = getArguments().getString(DATA_HINT);
        }
        if(statusText == null) {
            statusText = "";
        }
        getStatusText().setText(statusText);
    }

    private boolean isValid() {
        return true;
    }

    /**
     * Subclasses can override this to return false, which stops setUserVisibleHint from forcing
     * the keyboard open.
     */
    protected boolean showKeyboard() {
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        
        // The keyboard is forced only when the field exists and accepts input; the early return
        // skips the hide branch below.
        if(isVisibleToUser && mEditText != null && mEditText.isEnabled()) {
            if (showKeyboard()) {
                InputMethodManager manager = (InputMethodManager)mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);    
                return;
            }
        }
        if (!isVisibleToUser) {
            closeKeyboard();
        }
    }
    
    private void closeKeyboard() {
        if(mEditText != null) {
            InputMethodManager inputManager = (InputMethodManager)mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    private void setMaxLength(int textMaxLength) {
        // Replaces every filter already on the field with this single length filter.
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(textMaxLength);
        getEditText().setFilters(fArray);
    }

    private EditText getEditText() {
        return mEditText;
    }

    /**
     * These lookups go through getView on every call, so they only work while the fragment's view
     * exists.
     */
    private TextView getStatusText() {
        return (TextView) getView().findViewById(R.id.statusText);
    }

    private TextView getPrimaryButton() {
        return (TextView)getView().findViewById(R.id.primary);
    }

    private TextView getSecondaryButton() {
        return (TextView)getView().findViewById(R.id.secondary);
    }

    private View getDeleteButton() {
        return getView().findViewById(R.id.delete);
    }

    /**
     * Adds the text result to the base callback, whose onCancelled is what the Cancel button
     * calls.
     */
    public interface Callback extends AbstractFormInputFragment.Callback {
        public void onTextSet(String text, String requestId);
    }

}
