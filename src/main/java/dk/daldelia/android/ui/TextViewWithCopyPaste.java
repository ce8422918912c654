/*
 * A text view that keeps its own raw text buffer apart from what it displays. Edits go through
 * addText, deleteChar, deleteAll and setInnerText, and each change tells the registered listener.
 * The displayed text changes only when updateTextView runs the buffer through getFormattedText.
 * handleAction uses the clipboard for menu ids: paste and replace load filtered clipboard text
 * into the buffer, and copy puts the displayed text on the clipboard. The buffer is saved and
 * restored in a Bundle next to the superclass state.
 */
package dk.daldelia.android.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import dk.daldelia.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewWithCopyPaste extends AppCompatTextView {
    // Bundle keys used while saving/restoring the view's state
    private static final String DATA_SUPER_STATE = TextViewWithCopyPaste.class.getName() + ".superState";
    private static final String DATA_INNER_TEXT = TextViewWithCopyPaste.class.getName() + ".innerText";

    /**
     * The buffer is what gets saved, restored and reported to the listener; it can differ from
     * getText() until updateTextView is called.
     */
    private final StringBuilder mInnerText = new StringBuilder();
    private OnInnerTextChangedListener onInnerTextChangedListener = null;
    private final Pattern pattern = Pattern.compile("\\d*|\\s*");

    public interface OnInnerTextChangedListener {
        void textChanged(String value);
        void textPasted(String value);
    }

    public TextViewWithCopyPaste(Context context) {
        super(context);
    }

    public TextViewWithCopyPaste(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithCopyPaste(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /**
     * Both the superclass state and the buffer go into one Bundle under class-qualified keys, so
     * onRestoreInstanceState can unpack each of them.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(DATA_SUPER_STATE, super.onSaveInstanceState());
        state.putString(DATA_INNER_TEXT, getInnerText());

        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable savedState) {
        // Only a Bundle carries the buffer; any other state goes straight to the superclass.
        if (savedState instanceof Bundle) {
            Bundle outState = (Bundle)savedState;
            Parcelable superState = outState.getParcelable(DATA_SUPER_STATE);
            super.onRestoreInstanceState(superState);

            // Clearing first stops the restored text from being appended to the current buffer.
            // addText then fires textChanged with the restored value, but the display is not
            // refreshed here.
            deleteInnerText();
            // Restore the saved text
            addText(outState.getString(DATA_INNER_TEXT));
        } else {
            super.onRestoreInstanceState(savedState);
        }
    }

    public void addText(String value) {
        mInnerText.append(value);
        innerChanged();
    }

    /**
     * An empty buffer is left as it is, and no notification is sent.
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
     * This is the only place the displayed text is set from the buffer.
     */
    public void updateTextView() {
        setText(getFormattedText(mInnerText.toString()));
    }

    /**
     * Returns whether anything was removed, so deleteAll can skip notifying when the buffer was
     * already empty.
     */
    private boolean deleteInnerText() {
        if (mInnerText.length() > 0) {
            mInnerText.delete(0, mInnerText.length());
            return true;
        }
        return false;
    }

    /**
     * Replaces the buffer without notifying the listener, unlike setInnerText.
     */
    public void updateInnerText(String newText) {
        if (mInnerText.length() > 0) {
            mInnerText.delete(0, mInnerText.length());
        }
        mInnerText.append(newText);
    }

    /**
     * The buffer is cleared without a notification, then addText notifies once with the new value.
     */
    public void setInnerText(String newText) {
        deleteInnerText();
        addText(newText);
    }

    public String getInnerText() {
        return mInnerText.toString();
    }

    public void setOnInnerTextChangedListener(OnInnerTextChangedListener listener) {
        onInnerTextChangedListener = listener;
    }

    /**
     * Returns true for the three handled ids, even when the clipboard yields nothing, and false
     * otherwise so the caller can handle other ids.
     */
    public boolean handleAction(int id) {
        if (id == R.id.action_paste) {
            final String pasteText = getTextFromClipboard();
            Log.d("TEST", "TextViewWithCopyPaste action_paste");
            if (!TextUtils.isEmpty(pasteText)) {
                // Paste is posted to the current thread's queue and runs after the current event,
                // while replace applies at once. Both call the listener directly, so one must be
                // registered.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        setInnerText(pasteText);
                        onInnerTextChangedListener.textPasted(getInnerText());
                    }
                });
            }
            return true;
        } else if (id == R.id.action_replace) {
            String pasteText = getTextFromClipboard();
            if (!TextUtils.isEmpty(pasteText)) {
                setInnerText(pasteText);
                onInnerTextChangedListener.textPasted(getInnerText());
            }
            return true;
        } else if (id == R.id.action_copy) {
            // This copies getText(), the displayed text, so it reflects the last updateTextView
            // and not necessarily the buffer.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    Log.d("TEST", "TextViewWithCopyPaste action_copy");
                    ClipData clipData = ClipData.newPlainText(null, getText());
                    clipboard.setPrimaryClip(clipData);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Returns null when there is no clip or the clip has no items; otherwise returns the filtered
     * text of the first item.
     */
    private String getTextFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.getPrimaryClip() != null) {
            if (clipboard.getPrimaryClip().getItemCount() != 0) {
                return handleTextFromClipboard(clipboard.getPrimaryClip().getItemAt(0).getText());
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the buffer unchanged. Because updateTextView routes through this method, overriding
     * it changes only the displayed form.
     */
    public String getFormattedText(String innerText) {
        return innerText;
    }

    /**
     * Each find yields a run of digits or an empty match, so only digits are kept. For example,
     * "12 ab3" gives "12", several empty matches and "3", which makes "123". A null input gives
     * "", which handleAction treats as nothing to paste.
     */
    String handleTextFromClipboard(CharSequence txt) {
        StringBuilder builder = new StringBuilder();
        if (txt != null) {
            Matcher matcher = pattern.matcher(txt);
            while(matcher.find()) {
                builder.append(matcher.group());
            }
        }
        return builder.toString().replaceAll("\\s*", "");
    }
}
