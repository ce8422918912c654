/*
 * Amount step that also offers two radio choices, the original claim amount and a minimum amount,
 * both taken from the fragment arguments. Tapping a radio writes that value into the amount and
 * notifies listeners. changed then keeps the checked radio in line with the amount, whether it was
 * typed or tapped. mInitialized blocks that syncing until onActivityCreated has found the views.
 * When no minimum amount is given, the radio group is hidden.
 */
package dk.daldelia.android.payment.epayment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.payment.R;

public class EPaymentAmountMinimumFragment extends EPaymentAmountFragment {

    public static final int BUTTON_CLAIM = 0;
    public static final int BUTTON_MIN = 1;
    private static final String DATA_MIN_AMOUNT = EPaymentAmountMinimumFragment.class.getName() + ".MinAmount";
    private static final String DATA_ORIG_AMOUNT = EPaymentAmountMinimumFragment.class.getName() + ".OrigAmount";

    private RadioButton radioOrigAmountView;
    private RadioButton radioMinAmountView;
    private RadioGroup radioGroupAmountsView;
    /**
     * Remembers the last radio tapped, which decides the checked radio when the original and
     * minimum amounts are equal.
     */
    private int mButtonClicked = BUTTON_CLAIM;
    /**
     * False until the radio views are bound; changed can run earlier through the base class, when
     * these views are still null.
     */
    private boolean mInitialized;
    private Amount mMinAmount;
    private Amount mOrigAmount;

    public static EPaymentAmountMinimumFragment newInstance(long numericAmount, Amount minAmount, Amount origAmount,
            Account account) {
        EPaymentAmountMinimumFragment fragment = new EPaymentAmountMinimumFragment();
        Bundle args = newArguments(account, numericAmount, minAmount, origAmount);
        fragment.setArguments(args);
        return fragment;
    }

    public static Bundle newArguments(Account account, long numericAmount, Amount minAmount, Amount origAmount) {
        // The base arguments (account, amount and a false flag) come first, then the two amounts
        // are added under this class's own keys.
        Bundle args = newArguments(account, numericAmount, false);
        args.putSerializable(DATA_MIN_AMOUNT, minAmount);
        args.putSerializable(DATA_ORIG_AMOUNT, origAmount);
        return args;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.amount_min_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The amounts are read only when the minimum key exists; otherwise both stay null and
        // changed hides the radio group.
        if (getArguments() != null && getArguments().containsKey(DATA_MIN_AMOUNT)) {
            mMinAmount = (Amount) getArguments().getSerializable(DATA_MIN_AMOUNT);
            mOrigAmount = (Amount) getArguments().getSerializable(DATA_ORIG_AMOUNT);
        }
        radioGroupAmountsView = (RadioGroup) findViewById(R.id.radioGroup_amounts);
        radioOrigAmountView = (RadioButton) findViewById(R.id.radioButton_orig_amount);
        radioMinAmountView = (RadioButton) findViewById(R.id.radioButton_min_amount);

        radioOrigAmountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonClicked = BUTTON_CLAIM;
                setNumericAmount(mOrigAmount.getValue());
                notifyDataSetChanged();
            }
        });
        radioMinAmountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonClicked = BUTTON_MIN;
                setNumericAmount(mMinAmount.getValue());
                notifyDataSetChanged();
            }
        });

        mInitialized = true;
        // Calls to changed made before this point were skipped, so it runs once here to set the
        // initial checked state.
        changed();
    }

    @Override
    protected void changed() {
        // The base call comes first so the keyboard button updates even while the views are not
        // yet bound.
        super.changed();
        if (!mInitialized) {
            return;
        }
        if (mMinAmount == null) {
            radioGroupAmountsView.setVisibility(View.GONE);
            return;
        }
        // With original 500 and minimum 100: an amount of 500 checks the original, 100 checks the
        // minimum, and 300 clears both. If both amounts are 100 and the minimum radio was tapped,
        // mButtonClicked is BUTTON_MIN, so the first branch fails and the minimum stays checked.
        if (getNumericAmount() == mOrigAmount.getValue() && mButtonClicked == BUTTON_CLAIM) {
            radioOrigAmountView.setChecked(true);
        } else if (getNumericAmount() == mMinAmount.getValue()) {
            radioMinAmountView.setChecked(true);
        } else {
            radioGroupAmountsView.clearCheck();
        }
    }

    @Override
    protected boolean isValid() {
        // Validity ignores the minimum; any amount above zero passes, even one below it.
        return getNumericAmount() > 0;
    }
}
