/*
 * Keeps an editable text value in its own buffer, separate from what the widget displays, and
 * changes it by appending, deleting the last character, clearing, or clipboard actions. addText,
 * deleteChar, deleteAll, setInnerText and a state restore report the new value to the listener,
 * while updateInnerText changes the buffer silently. None of these touches the shown text, so
 * callers render it with updateTextView after editing. Clipboard text is cut down to its digits
 * before it reaches the buffer, and the buffer is saved in a Bundle beside the parent state.
 */
package dk.daldelia.android.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import dk.daldelia.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditTextWithCopyPaste extends AppCompatEditText {

    private static final String DATA_SUPER_STATE =
            EditTextWithCopyPaste.class.getName() + ".superState";

    private static final String DATA_INNER_TEXT =
            EditTextWithCopyPaste.class.getName() + ".innerText";

    /**
     * Holds the value the user edits; it reaches the screen only through updateTextView. It is
     * never null, so getInnerText gives an empty string before any input.
     */
    private final StringBuilder mInnerText = new StringBuilder();

    private OnInnerTextChangedListener onInnerTextChangedListener = null;

    /**
     * Used by find in handleTextFromClipboard; each match is either a run of digits or an empty
     * string between other characters.
     */
    private final Pattern pattern = Pattern.compile("\\d*|\\s*");

    public EditTextWithCopyPaste(Context context) {
        super(context);
    }

    public EditTextWithCopyPaste(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithCopyPaste(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the parent state together with the buffer under two keys, so
        // onRestoreInstanceState can split them again.
        Bundle bundle = new Bundle();
        bundle.putParcelable(DATA_SUPER_STATE, super.onSaveInstanceState());
        bundle.putString(DATA_INNER_TEXT, getInnerText());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle built by onSaveInstanceState is unpacked; any other state goes straight to
        // the parent.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable(DATA_SUPER_STATE));
            // Clearing first stops the restore from appending to earlier text; addText then fires
            // textChanged with the restored value.
            deleteInnerText();
            addText(bundle.getString(DATA_INNER_TEXT));
        } else {
            super.onRestoreInstanceState(state);
        }

    }

    /**
     * Appends and notifies the listener even when text is empty; the display is not refreshed
     * here.
     */
    public void addText(String text) {
        mInnerText.append(text);
        innerChanged();
    }

    /**
     * Works like a backspace; on an empty buffer nothing changes and the listener is not called.
     */
    public void deleteChar() {
        if (mInnerText.length() > 0) {
            mInnerText.deleteCharAt(mInnerText.length() - 1);
            innerChanged();
        }
    }

    public void deleteAll() {
        if (deleteInnerText()) {
            innerChanged();
        }
    }

    private void innerChanged() {
        if (onInnerTextChangedListener != null) {
            onInnerTextChangedListener.textChanged(mInnerText.toString());
        }
    }

    /**
     * Renders the buffer through getFormattedText; call it after edits, because the edit methods
     * leave the shown text untouched.
     */
    public void updateTextView() {
        setText(getFormattedText(mInnerText.toString()));

    }

    /**
     * Returns whether anything was removed, so deleteAll can skip a notification when nothing
     * changed.
     */
    private boolean deleteInnerText() {
        if (mInnerText.length() > 0) {
            mInnerText.delete(0, mInnerText.length());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces the buffer without notifying the listener, unlike setInnerText.
     */
    public void updateInnerText(String innerText) {
        deleteInnerText();
        mInnerText.append(innerText);
    }

    public void setInnerText(String innerText) {
        deleteInnerText();
        addText(innerText);
    }

    public String getInnerText() {
        return mInnerText.toString();
    }

    public void setOnInnerTextChangedListener(OnInnerTextChangedListener innerTextChangedListener) {
        this.onInnerTextChangedListener = innerTextChangedListener;
    }

    /**
     * Returns true for the paste, replace and copy ids, so the caller treats the action as handled
     * even when the clipboard held no digits and nothing changed. Paste appends and replace
     * overwrites; each fires textChanged from addText and then textPasted with the full buffer.
     */
    public boolean handleAction(int id) {
        if (id == R.id.action_paste) {
            String textFromClipboard = getTextFromClipboard();
            if (!TextUtils.isEmpty(textFromClipboard)) {
                addText(textFromClipboard);
                if (onInnerTextChangedListener != null) {
                    onInnerTextChangedListener.textPasted(getInnerText());
                }
            }
            return true;
        } else if (id == R.id.action_replace) {
            String textFromClipboard = getTextFromClipboard();
            if (!TextUtils.isEmpty(textFromClipboard)) {
                setInnerText(textFromClipboard);
                if (onInnerTextChangedListener != null) {
                    onInnerTextChangedListener.textPasted(getInnerText());
                }
            }
            return true;

        } else if (id == R.id.action_copy) {
            ClipboardManager clipboard =
                    (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the displayed text, not the raw buffer.
            ClipData clip = ClipData.newPlainText(null, getText());
            clipboard.setPrimaryClip(clip);
            return true;

        }
        return false;
    }

    /**
     * Reads only the first clip item; returns null for an empty clipboard, which handleAction
     * treats the same as an empty string.
     */
    private String getTextFromClipboard() {
        ClipboardManager clipboard =
                (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.getPrimaryClip() != null &&
                clipboard.getPrimaryClip().getItemCount() != 0) {
            return handleTextFromClipboard(clipboard.getPrimaryClip().getItemAt(0).getText());
        } else {
            return null;
        }
    }

    // Keeps only the digits of the clipboard text.
    String handleTextFromClipboard(CharSequence text) {
        StringBuilder textFromClipboard = new StringBuilder();
        if (text != null) {
            Matcher m = pattern.matcher(text);
            while (m.find()) {
                textFromClipboard.append(m.group());
            }
        }
        // For "12 a3" the matches are "12", some empty strings and "3", giving "123".
        return textFromClipboard.toString().replaceAll("\\s*", "");
    }

    /**
     * Returns the buffer unchanged; updateTextView calls this method, so a subclass can override
     * it to display the value differently from how it is stored.
     */
    public String getFormattedText(String innerText) {
        return innerText;
    }

    public interface OnInnerTextChangedListener {

        void textChanged(String innerText);

        void textPasted(String innerText);
    }


}
