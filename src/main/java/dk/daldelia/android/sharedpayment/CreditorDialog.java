/*
 * Lets the user pick or type a creditor name for a card payment or a transfer, and checks that
 * name against the server's list of existing creditor names before handing it back. The factory
 * methods pack the creditors, the initial creditor id or name, the focus flag and the payment type
 * into the fragment arguments, and onCreateDialog reads them to prefill an autocomplete field. The
 * OK button is rebound in onShow so that a click runs validateCreditorName. That method blocks
 * overlapping requests through running()/isRunning() and uses mPaymentType to pick one of the two
 * verify methods. A unique name dismisses the dialog and reports to the host activity through
 * Callback; Cancel reports creditorPaymentCancelled.
 */
package dk.daldelia.android.sharedpayment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import dk.daldelia.android.AbstractDialogFragment;
import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.account.model.PaymentResource;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.sharedpayment.model.Creditor;
import dk.daldelia.android.sharedpayment.model.CreditorListPaymentCard;
import dk.daldelia.android.sharedpayment.model.CreditorListTransfer;

import java.util.ArrayList;

public class CreditorDialog extends AbstractDialogFragment
{
    /**
     * Argument keys are prefixed with the fully qualified class name so they stay distinct inside
     * the argument bundle.
     */
    private static final String DATA_CREDITORS = CreditorDialog.class.getName() + ".Creditors";
    private static final String DATA_CREDITOR_ID = CreditorDialog.class.getName() + ".CreditorId";
    private static final String DATA_PAYMENT_ID = CreditorDialog.class.getName() + ".PaymentId";
    private static final String DATA_PAYMENT_TYPE = CreditorDialog.class.getName() + ".PaymentType";
    private static final String DATA_CREDITOR_NAME = CreditorDialog.class.getName() + ".CreditorName";
    private static final String DATA_FOCUS_CREDITOR_NAME = CreditorDialog.class.getName() + ".FocusCreditorName";

    /**
     * The host activity, set in onAttach; it must implement Callback or the cast there throws
     * ClassCastException.
     */
    private Callback mCallback;
    private AutoCompleteTextView creditorsAutoComplete;
    /**
     * Set from the initial creditor id or from a dropdown click; validation reuses its id only
     * while its name still equals the trimmed field text.
     */
    private Creditor<? extends PaymentResource> mSelectedCreditor;
    /**
     * Read from the arguments in onCreateDialog; it decides which server name list the validation
     * checks against.
     */
    private PaymentType mPaymentType;

    public static CreditorDialog getInstance(long creditorId, long paymentId, String creditorName, CreditorListPaymentCard[] creditorPayments,
                                             boolean focusCreditorName)
    {
        return getInstance(creditorId, paymentId, creditorName, creditorPayments, focusCreditorName, PaymentType.PAYMENT);
    }

    public static CreditorDialog getInstance(long creditorId,
            long paymentId, String creditorName, CreditorListTransfer[] creditorAccounts,
            boolean focusCreditorName)
    {
        return getInstance(creditorId, paymentId, creditorName, creditorAccounts, focusCreditorName, PaymentType.TRANSFER);

    }
    /**
     * A nonzero creditorId takes precedence, and the name is stored only when the id is 0 and the
     * name is non-empty, so at most one prefill source is kept. For example, id 0 with an empty
     * name stores neither, and the field starts blank.
     */
    private static CreditorDialog getInstance(long creditorId, long paymentId,
                                              String creditorName,
                                              Creditor<? extends PaymentResource>[] creditors,
                                              boolean focusCreditorName,
                                              PaymentType paymentType)
    {
        CreditorDialog dialog = new CreditorDialog();
        dialog.setArguments(new Bundle());
        dialog.getArguments().putSerializable(DATA_CREDITORS, creditors);
        if (creditorId != 0)
        {
            dialog.getArguments().putLong(DATA_CREDITOR_ID, creditorId);
        }
        else if (!TextUtils.isEmpty(creditorName))
        {
            dialog.getArguments().putString(DATA_CREDITOR_NAME, creditorName);
        }
        dialog.getArguments().putLong(DATA_PAYMENT_ID, paymentId);
        dialog.getArguments().putBoolean(DATA_FOCUS_CREDITOR_NAME, focusCreditorName);
        dialog.getArguments().putSerializable(DATA_PAYMENT_TYPE, paymentType);
        return dialog;
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        mCallback = (Callback) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The content frame is passed only so the layout gets parent layout params; attachToRoot
        // is false because the AlertDialog takes the view itself.
        @SuppressLint("InflateParams")
        View view = getActivity().getLayoutInflater().inflate(R.layout.payment_creditor,
                getTaskActivity().getMainContentFrame(), false);

        Creditor<? extends PaymentResource>[] array =
                MobilebankApplication.getArray(getArguments().getSerializable(DATA_CREDITORS), Creditor.class);
        creditorsAutoComplete = (AutoCompleteTextView) view.findViewById(R.id.creditors);
        mPaymentType = (PaymentType) getArguments().get(DATA_PAYMENT_TYPE);
        // The id is mapped to an array position by getCreditorIndex, which returns 0 when no
        // creditor matches, so an unknown id falls back to the first creditor.
        if (getArguments().containsKey(DATA_CREDITOR_ID) && getArguments().getLong(DATA_CREDITOR_ID) != 0)
        {
            mSelectedCreditor = array[getCreditorIndex(getArguments().getLong(DATA_CREDITOR_ID))];
            creditorsAutoComplete.setText(mSelectedCreditor.getName());

        }
        else if (getArguments().containsKey(DATA_CREDITOR_NAME) && !TextUtils
                .isEmpty(getArguments().getString(DATA_CREDITOR_NAME)))
        {
            creditorsAutoComplete.setText(getArguments().getString(DATA_CREDITOR_NAME));
        }
        // With no creditors, an empty adapter still lets the field accept free text, just with no
        // suggestions.
        if (array != null)
        {
            creditorsAutoComplete.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                    android.R.id.text1, array));
        }
        else
        {
            creditorsAutoComplete.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                    android.R.id.text1, new ArrayList<String>()));

        }
        creditorsAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter holds the Creditor objects themselves, so the clicked item can be
                // cast back; ArrayAdapter shows each item's toString() in the list.
                mSelectedCreditor = (Creditor<? extends PaymentResource>) parent.getAdapter().getItem(position);
            }
        });
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            view.setBackgroundColor(Color.WHITE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.payment_savePayment_title);
        builder.setView(view);
        builder.setNegativeButton(R.string.app_cancel_action, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mCallback.creditorPaymentCancelled();
            }
        });
        // The real click handling is set in onShow so the dialog stays open until the name is validated
        builder.setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        final AlertDialog alertDialog = builder.create();
        final TextWatcher watcher = new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // OK is enabled only for non-blank text after trimming; "   " disables it.
                String creditorName = creditorsAutoComplete.getText().toString().trim();
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(creditorName));
            }
        };

        creditorsAutoComplete.addTextChangedListener(watcher);

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // The buttons exist only once the dialog is shown, so the initial enabled state is
                // computed here. afterTextChanged ignores its argument, so passing null is
                // harmless.
                watcher.afterTextChanged(null);
                // Setting the View listener directly replaces AlertDialog's own handler, which
                // would dismiss the dialog, so the dialog stays open while the name is checked.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        validateCreditorName(alertDialog);
                    }
                });
            }
        });
        // The flag defaults to true if missing. The post defers showing the soft keyboard until
        // the field is attached and focused.
        if (getArguments().getBoolean(DATA_FOCUS_CREDITOR_NAME, true))
        {
            creditorsAutoComplete.requestFocusFromTouch();
            creditorsAutoComplete.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput(creditorsAutoComplete, 0);
                }
            });

        }
        return alertDialog;
    }

    private void validateCreditorName(final Dialog dialog)
    {
        // The selected creditor's id is kept only when its name matches the trimmed text exactly;
        // any edit turns this into a new name with id 0. Example: selected "Rent", text "Rent 2",
        // so creditorId is 0.
        final long creditorId = mSelectedCreditor != null && mSelectedCreditor.getName().equals(creditorsAutoComplete.getText().toString().trim())
                ? mSelectedCreditor.getCreditorId() : 0;
        final long paymentId = 0;
        final String creditorName = creditorsAutoComplete.getText().toString().trim();
        // Repeated taps are ignored while a request is outstanding. running() sets the busy flag
        // that done() clears through stopped().
        if (isRunning())
        {
            return;
        }
        running();
        showProgressIndicator();

        if(mPaymentType == PaymentType.PAYMENT)
        {
            verifyCreditorNamesForPayments(dialog, creditorId, paymentId, creditorName);
        }
        else
        {
            verifyCreditorNamesForTransfers(dialog, creditorId, paymentId, creditorName);
        }

    }

    private void verifyCreditorNamesForPayments(final Dialog dialog, final long creditorId, final long paymentId, final String creditorName)
    {
        TransferService.getCreditorNamesForPayments(new AbstractResponseListener<String[]>(this)
        {
            @Override
            public void success(String[] result)
            {
                // The match ignores case, so "rent" collides with "Rent". On a match the error is
                // shown on the field and the dialog stays open.
                for (int i = 0; i < result.length; i++)
                {
                    if (result[i].equalsIgnoreCase(creditorName))
                    {
                        creditorsAutoComplete.setError(getString(R.string.creditors_save_nameexists_error));
                        return;
                    }
                }
                dialog.dismiss();

                // The trimmed field text is read again here, at response time, rather than taken
                // from the captured creditorName.
                mCallback.creditorPaymentSelected(creditorId, paymentId,
                        creditorsAutoComplete.getText().toString().trim());
            }

            @Override
            public void error(NetworkError error, String[] result)
            {
				super.error(error, result);
			}
                        
            // Clears the busy flag set in validateCreditorName and hides the progress indicator,
            // so OK can be tried again.
            @Override
			public void done() 
			{
				super.done();
				stopped();
				hideProgressIndicator();
			}
        });
    }

    private void verifyCreditorNamesForTransfers(final Dialog dialog, final long creditorId, final long paymentId, final String creditorName)
    {
        TransferService.getCreditorNamesForTransfers(new AbstractResponseListener<String[]>(this)
        {
            @Override
            public void success(String[] result)
            {
                // Same rule as the card-payment check, but against the transfer creditor names.
                for (int i = 0; i < result.length; i++)
                {
                    if (result[i].equalsIgnoreCase(creditorName))
                    {
                        creditorsAutoComplete.setError(getString(R.string.creditors_save_nameexists_error));
                        return;
                    }
                }
                dialog.dismiss();

                mCallback.creditorPaymentSelected(creditorId, paymentId,
                        creditorsAutoComplete.getText().toString().trim());
            }

            @Override
            public void error(NetworkError error, String[] result)
            {
                super.error(error, result);
            }

            @Override
            public void done()
            {
                super.done();
                stopped();
                hideProgressIndicator();
            }
        });
    }
    /**
     * Linear search by creditor id over the creditors in the arguments; returns 0 when nothing
     * matches.
     */
    private int getCreditorIndex(long creditorId)
    {
        Creditor<? extends PaymentResource>[] array =
                MobilebankApplication.getArray(getArguments().getSerializable(DATA_CREDITORS), Creditor.class);
        for (int i = 0; i < array.length; i++)
        {
            if (array[i].getCreditorId() == creditorId)
            {
                return i;
            }
        }
        return 0;
    }

    /**
     * Must be implemented by the activity that hosts the dialog.
     */
    public interface Callback
    {
        public void creditorPaymentCancelled();

        public void creditorPaymentSelected(long creditorId, long paymentId, String creditorName);
    }

    /**
     * Picks which server creditor-name list validation uses.
     */
    public enum PaymentType {
        PAYMENT, TRANSFER
    }
}
