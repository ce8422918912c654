/*
 * Collects a payment reference number (kid) of up to 25 digits and reports it to the host
 * activity. Input comes from an on-screen numeric keypad, a delete key, and copy/paste on the
 * number view. Every edit path changes the shared kid buffer and then calls notifyDataSetChanged.
 * That method recomputes validity, enables or disables both keypad buttons, refreshes the number
 * and status views and sends onKidChanged. The enabled flag lives in the arguments bundle so it
 * survives recreation, and the typed value is restored from saved state. Views are bound in
 * onActivityCreated, which must run before setKid or any edit reaches notifyDataSetChanged.
 */
package dk.daldelia.android.payment.kid;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.ui.TextViewWithCopyPaste;

@SuppressWarnings("JavaDoc")
public class PaymentKidFragment extends AbstractTaskFragment
{
    /**
     * Holds the digits being edited; setKid and a restore replace it, while the keypad, delete and
     * paste handlers change it in place.
     */
    private StringBuilder kid = new StringBuilder();

    /**
     * The same key is used in the arguments bundle and in saved instance state, so the initial
     * value and the saved value share one name.
     */
    private static final String DATA_KID = PaymentKidFragment.class.getName() + ".Kid";
    private static final String DATA_ENABLED = PaymentKidFragment.class.getName() + ".Enabled";

    private Callback callback;
    private NumericKeyboard keyboard;
    private TextView status;
    private TextViewWithCopyPaste number;

    public static PaymentKidFragment newInstance(final boolean enabled, final String kid)
    {
        PaymentKidFragment instance = new PaymentKidFragment();
        Bundle arguments;

        arguments = new Bundle();
        // A null kid is stored as an empty string so onActivityCreated can always build a
        // StringBuilder from the argument.
        arguments.putString(DATA_KID, kid != null ? kid : "");
        arguments.putBoolean(DATA_ENABLED, enabled);
        instance.setArguments(arguments);

        return instance;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The hosting activity must implement Callback, or this cast throws ClassCastException at
        // attach time.
        callback = (Callback) activity;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.wizard_number, null);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        String key;

        // Starts from the value passed to newInstance; saved state below may replace it.
        kid = new StringBuilder(getArguments().getString(key = DATA_KID));

        if (savedInstanceState != null) {
            String saved;

            // A saved value, even an empty one, wins; a missing key falls back to the argument
            // value.
            if ((saved = savedInstanceState.getString(key)) != null) {
                kid = new StringBuilder(saved);
            }
        }

        // Views must be bound before setEditTextEnabled and notifyDataSetChanged run at the end of
        // this method, since both read these fields.
        this.number = (TextViewWithCopyPaste) getView().findViewById(R.id.number);
        this.number.setOnInnerTextChangedListener(mOnInnerTextChangedListener);
        registerForContextMenu(this.number);

        status = (TextView) getView().findViewById(R.id.statusText);

        keyboard = (NumericKeyboard) getView().findViewById(R.id.numericKeyboard);
        keyboard.setListener(new NumericPadListener());
        // The secondary button is shown.
        keyboard.getSecondaryButton().setVisibility(View.VISIBLE);
        keyboard.getPrimaryButton().setText(R.string.app_next_action);
        keyboard.getSecondaryButton().setText(R.string.app_ok_action);

        // Keeps the system keyboard hidden so digits come only from the numeric keypad or from
        // paste.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing is deleted on an empty buffer, so no change notification is sent.
                if (!(kid.length() == 0)) {
                    kid.deleteCharAt(kid.length() - 1);
                    notifyDataSetChanged();
                }
            }
        });

        getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // A long press clears the whole value; returning false leaves the event
                // unconsumed.
                kid.delete(0, kid.length());
                notifyDataSetChanged();

                return false;
            }
        });

        // Reapplies the flag stored in the arguments, which differs from the newInstance value if
        // setEditTextEnabled ran earlier.
        setEditTextEnabled(isEditTextEnabled());

        notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (kid != null) {
            outState.putString(DATA_KID, kid.toString());
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        if (this.number != null) {
            unregisterForContextMenu(this.number);
        }

        // Clears the shared context-menu target that onCreateContextMenu sets.
        sObjectWithCopyPaste = null;
        super.onDestroy();
    }

    public void setKid(final String kid)
    {
        // Requires the views and callback bound in onActivityCreated, because notifyDataSetChanged
        // uses them; null becomes an empty value.
        this.kid = new StringBuilder(kid != null ? kid : "");

        notifyDataSetChanged();
    }

    void setEditTextEnabled(final boolean enabled)
    {
        if (getView() != null) {
            keyboard.enableNumericKeys(enabled);
            status.setText(enabled ? R.string.payment_kid_placeholder : R.string.payment_kid_unavailable_label);
        }

        // Writes the flag even when there is no view yet, so onActivityCreated can apply it once
        // the view exists.
        getArguments().putBoolean(DATA_ENABLED, enabled);
    }

    private boolean isEditTextEnabled()
    {
        return getArguments().getBoolean(DATA_ENABLED);
    }

    private void notifyDataSetChanged()
    {
        boolean valid;

        // Valid means empty or 2 to 25 characters: "" is valid, "7" is not, "70" is. The keypad
        // and paste both cap input at 25.
        if ((kid.length() == 0) || ((kid.length() > 1) && (kid.length() <= 25))) {
            valid = true;
        } else {
            valid = false;
        }

        keyboard.getPrimaryButton().setEnabled(valid);
        keyboard.getSecondaryButton().setEnabled(valid);

        String temp = kid.toString();
        number.updateInnerText(temp);
        number.updateTextView();

        callback.onKidChanged(kid.toString(), valid);
        // Shows the digits themselves, or the placeholder text when empty, replacing the label set
        // by setEditTextEnabled.
        status.setText(kid.length() == 0 ? getString(R.string.payment_kid_placeholder) : kid.toString());
    }

    private final TextViewWithCopyPaste.OnInnerTextChangedListener mOnInnerTextChangedListener = new TextViewWithCopyPaste.OnInnerTextChangedListener()
    {

        @Override
        public void textPasted(String text)
        {
        }

        @Override
        public void textChanged(String changedText)
        {
            String text = changedText;
            // Text longer than 25 characters keeps only its first 25; for example, 30 pasted
            // characters become the first 25.
            if (changedText.length() > getMaxLength()) {
                text = changedText.substring(0, getMaxLength());
            }
            // Replaces the contents in place, so the buffer object stays the same one the other
            // handlers use.
            kid.delete(0, kid.length());
            kid.append(text);

            notifyDataSetChanged();

        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Records which view opened the menu so onContextItemSelected can route copy and paste to
        // it.
        sObjectWithCopyPaste = this.number;
        menu.add(Menu.FIRST, R.id.action_copy, Menu.NONE, R.string.app_copy_action);
        menu.add(Menu.FIRST, R.id.action_paste, Menu.NONE, R.string.app_paste_action);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // Acts only when the menu target is this fragment's number view; otherwise it defers to
        // the superclass.
        if (sObjectWithCopyPaste != null && this.number != null && sObjectWithCopyPaste.hashCode() == this.number.hashCode()) {
            if (null != this.number) {
                return this.number.handleAction(item.getItemId());
            }
        }
        return super.onContextItemSelected(item);
    }

    @SuppressWarnings({"UnusedDeclaration", "SameReturnValue"})
    private int getMaxLength()
    {
        return 25;
    }

    private class NumericPadListener implements NumericKeyboard.OnNumberPressedListener
    {

        @Override
        public void onNumericPressed(final int number, final String desc, final String value)
        {
            // Ignores further digits once 25 are entered, matching getMaxLength.
            if (kid.length() >= 25) {
                return;
            }
            kid.append(number);
            notifyDataSetChanged();
        }

        @Override
        public void onNumericLongPressed(final int number, final String desc, final String value)
        {
        }

        @Override
        public void onPrimaryPressed()
        {
            // The primary (next) button reports subscribe as true, while the secondary (ok) button
            // below reports false.
            callback.onKidSelected(kid.toString(), true);
        }

        @Override
        public void onSecondaryPressed()
        {
            callback.onKidSelected(kid.toString(), false);
        }

        @Override
        public void onSecondaryLongPressed()
        {
            // Empty implementation
        }
    }

    interface Callback
    {
        void onKidSelected(String kid, boolean subscribe);

        void onKidChanged(String kid, boolean valid);
    }

}
