/*
 * Shows, validates and submits one giro payment card. The card comes from saved state or
 * arguments, or is loaded by entity id when only an id was passed. The card and the edit mode are
 * shared by every path that changes the card: activity results, host data pulled when the page
 * becomes visible, cancel and reset. The card can be paid at once, created or updated in the
 * outbox, paid from the outbox or deleted, and each outcome is reported to the hosting activity
 * through PaymentCallback. Subclasses supply the validator and, in onActivityCreated(), register
 * their input fields through setupEditText so errors can be marked on them and cleared.
 */
package dk.daldelia.android.payment.giro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.model.CreditorEntityRequest;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.CreditorListActivity;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.PaymentObjectMapper;
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.outbox.OutboxActionInterface;
import dk.daldelia.android.sharedpayment.outbox.OutboxDetailsActivityDK;
import dk.daldelia.android.sharedpayment.outbox.PaymentCallback;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.task.AbstractAsync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractGiroFragment extends TaskManagerFragment<Void, OutboxDetailsPaymentCard> implements OutboxActionInterface {
	private static final String TAG = AbstractGiroFragment.class.getSimpleName();
	/**
	 * Keys carry the class name as a prefix so they cannot clash with other entries in the same
	 * Bundle; saved state and arguments use the same keys.
	 */
	private static final String DATA_ENTITY_ID = AbstractGiroFragment.class.getName() + "DATA_ENTITY_ID";
  private static final String DATA_PAYMENT_CARD = AbstractGiroFragment.class.getName() + "DATA_PAYMENT_CARD";
  private static final String DATA_MODE = AbstractGiroFragment.class.getName() + "DATA_MODE";
	/**
	 * onActivityResult compares against this code to treat the result as a chosen creditor
	 * payment.
	 */
	public static final int REQUEST_CREDITOR = 12;

  /**
   * Assigned in onAttach from the host activity, which must implement PaymentCallback or the cast
   * throws ClassCastException.
   */
  private PaymentCallback callback;
	/**
	 * Null until restored, loaded or created for New mode; isLoaded() reports on it, and
	 * hasErrors() counts a null card as an error.
	 */
	private OutboxDetailsPaymentCard paymentCard = null;

	/**
	 * Default only; onActivityCreated replaces it with the mode stored in the bundle.
	 */
	private EditMode mMode = EditMode.Edit;
	
	/**
	 * Filled by setupEditText so removeAllErrors can clear every registered field.
	 */
	private List<EditText> allEditText = new ArrayList<EditText>();
	private TextView creditorNameTextView;
	private CheckBox useCreditor;
	private boolean showCreditor;

	/**
	 * Kept so cancel() can read back the card stored under DATA_PAYMENT_CARD.
	 */
	private Bundle bundle = null;
	
	/**
	 * Arguments for showing an already built card in the given mode.
	 */
	protected static Bundle getBundle(Payment<PaymentResourceCreditorPaymentCard> creditorPayment, EditMode mode) {
    final Bundle args = new Bundle();
    args.putSerializable(DATA_PAYMENT_CARD, creditorPayment);
    args.putSerializable(DATA_MODE, mode);

    return args;
  }

  /**
   * Arguments for a card fetched by id and shown read-only; getTaskProvider builds a loader only
   * when this id is present. The id must be Serializable or the cast throws ClassCastException.
   */
  protected static Bundle getBundle(Object redirectPaymentId) {
    final Bundle args = new Bundle();
    args.putSerializable(DATA_ENTITY_ID, (Serializable) redirectPaymentId);
    args.putSerializable(DATA_MODE, EditMode.ReadOnly);
    return args;
  }
	
	/**
	 * Reads the fields this.paymentCard and mMode, not its arguments. In any mode other than
	 * ReadOnly and Edit the creditor checkbox is shown, and it is ticked when the card already has
	 * a creditor name.
	 */
	protected void refreshView(Payment<PaymentResourceCreditorPaymentCard> paymentCard, EditMode currentMode) {
		if (mMode != EditMode.ReadOnly && mMode != EditMode.Edit) {
			findViewById(R.id.payment_use_creditor_text).setVisibility(View.VISIBLE);
			useCreditor.setVisibility(View.VISIBLE);
			if (this.paymentCard != null && this.paymentCard.getCreditorResource() != null && this.paymentCard.getCreditorResource().getCreditorTemplate() != null 
					&& !TextUtils.isEmpty(this.paymentCard.getCreditorResource().getCreditorTemplate().getCreditorName()))
				enableCreditor(true);
		} else {
			findViewById(R.id.payment_use_creditor_text).setVisibility(View.GONE);
			useCreditor.setVisibility(View.GONE);
			findViewById(R.id.payment_creditor_name).setVisibility(View.GONE);
		}
	}

	/**
	 * Only stores the mode; callers that already assigned mMode call it anyway.
	 */
	protected void updateMode(EditMode newMode) {
		mMode = newMode;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
    callback = (PaymentCallback) activity;
	}
	
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// With no saved state the arguments are used; both hold the same keys, so either source
		// restores the card.
		if (bundle == null) 
			bundle = getArguments();
		this.bundle = bundle;
		// A card already held is not overwritten by the bundle copy.
		if (paymentCard == null && bundle != null) {
			mMode = (EditMode) getSerializable(DATA_MODE, bundle);
			paymentCard = (OutboxDetailsPaymentCard) getSerializable(DATA_PAYMENT_CARD, this.bundle);
		}
		// A New page gets an empty card so the listeners below can read its creditor resource.
		if (mMode == EditMode.New && paymentCard == null) {
			paymentCard = OutboxDetailsPaymentCard.createNewPaymentObject();
		}
		// The subclass hook runs before the creditor views are wired; this is where fields are
		// registered through setupEditText.
		onActivityCreated();

    creditorNameTextView = (TextView)findViewById(R.id.creditor_name);
	  
    useCreditor = (CheckBox) getView().findViewById(R.id.payment_use_creditor);
		// Unticking clears the shown name and drops the template; ticking installs a fresh
		// CreditorEntityRequest and passes its ids and name to the host.
		useCreditor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!useCreditor.isChecked()) {
					enableCreditor(false);
					paymentCard.getCreditorResource().setCreditorTemplate(null);
				} else {
					paymentCard.getCreditorResource().setCreditorTemplate(new CreditorEntityRequest());
				  callback.onSaveCreditor(paymentCard.getCreditorResource().getCreditorTemplate().getCreditorId(), paymentCard.getCreditorResource().getCreditorTemplate().getCreditorPaymentId(), paymentCard.getCreditorResource().getCreditorTemplate().getCreditorName());
				}
			}
		});
	  
    EditText creditor_name = (EditText)getView().findViewById(R.id.creditor_name);
    // TYPE_NULL keeps the keyboard away; a tap opens the creditor editor instead, passing 0 for
    // both ids when the card has no template.
    creditor_name.setInputType(InputType.TYPE_NULL);
    creditor_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
  			CreditorEntityRequest creditorEntityRequest = (paymentCard.getCreditorResource()).getCreditorTemplate();
				callback.onEditCreditor(creditorEntityRequest != null?creditorEntityRequest.getCreditorId():0, creditorEntityRequest != null?creditorEntityRequest.getCreditorPaymentId():0, getCreditorName(), true);
			}
		});
		
		updateMode(mMode);
		if (paymentCard != null)
			refreshView(paymentCard, mMode);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both branches read an extra from data, so a result without an Intent is ignored.
		if (data == null)
			return;
		if (requestCode == REQUEST_CREDITOR) {
			// A chosen creditor payment is copied field by field into the current card.
			enableCreditor(false);
	    setPaymentData((CreditorPayment<PaymentResourceCreditorPaymentCard>) data.getSerializableExtra(CreditorListActivity.DATA_CREDITOR));
		} else if (requestCode == GiroActivity.REQUEST_CODE_GIRO) { 
			enableCreditor(false);
			setPaymentData((OutboxDetailsPaymentCard) data.getSerializableExtra(OutboxDetailsActivityDK.DATA_GIRO));
    }
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same keys that onActivityCreated reads, so recreation restores card
		// and mode.
		outState.putSerializable(DATA_PAYMENT_CARD, paymentCard);
		outState.putSerializable(DATA_MODE, mMode);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When the page becomes visible, the host's copy of this card's details, if it has one,
		// replaces the local card.
		if (isVisibleToUser && paymentCard != null && callback != null && callback.getGiroDetails(paymentCard.getEntityKey()) != null)
		  setPaymentData(callback.getGiroDetails(paymentCard.getEntityKey()));
		if (isVisibleToUser && paymentCard != null && paymentCard.getEntityKey() != null)
			callback.hasInvoice(paymentCard.getEntityKey());
	}
  @Override
  protected TaskProvider<Void, OutboxDetailsPaymentCard> getTaskProvider() {
    // Without an entity id no provider is returned, so nothing is loaded.
    final Object entityId = getArguments().getSerializable(DATA_ENTITY_ID);
    return (entityId != null ? new TaskProvider<Void, OutboxDetailsPaymentCard>() {

      @Override
      public AbstractAsync.AsyncTaskWrapper<Void, OutboxDetailsPaymentCard> loadData(AbstractResponseListener<OutboxDetailsPaymentCard> listener) {
        return OutboxService.getUnsignedEpayment(entityId, listener);
      }

      @Override
      public void dataLoaded(OutboxDetailsPaymentCard data) {
        // A null result, or one arriving after the fragment is detached, is logged and dropped.
        if (data == null || isAdded() == false) {
          Log.w(TAG, "An error occured trying to retrieve outboxdetails");
          return;
        }
        paymentCard = data;
				if (paymentCard.getInvoice() != null)
					callback.hasInvoice(paymentCard.getEntityKey());
        // The arguments object is also what bundle holds when the fragment started without saved
        // state, so cancel() returns to the loaded card.
        getArguments().putSerializable(DATA_PAYMENT_CARD, paymentCard);
        refreshView(paymentCard, mMode);
      }
    } : null);
  }

  @Override
  protected boolean isLoaded() {
    return paymentCard != null;
  }
  
  /**
   * Replaces the card outright and clears the error marks of the previous one.
   */
  private void setPaymentData(OutboxDetailsPaymentCard redirectPaymentCard) {
  	paymentCard = redirectPaymentCard;
		removeAllErrors();
		refreshView(paymentCard, mMode);
	}
	/**
	 * Copies the fields onto the existing card, so paymentCard must be non-null. A missing amount
	 * becomes Amount(0); a date that is missing or today becomes null, so a creditor payment dated
	 * today leaves the card without a date.
	 */
	@SuppressWarnings("unchecked")
	private void setPaymentData(CreditorPayment<PaymentResourceCreditorPaymentCard> creditorPayment) {
	  paymentCard.setAmount(creditorPayment.getAmount() != null?creditorPayment.getAmount():new Amount(0L));
	  paymentCard.setPaymentDate((creditorPayment.getPaymentDate() == null || DateUtils.isToday(creditorPayment.getPaymentDate().toDate().getTime())) ? null : creditorPayment.getPaymentDate());
	  paymentCard.setDebtorResource(creditorPayment.getDebtorResource());
	  paymentCard.setCreditorResource(creditorPayment.getCreditorResource());
		removeAllErrors();
		refreshView(creditorPayment, mMode);
	}

	/**
	 * Starts a fresh card, clears errors, fetches accounts and unticks the creditor.
	 */
	public void resetDataSet() {
	  paymentCard = OutboxDetailsPaymentCard.createNewPaymentObject();
		removeAllErrors();
		refreshView(paymentCard, mMode);
		getAccounts();
		enableCreditor(false);
	}
	
	@Override
	public void cancel() {
		// Goes back to ReadOnly and restores the card kept in bundle, discarding unsaved changes.
		mMode = EditMode.ReadOnly;
		updateMode(mMode);
		setPaymentData((OutboxDetailsPaymentCard) getSerializable(DATA_PAYMENT_CARD, bundle));
		refreshView(paymentCard, mMode);
	}
	
	@Override
	public void edit() {
		mMode = EditMode.Edit;
		updateMode(mMode);
	}
	
	/**
	 * The first tap on a field that has an error and no focus only focuses it so the error shows.
	 * Later taps open the editor page named by the tag, or SENDER_ACCOUNT when the tag is not a
	 * GiroPage.
	 */
	private class ClickListener implements View.OnClickListener {
		public void onClick(View v) {
			EditText editText = (EditText)v;
			if (editText.getError() != null && (getActivity().getCurrentFocus() != editText)) {
				showError(editText);
				return;
			} else {
			  callback.onEditGiro(paymentCard, v.getTag() instanceof GiroPage?(GiroPage)v.getTag():GiroPage.SENDER_ACCOUNT);
			}
		}
	}
	
	/**
	 * Fields are read-only and act as buttons; the tag lets setErrorOnTextView and hasErrors find
	 * a field by its GiroPage.
	 */
	protected EditText setupEditText(int viewId, GiroPage tag) {
		EditText edit = (EditText) getView().findViewById(viewId);
		edit.setInputType(InputType.TYPE_NULL);
		edit.setOnClickListener(new ClickListener());
		edit.setTag(tag);
		allEditText.add(edit);
		return edit;
	}

	/**
	 * Uses the sender account's currency, or the bank's default when the account is not found.
	 */
	protected final CurrencyType getCurrency(String senderAccountId) {
		Account account = AccountService.getAccountById(senderAccountId);
		if (account != null)
			return account.getCurrency();
		return getBankConfiguration().getCurrency();
	}

	/**
	 * Focusable-in-touch-mode is set only while taking focus, so the error popup shows and later
	 * taps still reach the click listener.
	 */
	private void showError(EditText v) {
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setFocusableInTouchMode(false);
	}

	private EditText setErrorOnTextView(GiroPage page, int resId) {
		// Throws NullPointerException if no view carries this page as its tag.
		EditText ev = (EditText) getView().findViewWithTag(page);
		ev.requestFocus();
		ev.setError(getString(resId));
		return ev;
	}

	private void removeAllErrors() {
		for (EditText ev:allEditText) {
			ev.setError(null);
			if (ev.hasFocus())
				ev.clearFocus();
		}
	}

	@Override
	public boolean hasErrors() {
	  if (paymentCard == null)
	    return true;
		// Each validation error marks its field and focus goes to the first. With two errors both
		// fields are marked and the first one shows its popup.
		List<Validator.ValidationError> validationErrors = getValidator(mMode).validate(paymentCard);
    if (validationErrors.size() == 0)
      return false;
   
    for (Validator.ValidationError error:validationErrors) {
      setErrorOnTextView(error.page, error.resId);
    }
    
    showError((EditText) getView().findViewWithTag(validationErrors.get(0).page));
    
    return true;
	}

  private void getAccounts() {
    // The running flag blocks a second request, and done() clears it and hides the progress
    // indicator on every outcome.
    if (isRunning())
      return;

    showProgressIndicator();
    running();
    AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>(this) {
      @Override
      public void done() {
        super.done();
        stopped();
        hideProgressIndicator();
      }

      @Override
      public void success(AccountsResponse response) {
      }
    });
  }

	protected abstract Validator getValidator(EditMode mode);
	
	protected abstract void onActivityCreated();

	/**
	 * Marks the duplicate as accepted and submits again.
	 */
	public void duplicateConfirmedPay() {
	  paymentCard.setDuplicateConfirmed(true);
	  pay();
	}
	
	@Override
	public void duplicateConfirmed() {
	  paymentCard.setDuplicateConfirmed(true);
	  putInOutbox();
	}
	/**
	 * Clears the flag and returns to Edit so the user can change the card.
	 */
	@Override
	public void duplicateConfirmationCancelled() {
	  paymentCard.setDuplicateConfirmed(false);
	  edit();
	}
	
	@Override
	public void startAddToOutbox() {
	  putInOutbox();
	}
	
	@Override
  public void pay() {
    // Nothing is sent while another request runs or while validation fails.
    if (isRunning() || hasErrors())
      return;
  		
    // An amount without currency takes the debtor account's currency, e.g. a DKK sender account
    // gives a DKK amount.
    if (paymentCard.getAmount().getCurrency() == null)
      paymentCard.setAmount(paymentCard.getAmount().changeCurrency(getCurrency(paymentCard.getDebtorResource().getId())));
    
    // Fields stay read-only while the request is in flight; done() sets New after any outcome.
    updateMode(EditMode.ReadOnly);

    TransferService.createPayment(new AbstractTransactionResponseListener(this) {
      @Override
      public void error(NetworkError networkError, StatusMessage xml) {
        super.error(networkError, xml);
        updateMode(EditMode.New);
        callback.onFailed();
      }
  
      @Override
      public void apiException(RestApiException restApiException) {
        SharedPaymentApiExceptionWrapper apiException = new SharedPaymentApiExceptionWrapper(restApiException);
        
        switch (apiException.getApiExceptionType()) {
          case DUPLICATE_CONFIRMATION_NEEDED:
            // False marks this as a direct payment rather than an outbox entry, so the host can
            // resume through duplicateConfirmedPay.
            callback.duplicateConfirmationNeeded(((SharedPaymentApiExceptionWrapper)apiException).getSharedPaymentExceptionMessage(), false);
            break;
          default:
            super.apiException(restApiException);
            break;
        }
      }
  
      @Override
      public void success(StatusMessage xml) {
        // The default success toast appears only when the server sent no status message.
        if (xml == null || TextUtils.isEmpty(xml.getStatusMsg()))
          DefaultToast.createText(getMobilbankApplication(), R.string.outbox_success_label, Toast.LENGTH_LONG).show();
        updateMode(EditMode.New);
        resetDataSet();
        callback.onPaymentOrTransferFromOutboxSucceeded();
      }
      
      @Override
      public void done() {
        super.done();
        updateMode(EditMode.New);
      }
    }, PaymentObjectMapper.convertToPaymentCard(paymentCard));
  }

  /**
   * Removes this card's entry from the outbox; the progress indicator stays until done().
   */
  @Override
  public void deleteFromOutbox() {
    if (isRunning() || paymentCard == null)
      return;
    showProgressIndicator();
    running();
    OutboxService.deletePayments(new Object[]{paymentCard.getEntityKey()}, new AbstractResponseListener<Void>(this) {
      @Override
      public void done() {
        super.done();
        stopped();
        hideProgressIndicator();
      }
  
      @Override
      public void success(Void v) {
        callback.onDeletionFromOutboxSucceeded();
      }
    });
  }
  
  /**
   * Returns false when busy or invalid. A card without an entity key is created in the outbox; one
   * with a key updates the existing entry.
   */
  private final boolean putInOutbox() {
    if (isRunning() || hasErrors())
      return false;
    running();
  
    updateMode(mMode = EditMode.ReadOnly);
    
    AbstractResponseListener<Void> listener = new AbstractResponseListener<Void>(this) {
      
      @Override
      public void error(NetworkError networkException, Void response) {
        super.error(networkException, response);
        mMode = EditMode.New;
        updateMode(mMode);
        callback.onFailed();
      };
    
      @Override
      public void done() {
        // Only clears the running flag; this path shows no progress indicator.
        stopped();
      }
  
      @Override
      public void apiException(RestApiException restApiException) {
        SharedPaymentApiExceptionWrapper apiException = new SharedPaymentApiExceptionWrapper(restApiException);
        
        switch (apiException.getApiExceptionType()) {
          case DUPLICATE_CONFIRMATION_NEEDED:
            // True tells the host the confirmation belongs to the outbox, which resumes through
            // duplicateConfirmed().
            callback.duplicateConfirmationNeeded(apiException.getSharedPaymentExceptionMessage(), true);
            break;
          case CREDITOR_SAVE_FAILED:
            // A failed creditor save still reports the outbox step as successful, with the same
            // label as success.
            mMode = EditMode.New;
            updateMode(mMode);
            callback.onPaymentOrTransferToOutboxSucceeded(R.string.giro_toOutboxUpdate_label);
            break;
          default:
            super.apiException(restApiException);
            break;
        }
      }
  
      @Override
      public void success(Void v) {
        mMode = EditMode.New;
        updateMode(mMode);
        callback.onPaymentOrTransferToOutboxSucceeded(R.string.giro_toOutboxUpdate_label);
      }
  
    };
  
    if (paymentCard.getEntityKey() == null) {
      OutboxService.createPayment(PaymentObjectMapper.convertToPaymentCard(paymentCard), listener);
    } else {
      OutboxService.updateExistingPayment(paymentCard, listener);
    }
    return true;
  }


  @Override
  public void payFromOutbox() {
    // Pays the stored outbox entry by its key; success and failure both go to the host.
    if (isRunning())
      return;
    showProgressIndicator();
    running();

    OutboxService.payPayments(new Object[]{paymentCard.getEntityKey()}, new AbstractTransactionResponseListener(this) {

      @Override
      public void error(NetworkError networkError, StatusMessage xml) {
        super.error(networkError, xml);
        callback.onFailed();
      }

      @Override
      public void success(StatusMessage xml) {
        callback.onPaymentOrTransferFromOutboxSucceeded();
      }
      @Override
      public void done() {
        super.done();
        stopAndHideProgressIndicator();
      }
    });
  }

  protected OutboxDetailsPaymentCard getPaymentData() {
    return paymentCard;
  }
  
  protected PaymentCallback getCallback() {
    return callback;
  }

	/**
	 * Needs a creditor template on the card, which ticking the checkbox installs.
	 */
	void creditorChosen(long creditorId, long creditor_payment_no, String creditorName) {
	  (paymentCard.getCreditorResource()).getCreditorTemplate().setCreditorId(creditorId);
	  (paymentCard.getCreditorResource()).getCreditorTemplate().setCreditorName(creditorName);
	  (paymentCard.getCreditorResource()).getCreditorTemplate().setCreditorPaymentId(creditor_payment_no);
		creditorNameTextView.setText(creditorName);
		enableCreditor(true);
	}

	/**
	 * Unticks only when no creditor name is shown, so cancelling keeps an earlier choice.
	 */
	void creditorCancelled() {
		if (getCreditorName().length() == 0)
			enableCreditor(false);
	}

	private String getCreditorName() {
		return creditorNameTextView.getText().toString();
	}
	/**
	 * Changes views only in New mode; in Edit and ReadOnly the call does nothing.
	 */
	private void enableCreditor(boolean enable) {
		switch(mMode) {
		case New:
			if (!enable)
				creditorNameTextView.setText("");
			else 
				creditorNameTextView.setText((paymentCard.getCreditorResource()).getCreditorTemplate().getCreditorName());
			useCreditor.setChecked(enable);
			findViewById(R.id.payment_creditor_name).setVisibility(enable ? View.VISIBLE : View.GONE);
			break;
		case Edit: break;
		case ReadOnly: 
			break;
		}
	}
}
