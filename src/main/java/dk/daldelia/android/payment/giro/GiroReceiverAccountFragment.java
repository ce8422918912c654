/*
 * Number-entry page for a giro receiver account, built on AbstractNumberFragment. The primary
 * value is the account, and the secondary text is the creditor type joined to the reference number
 * with '<'. Each change is passed to the host through CallBack. Each validation cancels any
 * pending lookup and timer, then checks the value with modulo 11. showValidMessage starts a timer
 * whose end requests the creditor's name, which is then written into the error text view, or the
 * network error message if the request fails.
 */
package dk.daldelia.android.payment.giro;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.account.model.CreditorInfo;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.task.AbstractAsync;

public class GiroReceiverAccountFragment extends AbstractNumberFragment
{
    private static final String DATA_CREDITOR_TYPE = GiroReferenceNoFragment.class.getName() + "CreditorType";
    /**
     * CountDownTimer takes milliseconds, so the lookup starts 2.5 s after showValidMessage; the
     * one-second ticks do nothing.
     */
    public static final int TIMER_DURATION = 2500;
    public static final int TIMER_INTERVAL = 1000;
    CreditorType mCreditorType;
    CallBack mListenet;
    EditDoneInterface mEditDone;
    /**
     * The pending lookup and the timer; isValid cancels both, so only a lookup for the latest
     * value can finish.
     */
    private AbstractAsync.AsyncTaskWrapper<Void,CreditorInfo> mCreditorRequest;
    private CountDownTimer mTimer;

    public static Fragment newInstance(CreditorType crediorType, String referenceNo, String receiverAccount)
    {
        GiroReceiverAccountFragment fragment = new GiroReceiverAccountFragment();

        // With no reference number, or for a type without one, the reference part becomes a fixed
        // run of spaces. crediorType must be non-null, since its toString is read below.
        if (referenceNo == null || referenceNo.length() == 0 || !crediorType.hasReferanceNo())
        {
            referenceNo = "                ";
        }
        // The secondary text is the type's toString, then '<', then the reference; the type is
        // also stored for onActivityCreated.
        Bundle args = addExtras(receiverAccount, crediorType.toString() + "<" + referenceNo);
        args.putSerializable(DATA_CREDITOR_TYPE, crediorType);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Updates the type both in the field and in the arguments, so a recreated fragment reads the
     * new type, and rebuilds the secondary text the same way newInstance does.
     */
    public void setSecondaryValue(CreditorType creditorType, String referenceNo)
    {
        mCreditorType = creditorType;

        Bundle args = getArguments();
        args.putSerializable(DATA_CREDITOR_TYPE, mCreditorType);

        if (referenceNo == null || referenceNo.length() == 0 || !mCreditorType.hasReferanceNo())
        {
            referenceNo = "                ";
        }
        setSecondary(creditorType.toString() + "<" + referenceNo);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The host activity must implement both CallBack and EditDoneInterface; otherwise these
        // casts throw ClassCastException.
        mListenet = (CallBack) activity;
        mEditDone = (EditDoneInterface) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // A type already set through setSecondaryValue is kept; only otherwise is it read from the
        // arguments.
        if (mCreditorType == null)
        {
            mCreditorType = (CreditorType) this.getArguments().getSerializable(DATA_CREDITOR_TYPE);
        }
    }

    @Override
    protected boolean isValid(String value)
    {
        // Each new validation cancels the previous timer and request first, so a reply for an
        // older value cannot overwrite the text.
        if(mTimer != null)
        {
            mTimer.cancel();
        }
        if(mCreditorRequest != null)
        {
            mCreditorRequest.doCancel(true);
        }
        return ModuloCalculator.checkModuloEleven(value);
    }

    @Override
    protected void onPrimaryPressed()
    {
        mListenet.onDone();

    }

    @Override
    protected void onSecondaryPressed()
    {
        mEditDone.onEditDoneOrNext();
    }

    @Override
    protected void onChange(String value)
    {
        mListenet.onReceiverAccountChanged(value);
    }

    @Override
    protected String getErrorMessage(String value)
    {
        // A single character gets no error text, and neither does a detached fragment, where
        // getString would throw.
        if (value.length() > 1 && isAdded())
        {
            return getString(R.string.giro_creditorNotCorrect_error);
        }
        return "";
    }

    @Override
    protected void showValidMessage(final String cardNo)
    {
        mTimer = new CountDownTimer(TIMER_DURATION, TIMER_INTERVAL)
        {
            @Override
            public void onTick(long l)
            {

            }

            @Override
            public void onFinish()
            {
                getCreditor(cardNo, mCreditorType);
            }
        }.start();
    }

    private void getCreditor(final String id, final CreditorType type)
    {
        // The request is kept so that isValid can cancel it. The type must be non-null, since
        // getValue() is read on it.
        mCreditorRequest = AccountService.getCreditorName(new AbstractResponseListener<CreditorInfo>(this)
        {
            @Override
            public void success(CreditorInfo creditorInfo)
            {
                getmErrorTextView().setText(creditorInfo.getName());
            }

            @Override
            public void error(NetworkError networkException, CreditorInfo creditorInfo)
            {
                getmErrorTextView().setText(networkException.getMessage());
            }

            @Override
            public void done()
            {

            }
        }, id, type.getValue());
    }

    @Override
    protected int getMaxLength()
    {
        // Reports a maximum of 8 characters to the base class.
        return 8;
    }

    @Override
    protected String getPostSplit(String value)
    {
        // The split markers are fixed whatever the value: '+' before and '<' after, and '<'
        // matches the separator in the secondary text.
        return "<";
    }

    @Override
    protected String getPreSplit(String value)
    {
        return "+";
    }

    /**
     * Implemented by the host activity: onReceiverAccountChanged receives every changed value, and
     * onDone the primary button press.
     */
    interface CallBack
    {
        void onReceiverAccountChanged(String value);

        void onDone();
    }
}
