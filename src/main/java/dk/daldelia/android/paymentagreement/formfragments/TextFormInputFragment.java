/*
 * A free-text entry screen backed by an EditText whose contents are copied into the fragment
 * arguments on each edit, so the latest text survives recreation. The initial text, hint, maximum
 * length and single-line flag come from the arguments when the activity is created. The primary
 * button passes the text and request id to the hosting activity, which must implement Callback,
 * and the secondary button cancels. The soft keyboard is forced open when the field becomes
 * visible, and it is closed on leaving, confirming, cancelling or the next action. In single-line
 * mode the status text echoes the typed text and falls back to the hint when the field is empty.
 */
package dk.daldelia.android.paymentagreement.formfragments;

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

import dk.daldelia.android.paymentagreement.R;

/**
 * TextFormInputFragment presents textview , status text and keyboard (like numberpad) with two buttons.
 * Input is intended to be used with both singleline and multiline textviews.
 *
 */
public class TextFormInputFragment extends AbstractFormInputFragment {

    public interface Callback extends AbstractFormInputFragment.Callback {

        void onTextSet(String text, String requestId);
    }

    private static final String DATA_TEXT = TextFormInputFragment.class.getName() + "DATA_TEXT";
    private static final String DATA_HINT = TextFormInputFragment.class.getName() + "DATA_HINT";
    private static final String DATA_MAX_LENGTH = TextFormInputFragment.class.getName() + "DATA_MAX_LENGTH";
    private static final String DATA_SINGLE_LINE = TextFormInputFragment.class.getName() + "DATA_SINGLE_LINE";
    private static final String DATA_REQUEST_ID = TextFormInputFragment.class.getName() + "DATA_REQUEST_ID";

    private Callback mListener;
    private EditText mEditText;
    private boolean mIsSingleLine;

    /**
     * Method to create new instance of TextFormInputFragment
     *
     * @param text input text which should be shown in input
     * @param placeholderText hint shown in the status text
     * @param maxLength maximum of allowed texts
     * @param isSingleLine whether the input is single line
     * @param requestId optional string which is propagated with callback indicating request for input
     * @return TextFormInputFragment
     */
    public static TextFormInputFragment newInstance(String text, String placeholderText, final int maxLength, boolean isSingleLine, String requestId) {
        TextFormInputFragment f = new TextFormInputFragment();

        Bundle args = new Bundle();
        args.putString(DATA_TEXT, text);
        args.putString(DATA_HINT, placeholderText);
        args.putInt(DATA_MAX_LENGTH, maxLength);
        args.putBoolean(DATA_SINGLE_LINE, isSingleLine);
        args.putString(DATA_REQUEST_ID, requestId);

        f.setArguments(args);

        return f;
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Both checks skip the keyboard work before onActivityCreated has set mEditText, and when
        // no activity is attached.
        if (mEditText != null && getActivity() != null) {
            if (menuVisible) {
                mEditText.requestFocus();
            } else {
                closeKeyboard();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_agreement_text_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mEditText = (EditText) getView().findViewById(R.id.text);
        // 100 is used only when there are no arguments. With arguments present, a missing max
        // length reads as 0.
        int maxLength = 100;
        if (getArguments() != null) {
            getEditText().setText(getArguments().getString(DATA_TEXT));
            getStatusText().setText(getArguments().getString(DATA_HINT));
            mIsSingleLine = getArguments().getBoolean(DATA_SINGLE_LINE);
            maxLength = getArguments().getInt(DATA_MAX_LENGTH);
            setMaxLength(maxLength);
        }

        getEditText().setSingleLine(mIsSingleLine);
        getEditText().setSelection(getEditText().getText().length());

        // The preset text was set before the length filter was installed, so longer text is cut
        // here. For example, 120 characters with maxLength 100 keep the first 100.
        if (maxLength < getEditText().getText().length()) {
            getEditText().setText(getEditText().getText().subSequence(0, maxLength));
        }

        getPrimaryButton().setText(R.string.app_ok_action);
        getSecondaryButton().setText(R.string.app_cancel_action);
        getSecondaryButton().setEnabled(true);

        // Added after the initial text is set, so the preset text does not trigger it. Each later
        // edit, including those made by the delete button, is copied into the arguments and
        // refreshes the primary button and the status text.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                getArguments().putString(DATA_TEXT, s.toString());
                getPrimaryButton().setEnabled(isValid());
                textChanged();
            }
        });

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    closeKeyboard();
                }
                // Returning false lets the default handling of the action continue after the
                // keyboard is closed.
                return false;
            }
        });

        getPrimaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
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
                // The selection ends are ordered because the start may lie after the end when the
                // user selects backwards.
                int selectionStart = Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
                int selectionEnd = Math.max(mEditText.getSelectionStart(), mEditText.getSelectionEnd());

                int deleteTextFrom = selectionStart;
                // With no selection, the character before the cursor is removed; with a selection,
                // the selected range is removed. Example: "abcd" with the cursor at 2 becomes
                // "acd" with the cursor at 1, and with "bc" selected it becomes "ad" with the
                // cursor at 1. At position 0 with no selection, nothing changes.
                if (selectionStart == selectionEnd && selectionStart != 0) {
                    deleteTextFrom = selectionStart - 1;
                }

                String originalText = mEditText.getText().toString();
                String editedString = originalText.substring(0, deleteTextFrom)
                        + originalText.substring(selectionEnd);
                mEditText.setText(editedString);
                mEditText.setSelection(deleteTextFrom);
            }
        });

        getDeleteButton().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mEditText.setText("");
                return true;
            }
        });

        // force showing keyboard from start
        mEditText.requestFocus();
        // SHOW_FORCED keeps the keyboard up until it is explicitly hidden, which is why each exit
        // path calls closeKeyboard.
        InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public int getTitle() {
        return R.string.payment_agreements_text_title;
    }

    private void textChanged() {
        if (mIsSingleLine) {
            String text = getEditText().getText().toString();
            // Runs only in single-line mode. In multiline mode the status text keeps whatever was
            // set earlier, normally the hint.
            if (text.length() == 0) {
                resetStatusText();
            } else {
                getStatusText().setText(text);
            }
        }
    }

    private void resetStatusText() {
        // Falls back to an empty string when there are no arguments or no hint, so setText never
        // receives null.
        String hint = getArguments() != null ? getArguments().getString(DATA_HINT) : "";
        hint = hint != null ? hint : "";
        getStatusText().setText(hint);
    }

    /**
     * Subclasses can override this to stop setUserVisibleHint from forcing the keyboard open.
     */
    protected boolean showKeyboard() {
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The keyboard is forced open only for an existing, enabled field that has become visible.
        // Becoming hidden always closes it.
        if (isVisibleToUser && mEditText != null && mEditText.isEnabled() && showKeyboard()) {
            InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
        } else if (!isVisibleToUser) {
            closeKeyboard();
        }
    }

    /**
     * Closes the soft keyboard
     */
    private void closeKeyboard() {
        // Guarded because this can run from visibility callbacks before the view is set up.
        if (mEditText != null) {
            InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    private void setMaxLength(int textMaxLength) {
        // Replaces any filters the EditText already had with a single length filter.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(textMaxLength);
        getEditText().setFilters(FilterArray);
    }

    private boolean isValid() {
        // Always true, so the primary button is enabled after any edit.
        return true;
    }

    private EditText getEditText() {
        return mEditText;
    }

    private TextView getStatusText() {
        // These getters look the view up on every call and need the fragment view to exist.
        return (TextView) getView().findViewById(R.id.statusText);
    }

    private TextView getPrimaryButton() {
        return (TextView) getView().findViewById(R.id.primary);
    }

    private TextView getSecondaryButton() {
        return ((TextView) getView().findViewById(R.id.secondary));
    }

    private View getDeleteButton() {
        return getView().findViewById(R.id.delete);
    }
}
