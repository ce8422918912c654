/*
 * A numeric entry screen that edits a digit string held in mNumber and reports it to the hosting
 * activity. The number is read from the arguments when the activity is created. Keypad presses
 * append digits up to the stored maximum length. The delete view removes the last digit, or clears
 * everything on a long press. Every change goes through notifyDataSetChanged to refresh the views.
 * The primary keypad button hands the current string and the request id to the activity, which
 * must implement Callback, and the secondary button cancels.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.keyboard.OnNumberPressedListenerHelper;
import dk.daldelia.android.paymentagreement.R;

public class NumberFormInputFragment extends AbstractFormInputFragment {

    public interface Callback extends AbstractFormInputFragment.Callback {

        void onNumberSet(String number, String requestId);
    }

    private static final String DATA_NUMBER = NumberFormInputFragment.class.getName() + "DATA_NUMBER";
    private static final String DATA_MAX_LENGTH = NumberFormInputFragment.class.getName() + "DATA_MAX_LENGTH";
    private static final String DATA_REQUEST_ID = NumberFormInputFragment.class.getName() + "DATA_REQUEST_ID";

    private NumericKeyboard mKeyboard;
    private String mNumber;
    private Callback mListener;
    private TextView mNumberView;
    private TextView mStatusView;

    public static NumberFormInputFragment newInstance(String number, int maxLength, String requestId) {
        NumberFormInputFragment f = new NumberFormInputFragment();

        Bundle args = new Bundle();
        args.putString(DATA_NUMBER, number);
        args.putInt(DATA_MAX_LENGTH, maxLength);
        args.putString(DATA_REQUEST_ID, requestId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement Callback.
        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_agreement_number_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mKeyboard = (NumericKeyboard) getView().findViewById(R.id.numericKeyboard);
        mKeyboard.setListener(new NumericPadListener());
        mKeyboard.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onNumberSet(mNumber, getRequestId());
            }
        });

        mKeyboard.getSecondaryButton().setText(R.string.app_cancel_action);
        mKeyboard.getSecondaryButton().setEnabled(true);
        mKeyboard.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onCancelled();
            }
        });

        mNumberView = (TextView) getView().findViewById(R.id.number);
        mStatusView = (TextView) getView().findViewById(R.id.statusText);

        getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length check makes delete on an empty string a no-op instead of calling
                // substring with a negative end.
                if (mNumber.length() != 0) {
                    mNumber = mNumber.substring(0, mNumber.length() - 1);
                }

                notifyDataSetChanged();
            }
        });
        getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                reset();
                return true;
            }
        });

        // mNumber stays null until this line, so it is read from the arguments (empty when absent)
        // before the first refresh writes it to the views.
        mNumber = getmNumber();
        notifyDataSetChanged();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getTitle() {
        return R.string.payment_agreements_number_title;
    }

    private String getmNumber() {
        // Defaults to an empty string so the length checks and appends never see null.
        return getArguments().getString(DATA_NUMBER, "");
    }

    private int getMaxLength() {
        // Returns 0 when no maximum was stored, which blocks every digit press.
        return getArguments().getInt(DATA_MAX_LENGTH);
    }

    private String getRequestId() {
        return getArguments().getString(DATA_REQUEST_ID);
    }

    private void notifyDataSetChanged() {
        mNumberView.setText(mNumber);
        // The status text mirrors the number view. The primary button is enabled on every change
        // whatever the length, including an empty number.
        mStatusView.setText(mNumberView.getText());
        mKeyboard.getPrimaryButton().setEnabled(true);
    }

    private void reset() {
        mNumber = "";
        notifyDataSetChanged();
    }

    private NumericKeyboard getmKeyboard() {
        return mKeyboard;
    }

    private class NumericPadListener extends OnNumberPressedListenerHelper {

        @Override
        public void onNumericPressed(int value, String secondaryValue, String searchValue) {

            // Example: with maxLength 4 and mNumber "123", a press of 5 gives "1235". A further
            // press is ignored because a length of 4 is not below 4.
            if (mNumber.length() < getMaxLength()) {
                mNumber += Integer.toString(value);
                notifyDataSetChanged();
            }
        }
    }
}
