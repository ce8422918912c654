/*
 * Base for a text-entry screen with an edit field, status text, a delete key and primary and
 * secondary buttons, all reported to a Callback that is by default the host activity. The
 * arguments carry the initial text, a hint and a Mode, and every edit is written back into the
 * arguments so the text survives recreation. onActivityCreated wires all the views, loads the
 * arguments and calls the subclass's onCreateView(Bundle) last. The soft keyboard is shown or
 * hidden as visibility and menu visibility change.
 */
package dk.daldelia.android.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.R;

public abstract class AbstractTextFragment extends AbstractTaskFragment {

    /**
     * Holds the current text in the arguments and is updated on every edit.
     */
    protected static final String DATA_TEXT = AbstractTextFragment.class.getName() + ".Text";
    private static final String DATA_HINT = AbstractTextFragment.class.getName() + ".Hint";
    private static final String DATA_MODE = AbstractTextFragment.class.getName() + ".Mode";

    private EditText mEditText;
    private Callback listener;
    private Mode mode;

    public static Bundle newArguments(String mobileNumber, String levelOfSecurityInfo) {
        // Uses the Edit mode by default.
        return newArguments(mobileNumber, levelOfSecurityInfo, Mode.Edit);
    }

    public static Bundle newArguments(String mobileNumber, String levelOfSecurityInfo, Mode mode) {
        Bundle b = new Bundle();
        // Null or empty values leave the key absent, so the later getString calls return null for
        // it.
        if (!TextUtils.isEmpty(mobileNumber)) {
            b.putString(DATA_TEXT, mobileNumber);
        }
        if (!TextUtils.isEmpty(levelOfSecurityInfo)) {
            b.putString(DATA_HINT, levelOfSecurityInfo);
        }
        // The mode is always stored, and onActivityCreated reads it without a null check.
        b.putSerializable(DATA_MODE, mode);

        return b;
    }

    /**
     * If the menu should be visible, default edittext will request focus
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        // Does nothing before the edit field exists or while detached. Hiding the menu closes the
        // keyboard.
        if (mEditText != null && getActivity() != null) {
            if (visible) {
                mEditText.requestFocus();
            } else {
                closeKeyboard();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The default listener casts the activity, so an activity that does not implement Callback
        // throws ClassCastException unless a subclass overrides getCallbackListener.
        listener = getCallbackListener(activity);
    }

    protected Callback getCallbackListener(Activity activity) {
        return (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.text_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the superclass check rejects the saved state, the subclass's onCreateView receives
        // null.
        if (!isCorrectSavedInstanceState(savedInstanceState)) {
            savedInstanceState = null;
        }
        mEditText = (EditText) getView().findViewById(R.id.text);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves the text into the arguments, then notifies the listener and enables the
                // primary button only while isValid holds.
                getArguments().putString(DATA_TEXT, s.toString());
                listener.onTextChanged(AbstractTextFragment.this, s.toString(), isValid());

                getPrimaryButton().setEnabled(isValid());
                changed();
            }
        });
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the Next action forwards the text as a primary selection. Returning false
                // keeps the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    closeKeyboard();
                    listener.onTextSelected(AbstractTextFragment.this, mEditText.getText().toString(), true);
                }
                return false;
            }
        });

        getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the selection, or the character before the cursor when nothing is
                // selected. For example, with "abcd" and the cursor at 3, start becomes 2 and the
                // text becomes "abd" with the cursor at 2. A selection from 1 to 3 gives "ad" with
                // the cursor at 1. With the cursor at 0 nothing is removed. setText fires the text
                // watcher each time.
                int start = Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
                int end = Math.max(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
                if (start == end && start != 0) {
                    start--;
                }
                String text = mEditText.getText().toString();

                text = text.substring(0, start) + text.substring(end);
                mEditText.setText(text);
                mEditText.setSelection(start);
            }
        });

        getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press clears all the text, which also fires the text watcher and the
                // listener.
                mEditText.setText("");
                return true;
            }
        });

        getView().findViewById(R.id.primary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyboard();
                // The primary button reports the text with primary set to true, and the secondary
                // button reports it with false.
                listener.onTextSelected(AbstractTextFragment.this, mEditText.getText().toString(), true);
            }
        });

        getView().findViewById(R.id.secondary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyboard();
                listener.onTextSelected(AbstractTextFragment.this, mEditText.getText().toString(), false);
            }
        });

        if (getArguments() != null) {
            // Setting the text here fires the watcher, so the listener, isValid and changed run
            // before the subclass's onCreateView.
            getEditText().setText(getArguments().getString(DATA_TEXT));
            getStatusText().setText(getArguments().getString(DATA_HINT));
        }

        mode = (Mode) getArguments().getSerializable(DATA_MODE);
        // ReadOnly mode disables the field and skips the focus request.
        getEditText().setEnabled(mode == Mode.Edit);

        if (mode == Mode.Edit) {
            mEditText.requestFocus();
        }
        // Subclass setup runs last, when every view and listener is already in place.
        onCreateView(savedInstanceState);
    }

    /**
     * Abstract method that is used to call purpose specific view actions (input fields etc). onActivityCreated has been
     * use to prevent code duplication in the individual implementations
     */
    protected abstract void onCreateView(Bundle savedInstanceState);

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Forces the keyboard up only for a visible, enabled field whose showKeyboard is true, and
        // hides it whenever the fragment becomes invisible.
        if (isVisibleToUser && mEditText != null && mEditText.isEnabled() && showKeyboard()) {
            InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
        } else if (!isVisibleToUser && mEditText != null) {
            InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    protected void closeKeyboard() {
        if (mEditText != null) {
            InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    protected Mode getMode() {
        return mode;
    }

    /**
     * Resets status text back to value given at arguments
     */
    protected void resetStatusText() {
        // Falls back to an empty string when the arguments or the hint are absent.
        String statusHint = "";
        if (getArguments() != null) {
            statusHint = getArguments().getString(DATA_HINT);
        }
        if (statusHint == null) {
            statusHint = "";
        }
        getStatusText().setText(statusHint);
    }

    protected EditText getEditText() {
        return mEditText;
    }

    protected TextView getStatusText() {
        // Looked up on every call, so the view must already exist.
        return (TextView) getView().findViewById(R.id.statusText);
    }

    protected TextView getPrimaryButton() {
        return (TextView) getView().findViewById(R.id.primary);
    }

    protected TextView getSecondaryButton() {
        return (TextView) getView().findViewById(R.id.secondary);
    }

    protected boolean showKeyboard() {
        // By default the keyboard is shown only in Edit mode, and subclasses may override this.
        return mode == Mode.Edit;
    }

    protected abstract boolean isValid();

    protected abstract void changed();

    protected void setListener(Callback callback) {
        // Replaces the listener taken from the activity, but onAttach sets it from the activity
        // again on the next attach.
        listener = callback;
    }

    /**
     * Receives every text change together with its validity, and the final selection from the
     * buttons or the Next action.
     */
    public interface Callback {
        public void onTextChanged(AbstractTextFragment view, String text, boolean valid);

        public void onTextSelected(AbstractTextFragment view, String text, boolean primary);
    }
}
