/*
 * Shows and drives one KID payment form in one of three modes, New, Edit or ReadOnly, and keeps
 * the mode in the fragment's arguments. Typing into the field views is disabled. Tapping a field
 * asks the hosting activity, through KidCallback, to open an edit page, and the edited payment
 * card comes back through onActivityResult and is redrawn by refreshView. Before paying, queuing
 * in the outbox or updating, hasErrors checks the card and focuses the first bad field. Each
 * submit method is guarded by isRunning, running and stopped, switches the form to ReadOnly while
 * its request runs, and in most paths returns it to New when done. The paymentCard field is the
 * shared state: it is restored from saved state or arguments, created blank, or loaded by entity
 * key through getTaskProvider.
 */
package dk.daldelia.android.payment.kid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.account.model.CreditorEntityRequest;
import dk.daldelia.android.account.model.CreditorInfo;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.BankDayService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.AccountFormatter;
import dk.daldelia.android.sharedpayment.CreditorListActivity;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.PaymentObjectMapper;
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.outbox.AbstractKidOutboxFragment;
import dk.daldelia.android.sharedpayment.outbox.KidCallback;
import dk.daldelia.android.sharedpayment.outbox.OutboxDetailsActivityNO;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;
import dk.daldelia.android.task.AbstractAsync;

import java.io.Serializable;

/**
 * The hosting activity must implement KidCallback, because onAttach casts it and every user action
 * is reported through that callback.
 */
public class PaymentFragment extends AbstractKidOutboxFragment
{
	private static final String TAG = PaymentFragment.class.getSimpleName();
	/**
	 * These are keys for arguments and saved state. Prefixing the fully qualified class name keeps
	 * them apart from keys of other components sharing the same bundle.
	 */
	private static final String DATA_PAYMENT_CARD = PaymentFragment.class.getName() + "DATA_PAYMENT_CARD";
	private static final String DATA_SHOW_CREDITOR = PaymentFragment.class.getName() + "DATA_SHOW_CREDITOR";
	private static final String DATA_ENTITY_KEY = PaymentFragment.class.getName() + "DATA_ENTITY_KEY";
	/**
	 * The mode lives in the fragment's arguments rather than in saved state, so setMode writes it
	 * there and getMode reads it back.
	 */
	private static final String DATA_MODE = PaymentFragment.class.getName() + "DATA_MODE";

	private KidCallback callback;

	/**
	 * This is the payment being shown or edited. It is null until it is restored, created blank,
	 * or loaded by entity key, and isLoaded reports exactly this.
	 */
	private OutboxDetailsPaymentCard paymentCard;
	private EditText senderAccountView;
	private EditText amountView;
	private EditText dateView;
	private EditText fromNoteView;
	private EditText toAccountView;
	private EditText kidView;
	private EditText receiptView;
	private EditText toNoteView;
	private TextView creditorNameTextView;
	private TableRow kidLayoutView;
	private TableRow toNoteLayoutView;
	private CheckBox useCreditor;
	/**
	 * Mirrors the use-creditor checkbox and is written by enableCreditor, so the saved value
	 * brings the creditor section back after recreation.
	 */
	private boolean showCreditor;
	/**
	 * Menu item id of the last chosen action. It is used for the menu progress indicator and by
	 * confirmationConfirmed to resume that action after the warning.
	 */
	private int currentAction;
	private ProgressBar creditorNameHelperProgressBar;
	private TextView creditorNameHelperTextView;
	private View tableRowCreditor;
	/**
	 * Id of the field last tapped. When the edit page returns, its error is cleared.
	 */
	private int viewInFocus;
	/**
	 * Either the saved state or the arguments used in onActivityCreated. cancelEdit reads the card
	 * to restore from here.
	 */
	private Bundle bundle = null;
	/**
	 * Account number of the last creditor-name lookup. It starts empty, so the first non-empty
	 * account always triggers a lookup, and redrawing for the same account does not repeat it.
	 */
	private String mLastCreditorId = "";
	public static final int REQUEST_CREDITOR = 1222;

	/** Creates a fragment for a new, empty payment. */
	public static PaymentFragment newInstance()
	{
		// Mode New, with a blank card already in the arguments, so onActivityCreated has a card to
		// show at once.
		PaymentFragment fragment = new PaymentFragment();
		Bundle args = new Bundle();
		args.putSerializable(DATA_PAYMENT_CARD, OutboxDetailsPaymentCard.createNewPaymentObject());
		args.putSerializable(DATA_MODE, PaymentMode.New);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The payment goes in under the card key, and onActivityCreated casts it to
	 * OutboxDetailsPaymentCard. The object passed must be of that runtime type, or the cast throws
	 * ClassCastException.
	 */
	public static PaymentFragment newInstance(Payment<PaymentResourceCreditorPaymentCard> creditorPayment)
	{
		PaymentFragment fragment = new PaymentFragment();
		Bundle args = new Bundle();
		args.putSerializable(DATA_PAYMENT_CARD, creditorPayment);
		args.putSerializable(DATA_MODE, PaymentMode.New);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Only the entity key and ReadOnly mode are stored. With no card in the arguments, paymentCard
	 * stays null until getTaskProvider's loader fills it.
	 */
	public static PaymentFragment newInstance(OutboxPaymentListItem paymentListItem)
	{
		PaymentFragment fragment = new PaymentFragment();
		Bundle args = new Bundle();
		// The cast lets the key go into the bundle, and it throws if the key object is not
		// Serializable.
		args.putSerializable(DATA_ENTITY_KEY, (Serializable)paymentListItem.getEntityKey());
		args.putSerializable(DATA_MODE, PaymentMode.ReadOnly);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needed so the pay, outbox, edit, cancel and update menu items reach
		// onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.callback = (KidCallback)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Only inflation happens here. The views are looked up in onActivityCreated, because
		// setupViews goes through getView.
		return inflater.inflate(R.layout.payment_no, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Views must be bound first, because enableCreditor, reloadMode and init all touch them.
		setupViews();
		// After recreation the saved state wins over the arguments, so edits made before the
		// restart are kept.
		bundle = savedInstanceState == null ? getArguments() : savedInstanceState;
		// The card is taken from the bundle only if none is set yet. A ReadOnly fragment's bundle
		// holds no card, so paymentCard stays null here.
		if (paymentCard == null && bundle != null)
		{
			paymentCard = (OutboxDetailsPaymentCard)bundle.getSerializable(DATA_PAYMENT_CARD);
			showCreditor = bundle.getBoolean(DATA_SHOW_CREDITOR);
		}

		// In New mode the form must never start without a card, so a blank one is created.
		if (getSerializable(DATA_MODE, bundle) == PaymentMode.New && paymentCard == null)
		{
			paymentCard = OutboxDetailsPaymentCard.createNewPaymentObject();
		}

		enableCreditor(showCreditor);
		reloadMode();

		// init does nothing while paymentCard is null. The view is then filled later by
		// dataLoaded.
		init();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the card and the checkbox state are saved. The mode stays in the arguments.
		outState.putSerializable(DATA_PAYMENT_CARD, paymentCard);
		outState.putBoolean(DATA_SHOW_CREDITOR, showCreditor);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result from the field edit page. It replaces the whole card with the edited one.
		if (requestCode == OutboxDetailsActivityNO.REQUEST_CODE_PAYMENT && resultCode == Activity.RESULT_OK)
		{
			paymentCard = (OutboxDetailsPaymentCard)PaymentEditActivity.parsePayment(data);

			String creditorNameShort = data.getStringExtra(PaymentEditActivity.DATA_CREDITOR_NAME_SHORT);
			String debtorMessage = data.getStringExtra(PaymentEditActivity.DATA_DEBTOR_MESSAGE);

			// The error on the field just edited is cleared before redrawing. hasErrors will set
			// it again if it is still wrong.
			removeErrorOnTextView(viewInFocus);
			refreshView();

			// The sender note is rebuilt only when the edit page sent back a short creditor name
			// or a debtor message.
			if (!TextUtils.isEmpty(creditorNameShort) || !TextUtils.isEmpty(debtorMessage))
			{
				refreshNotes(creditorNameShort, debtorMessage);
			}
		}
		// Result from the creditor list. The creditor section is hidden and the card is rebuilt
		// from the chosen creditor payment.
		if (requestCode == REQUEST_CREDITOR && resultCode == Activity.RESULT_OK)
		{
			enableCreditor(false);
			CreditorPayment creditorPayment = (CreditorPayment)data.getSerializableExtra(CreditorListActivity.DATA_CREDITOR);
			setOutboxPaymentDetailsPaymentCard(creditorPayment);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Stored before any branch, so the progress indicator and confirmationConfirmed know which
		// action started.
		currentAction = item.getItemId();

		if (item.getItemId() == R.id.action_pay || item.getItemId() == R.id.action_confirm)
		{
			if (paymentCard != null && !hasErrors())
			{
				// In New mode, paying with neither a KID nor a receiver message raises a warning
				// instead of submitting. confirmationConfirmed resumes only action_pay and
				// action_outbox.
				if (TextUtils.isEmpty(paymentCard.getCreditorResource().getDebtorIdentifier()) && TextUtils.isEmpty(paymentCard.getCreditorResource().getMessage()) && getMode() == PaymentMode.New)
				{
					callback.onMessageToReceiverNotFilled(R.string.payment_receiverMessage_warning_title, R.string.payment_receiverMessage_warning_label);
				}
				else
				{
					if (item.getItemId() == R.id.action_pay) {
						payPayment();
					} else {
						payFromOutbox();
					}
				}
			}
		}
		else if (item.getItemId() == R.id.action_outbox)
		{
			if (paymentCard != null && !hasErrors())
			{
				// Unlike the pay branch, this warning has no mode check, so it applies in every
				// mode.
				if (TextUtils.isEmpty(paymentCard.getCreditorResource().getDebtorIdentifier()) && TextUtils.isEmpty(paymentCard.getCreditorResource().getMessage()))
				{
					currentAction = item.getItemId();
					// If both debtorIdentifier and message are empty, warn the user.
					callback.onMessageToReceiverNotFilled(R.string.payment_receiverMessage_warning_title, R.string.payment_receiverMessage_warning_label);
				}
				else
				{
					putInOrUpdateExistingOutbox();
				}
			}
		}
		else if (item.getItemId() == R.id.action_edit)
		{
			setMode(PaymentMode.Edit);
		}
		else if (item.getItemId() == R.id.action_cancel)
		{
			cancelEdit();
		}
		else if (item.getItemId() == R.id.action_update)
		{
			// Updating skips the empty-message warning and goes straight to the outbox request
			// once validation passes.
			if (paymentCard != null && !hasErrors())
			{
				putInOrUpdateExistingOutbox();
			}
		}
		else
		{
			// Returning false leaves unknown items to other handlers.
			return false;
		}
		return true;
	}

	private void setupViews()
	{
		// Each field follows the same pattern. TYPE_NULL stops typing, ClickListener opens the
		// matching edit page, and TouchListener handles focus for error popups.
		senderAccountView = (EditText)getView().findViewById(R.id.payment_sender_account);
		senderAccountView.setInputType(InputType.TYPE_NULL);
		senderAccountView.setOnClickListener(new ClickListener());
		senderAccountView.setOnTouchListener(new TouchListener());

		amountView = (EditText)getView().findViewById(R.id.payment_amount);
		amountView.setInputType(InputType.TYPE_NULL);
		amountView.setOnClickListener(new ClickListener());
		amountView.setOnTouchListener(new TouchListener());

		dateView = (EditText)getView().findViewById(R.id.payment_date);
		dateView.setInputType(InputType.TYPE_NULL);
		dateView.setOnClickListener(new ClickListener());
		dateView.setOnTouchListener(new TouchListener());

		fromNoteView = (EditText)getView().findViewById(R.id.payment_from_note);
		fromNoteView.setInputType(InputType.TYPE_NULL);
		fromNoteView.setOnClickListener(new ClickListener());
		fromNoteView.setOnTouchListener(new TouchListener());

		toAccountView = (EditText)getView().findViewById(R.id.payment_to_account);
		toAccountView.setInputType(InputType.TYPE_NULL);
		toAccountView.setOnClickListener(new ClickListener());
		toAccountView.setOnTouchListener(new TouchListener());

		kidView = (EditText)getView().findViewById(R.id.payment_kid);
		kidView.setInputType(InputType.TYPE_NULL);
		kidView.setOnClickListener(new ClickListener());
		kidView.setOnTouchListener(new TouchListener());

		receiptView = (EditText)getView().findViewById(R.id.payment_receipt);
		receiptView.setInputType(InputType.TYPE_NULL);
		receiptView.setOnClickListener(new ClickListener());
		receiptView.setOnTouchListener(new TouchListener());

		toNoteView = (EditText)getView().findViewById(R.id.payment_to_note);
		toNoteView.setInputType(InputType.TYPE_NULL);
		toNoteView.setOnClickListener(new ClickListener());
		toNoteView.setOnTouchListener(new TouchListener());

		// These two rows are shown or hidden by setVisibilityForSpecialItems, and hasErrors reads
		// their visibility.
		kidLayoutView = (TableRow)getView().findViewById(R.id.payment_kid_layout);
		toNoteLayoutView = (TableRow)getView().findViewById(R.id.payment_to_note_layout);

		creditorNameTextView = (TextView)findViewById(R.id.creditor_name);

		useCreditor = (CheckBox)getView().findViewById(R.id.payment_use_creditor);
		useCreditor.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Unchecking hides the section and drops the creditor template. Checking gives the
				// card an empty template and asks the activity to save a creditor. creditorChosen
				// and creditorCancelled later update the template and the checkbox.
				if (!useCreditor.isChecked())
				{
					enableCreditor(false);
					((PaymentResourceCreditorPaymentCard)paymentCard.getCreditorResource()).setCreditorTemplate(null);
				}
				else
				{
					((PaymentResourceCreditorPaymentCard)paymentCard.getCreditorResource()).setCreditorTemplate(new CreditorEntityRequest());
					callback.onSaveCreditor(((PaymentResourceCreditorPaymentCard)paymentCard.getCreditorResource()).getCreditorTemplate().getCreditorId(), ((PaymentResourceCreditorPaymentCard)paymentCard.getCreditorResource()).getCreditorTemplate().getCreditorPaymentId(),
					((PaymentResourceCreditorPaymentCard)paymentCard.getCreditorResource()).getCreditorTemplate().getCreditorName());
				}
			}
		});

		// Same view id as creditorNameTextView. Tapping it opens the creditor editor with the name
		// currently shown.
		EditText creditorName = (EditText)getView().findViewById(R.id.creditor_name);
		creditorName.setInputType(InputType.TYPE_NULL);
		creditorName.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Expects the card to hold a creditor template, which is set when the checkbox is
				// checked.
				callback.onEditCreditor(((PaymentResourceCreditorPaymentCard)paymentCard.getCreditorResource()).getCreditorTemplate().getCreditorId(), ((PaymentResourceCreditorPaymentCard)paymentCard.getCreditorResource()).getCreditorTemplate().getCreditorPaymentId(), getCreditorName(), true);
			}
		});
		creditorNameHelperTextView = (TextView)findViewById(R.id.creditor_name_helper);
		creditorNameHelperProgressBar = (ProgressBar)findViewById(R.id.progressBarCircleCreditorName);
		tableRowCreditor = findViewById(R.id.tableRow_creditor);
	}

	private void init()
	{
		// With no card yet, for example while a ReadOnly payment is loading, nothing is drawn.
		if (paymentCard != null)
		{
			setVisibilityForSpecialItems();
			refreshView();
		}
	}

	private void refreshView()
	{
		// An empty sender id shows blank instead of being passed to the formatter.
		senderAccountView.setText(TextUtils.isEmpty(paymentCard.getDebtorResource().getId()) ? "" : AccountFormatter.getAccountText(paymentCard.getDebtorResource().getId()));
		amountView.setText(getBankConfiguration().formatAmount(paymentCard.getAmount(), false));
		dateView.setText(getBankConfiguration().formatDate(paymentCard.getPaymentDate()));
		fromNoteView.setText(paymentCard.getDebtorResource().getMessage());
		// Shows the creditor name when one is known, and otherwise the formatted account number.
		toAccountView.setText(TextUtils.isEmpty(paymentCard.getCreditorResource().getCreditorName()) ? AccountFormatter.getAccountText(paymentCard.getCreditorResource().getId()) : paymentCard.getCreditorResource().getCreditorName());

		// With no receipt choice, the receipt field's text is left unchanged.
		if (paymentCard.getCreditorResource().getReceiptChoice() != null)
		{
			receiptView.setText(paymentCard.getCreditorResource().getReceiptChoice().getTextId());
		}

		// Row visibility is worked out again from the card before the KID and message texts are
		// set.
		setVisibilityForSpecialItems();
		kidView.setText(paymentCard.getCreditorResource().getDebtorIdentifier());
		toNoteView.setText(paymentCard.getCreditorResource().getMessage());
		// Starts or hides the creditor-name lookup for the receiver account.
		showCreditorHelper(paymentCard.getCreditorResource().getId(), paymentCard.getCreditorResource().getCreditorType());
	}

	private void refreshNotes(String creditorNameShort, String debtorMessage)
	{
		// With no debtor message, a default is built from the account and short name. The literal
		// text "null" counts as absent. For example, account "12345678901" and name "Shop" give
		// "12345678901, Shop".
		if (TextUtils.isEmpty(debtorMessage))
		{
			String accNo = paymentCard.getCreditorResource().getId();
			if (creditorNameShort != null && !creditorNameShort.equals("null") && accNo != null && !accNo.equals("null"))
			{
				debtorMessage = accNo + ", " + creditorNameShort;
			}
		}
		// A Boolean tag on the sender note marks a message the user typed. Such a message is never
		// overwritten.
		boolean manualMessage = fromNoteView.getTag() != null ? ((Boolean)fromNoteView.getTag()).booleanValue() : false;
		if (!manualMessage && debtorMessage != null)
		{
			// The message is cut to the resource limit. If the limit were 10, "12345678901, Shop"
			// would become "1234567890".
			int max = getResources().getInteger(R.integer.payment_message_max);

			// crop size
			if (debtorMessage.length() > max)
			{
				debtorMessage = debtorMessage.substring(0, max);
			}
			paymentCard.getDebtorResource().setMessage(debtorMessage);

			fromNoteView.setText(debtorMessage);
		}
	}

	/**
	 * A set KID shows only the KID row. Both KID and message empty shows both rows, so the user
	 * can choose. A message with no KID shows only the message row.
	 */
	private void setVisibilityForSpecialItems()
	{
		if (!TextUtils.isEmpty(paymentCard.getCreditorResource().getDebtorIdentifier()))
		{
			kidLayoutView.setVisibility(View.VISIBLE);
			toNoteLayoutView.setVisibility(View.GONE);
		}
		else if (TextUtils.isEmpty(paymentCard.getCreditorResource().getDebtorIdentifier()) && TextUtils.isEmpty(paymentCard.getCreditorResource().getMessage()))
		{
			kidLayoutView.setVisibility(View.VISIBLE);
			toNoteLayoutView.setVisibility(View.VISIBLE);
		}
		else if (TextUtils.isEmpty(paymentCard.getCreditorResource().getDebtorIdentifier()))
		{
			kidLayoutView.setVisibility(View.GONE);
			toNoteLayoutView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean hasErrors()
	{
		// Every check runs even after one fails, so all bad fields are marked at once. Only the
		// first one gets the focus.
		boolean hasErrors = false;
		// Errors from the last run are cleared first, so fields that are now valid lose their
		// marks.
		removeAllErrors();
		int focusId = 0;

		// DebitAccount
		if (getMode() == PaymentMode.New && TextUtils.isEmpty(paymentCard.getDebtorResource().getId()))
		{
			// The sender, receiver, KID and receipt checks apply only in New mode. Amount and date
			// are checked in every mode.
			int debitAccountId = R.id.payment_sender_account;
			focusId = isFirstError(focusId, debitAccountId);
			setErrorOnTextView(debitAccountId, R.string.payment_debitAccountNotDefined_error);
			hasErrors = true;
		}

		// Amount
		long amount = paymentCard.getAmount().getValue();

		// Amount must be positive
		if (amount <= 0)
		{
			int amountId = R.id.payment_amount;
			focusId = isFirstError(focusId, amountId);
			setErrorOnTextView(amountId, R.string.payment_amountTooSmall_error);
			hasErrors = true;
		}

		// Größenbeschränkungen Umsatzlimit
		if (!AbstractService.getSessionHandler().validateAmount(amount))
		{
			int amountId = R.id.payment_amount;
			focusId = isFirstError(focusId, amountId);
			setErrorOnTextView(amountId, R.string.payment_amountExceedsPaylimit_error);
			hasErrors = true;
		}

		// Vereinbarungslimit: the agreement's own maximum; a missing or negative one is no limit
		Amount agreementLimit = getBankConfiguration().getMaxPaymentAmount();
		// Example: with a limit of 10000, an amount of 10001 is flagged and 10000 passes.
		if (agreementLimit != null && agreementLimit.getValue() >= 0 && amount > agreementLimit.getValue())
		{
			int amountId = R.id.payment_amount;
			focusId = isFirstError(focusId, amountId);
			setErrorOnTextView(amountId, R.string.payment_amountTooBig_error);
			hasErrors = true;
		}

		// Date
		if (paymentCard.getPaymentDate() != null)
		{
			// A missing date is not checked. Only a set date must fall on a bank day.
			if (!BankDayService.getBankDaysHandler().isValid(paymentCard.getPaymentDate()))
			{
				int dateId = R.id.payment_date;
				focusId = isFirstError(focusId, dateId);
				setErrorOnTextView(dateId, R.string.app_datepicker_NonBankday_error);
				hasErrors = true;
			}
		}

		// CreditAccount
		if (getMode() == PaymentMode.New && TextUtils.isEmpty(paymentCard.getCreditorResource().getId()))
		{
			int payment_to_account = R.id.payment_to_account;
			focusId = isFirstError(focusId, payment_to_account);
			setErrorOnTextView(payment_to_account, R.string.payment_creditAccountNo_error);
			hasErrors = true;
		}

		// KID
		if (getMode() == PaymentMode.New && kidLayoutView.getVisibility() == View.VISIBLE && toNoteLayoutView.getVisibility() == View.GONE && !CreditorType.KID.isOcrLengthValid(
				paymentCard.getCreditorResource().getDebtorIdentifier()) && TextUtils.isEmpty(paymentCard.getCreditorResource().getMessage()))
		{
			// Flagged only when the KID row is the only row shown, which means a KID was entered,
			// the KID fails CreditorType.KID.isOcrLengthValid, and there is no receiver message.
			int payment_kid = R.id.payment_kid;
			focusId = isFirstError(focusId, payment_kid);
			setErrorOnTextView(payment_kid, R.string.payment_kid_error);
			hasErrors = true;
		}
		// Receipt
		if (getMode() == PaymentMode.New && paymentCard.getCreditorResource().getReceiptChoice() == null)
		{
			int payment_receipt = R.id.payment_receipt;
			focusId = isFirstError(focusId, payment_receipt);
			setErrorOnTextView(payment_receipt, R.string.payment_receipt_error);
			hasErrors = true;
		}
		// setErrorOnTextView already requested focus for each field in turn. This final request
		// moves focus back to the first failing field.
		if (focusId != 0)
		{
			EditText invalidView = (EditText)getView().findViewById(focusId);
			invalidView.setFocusableInTouchMode(true);
			invalidView.requestFocus();
		}
		return hasErrors;
	}

	/**
	 * The "hasError" tag makes TouchListener use the first tap for focus, so the error popup shows
	 * before the edit page opens.
	 */
	private void setErrorOnTextView(int id, int message)
	{
		EditText view = (EditText)getView().findViewById(id);
		view.requestFocus();
		view.setTag("hasError");
		view.setError(getString(message));
	}

	/**
	 * Tolerates an id with no matching view, such as viewInFocus before any field was tapped.
	 */
	private void removeErrorOnTextView(int id)
	{
		EditText view = (EditText)getView().findViewById(id);
		if (view != null)
		{
			view.setTag(null);
			view.setError(null);
		}
	}

	private void removeAllErrors()
	{
		removeErrorOnTextView(R.id.payment_sender_account);
		removeErrorOnTextView(R.id.payment_amount);
		removeErrorOnTextView(R.id.payment_date);
		removeErrorOnTextView(R.id.payment_to_account);
		removeErrorOnTextView(R.id.payment_kid);
		removeErrorOnTextView(R.id.payment_to_note);
		removeErrorOnTextView(R.id.payment_receipt);
	}

	/**
	 * The flag travels in the converted card, so the server accepts the repeated payment on the
	 * second try.
	 */
	public void duplicateConfirmedPay()
	{
		paymentCard.setDuplicateConfirmed(true);
		payPayment();
	}

	/**
	 * Same as duplicateConfirmedPay, but the request goes to the outbox save or update.
	 */
	@Override
	public void duplicateConfirmed()
	{
		paymentCard.setDuplicateConfirmed(true);
		putInOrUpdateExistingOutbox();
	}

	@Override
	public void duplicateConfirmationCancelled()
	{
		paymentCard.setDuplicateConfirmed(false);
	}

	/**
	 * Ignored while another request runs. The creditor type is forced to KID, and the form stays
	 * ReadOnly until done puts it back to New.
	 */
	private void payPayment()
	{
		if (isRunning())
		{
			return;
		}

		running();
		paymentCard.getCreditorResource().setCreditorType(CreditorType.KID);
		setMode(PaymentMode.ReadOnly);
		showMenuProgressIndicator(currentAction);
		TransferService.createPayment(new AbstractTransactionResponseListener(this)
		{
			@Override
			public void success(StatusMessage result)
			{
				// On success the form is reset to a blank card before the activity is told.
				resetDataSet();
				callback.onPaymentSucceeded();
			}

			@Override
			public void apiException(RestApiException apiException)
			{
				SharedPaymentApiExceptionWrapper mobilbankApiExceptionWrapper = new SharedPaymentApiExceptionWrapper(apiException);
				switch (mobilbankApiExceptionWrapper.getApiExceptionType())
				{
				case DUPLICATE_CONFIRMATION_NEEDED:
					// The false flag tells the callback that the duplicate came from a direct
					// payment. The outbox path passes true.
					callback.duplicateConfirmationNeeded(mobilbankApiExceptionWrapper.getSharedPaymentExceptionMessage(), false);
					break;
				default:
					super.apiException(apiException);
				}
			}

			@Override
			public void done()
			{
				super.done();
				// Runs after success and failure alike, so the form is editable again and the
				// running flag is cleared.
				setMode(PaymentMode.New);
				stopped();
				hideMenuProgressIndicator();
			}
		}, PaymentObjectMapper.convertToPaymentCard(paymentCard));
	}

	/**
	 * A card with no entity key is created in the outbox. A card with an entity key updates that
	 * stored payment.
	 */
	private void putInOrUpdateExistingOutbox()
	{
		if (isRunning())
		{
			return;
		}

		running();
		paymentCard.getCreditorResource().setCreditorType(CreditorType.KID);
		showMenuProgressIndicator(currentAction);
		setMode(PaymentMode.ReadOnly);
		AbstractResponseListener<Void> responseListener = new AbstractResponseListener<Void>(this)
		{
			@Override
			public void error(NetworkError networkError, Void nothing)
			{
				super.error(networkError, nothing);
				callback.onFailed();
			}

			@Override
			public void success(Void result)
			{
				// The label depends on whether the card had an entity key: new outbox entry or
				// updated entry.
				callback.onPaymentOrTransferToOutboxSucceeded(paymentCard.getEntityKey() == null ? R.string.giro_toOutbox_label : R.string.giro_toOutboxUpdate_label);
			}

			@Override
			public void apiException(RestApiException apiException)
			{
				SharedPaymentApiExceptionWrapper mobilbankApiExceptionWrapper = new SharedPaymentApiExceptionWrapper(apiException);
				switch (mobilbankApiExceptionWrapper.getApiExceptionType())
				{
				case DUPLICATE_CONFIRMATION_NEEDED:
					callback.duplicateConfirmationNeeded(mobilbankApiExceptionWrapper.getSharedPaymentExceptionMessage(), true);
					break;
				// A failed creditor save is reported with the same message as a successful outbox
				// save.
				case CREDITOR_SAVE_FAILED:
					callback.onPaymentOrTransferToOutboxSucceeded(paymentCard.getEntityKey() == null ? R.string.giro_toOutbox_label : R.string.giro_toOutboxUpdate_label);
					break;
				default:
					super.apiException(apiException);
				}
			}

			@Override
			public void done()
			{
				setMode(PaymentMode.New);
				hideMenuProgressIndicator();
				stopped();
			}
		};

		if (paymentCard.getEntityKey() == null)
		{
			// Creation sends the converted card, while the update below passes the outbox card
			// itself.
			OutboxService.createPayment(PaymentObjectMapper.convertToPaymentCard(paymentCard), responseListener);
		}
		else
		{
			OutboxService.updateExistingPayment(paymentCard, responseListener);
		}
	}

	/**
	 * Pays the stored outbox payment by entity key. It takes the card from the arguments, where
	 * dataLoaded put it, not the card on screen. done does not change the mode.
	 */
	@Override
	public void payFromOutbox()
	{
		if (isRunning())
		{
			return;
		}

		running();
		setMode(PaymentMode.ReadOnly);
		showProgressIndicator();
		AbstractTransactionResponseListener responseListener = new AbstractTransactionResponseListener(this)
		{
			@Override
			public void error(NetworkError networkError, StatusMessage result)
			{
				super.error(networkError, result);
				callback.onFailed();
			}

			@Override
			public void success(StatusMessage result)
			{
				callback.onPaymentOrTransferFromOutboxSucceeded();
			}

			@Override
			public void done()
			{
				super.done();
				stopped();
				hideProgressIndicator();
			}
		};
		OutboxDetailsPaymentCard paymentCardToPay = (OutboxDetailsPaymentCard)getArguments().getSerializable(DATA_PAYMENT_CARD);
		// The service takes an array of keys. Here it holds just this payment's key.
		OutboxService.payPayments(new Object[] { paymentCardToPay.getEntityKey() }, responseListener);
	}

	/**
	 * Resumes the action that raised the empty-message warning once the user confirms. Any other
	 * action is dropped.
	 */
	protected void confirmationConfirmed()
	{
		if (currentAction == R.id.action_pay)
		{
			payPayment();
		}
		else if (currentAction == R.id.action_outbox)
		{
			putInOrUpdateExistingOutbox();
		}
	}

	/**
	 * Hides the creditor section and replaces the card with a blank one, then redraws.
	 */
	private void resetDataSet()
	{
		enableCreditor(false);
		paymentCard = OutboxDetailsPaymentCard.createNewPaymentObject();
		refreshView();
	}

	/**
	 * The reset clears the creditor checkbox and name before the given card takes over.
	 */
	public void setOutboxPaymentDetailsPaymentCard(OutboxDetailsPaymentCard payment)
	{
		resetDataSet();
		paymentCard = payment;
		removeAllErrors();
		refreshView();
	}

	/**
	 * Copies the parts of a chosen creditor payment into a blank card.
	 */
	@SuppressWarnings("unchecked")
	public void setOutboxPaymentDetailsPaymentCard(CreditorPayment<PaymentResourceCreditorPaymentCard> creditorPayment)
	{
		resetDataSet();
		paymentCard.setDebtorResource(creditorPayment.getDebtorResource());
		paymentCard.setCreditorResource(creditorPayment.getCreditorResource());
		paymentCard.getCreditorResource().setCreditorTemplate(creditorPayment.getCreditorResource().getCreditorTemplate());
		paymentCard.setPaymentDate(creditorPayment.getPaymentDate());
		// A missing amount becomes 0, so hasErrors can still read its value and flags it as too
		// small.
		paymentCard.setAmount(creditorPayment.getAmount() == null ? new Amount(0L) : creditorPayment.getAmount());
		removeAllErrors();
		refreshView();
	}

	@Override
	protected TaskProvider<Void, OutboxDetailsPaymentCard> getTaskProvider()
	{
		// Only fragments created from an outbox list item carry an entity key. Otherwise there is
		// nothing to load and null is returned.
		final Object entityId = getArguments().getSerializable(DATA_ENTITY_KEY);
		if (entityId != null)
		{
			return new TaskProvider<Void, OutboxDetailsPaymentCard>()
			{
				@Override
				public AbstractAsync.AsyncTaskWrapper<Void, OutboxDetailsPaymentCard> loadData(AbstractResponseListener<OutboxDetailsPaymentCard> responseListener)
				{
					return OutboxService.getUnsignedEpayment(entityId, responseListener);
				}

				@Override
				public void dataLoaded(OutboxDetailsPaymentCard results)
				{
					if (results != null || isAdded())
					{
						paymentCard = results;
						// Stored in the arguments so payFromOutbox can find the entity key of the
						// loaded payment.
						getArguments().putSerializable(DATA_PAYMENT_CARD, paymentCard);
						init();
					}
					else
					{
						Log.w(TAG, "An error occured trying to retrieve outboxdetails");
					}
				}
			};
		}
		return null;
	}

	@Override
	protected boolean isLoaded()
	{
		return paymentCard != null;
	}

	private String getCreditorName()
	{
		return creditorNameTextView.getText().toString();
	}

	/**
	 * A field marked with an error that is not focused takes focus and consumes the first tap, so
	 * its error popup shows. The next tap finds it focused, turns off touch focus and lets the
	 * click through to ClickListener.
	 */
	private class TouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (v.getTag() != null && !v.isFocused())
			{
				v.setFocusableInTouchMode(true);
				v.requestFocus();
				return true;
			}
			else
			{
				v.setFocusableInTouchMode(false);
				return false;
			}
		}
	}

	private class ClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// SENDER_ACCOUNT is the fallback page for any id not listed below.
			PaymentEditActivity.Page page = PaymentEditActivity.Page.SENDER_ACCOUNT;
			if (v.getId() == R.id.payment_sender_account)
			{
				page = PaymentEditActivity.Page.SENDER_ACCOUNT;
			}
			else if (v.getId() == R.id.payment_amount)
			{
				page = PaymentEditActivity.Page.AMOUNT;
			}
			else if (v.getId() == R.id.payment_date)
			{
				page = PaymentEditActivity.Page.TRANSFER_DATE;
			}
			else if (v.getId() == R.id.payment_from_note)
			{
				page = PaymentEditActivity.Page.SENDER_MESSAGE;
			}
			else if (v.getId() == R.id.payment_to_account)
			{
				page = PaymentEditActivity.Page.RECEIVER_ACCOUNT;
			}
			else if (v.getId() == R.id.payment_kid)
			{
				page = PaymentEditActivity.Page.KID;
			}
			else if (v.getId() == R.id.payment_receipt)
			{
				page = PaymentEditActivity.Page.RECEIPT;
			}
			else if (v.getId() == R.id.payment_to_note)
			{
				page = PaymentEditActivity.Page.RECEIVER_MESSAGE;
			}
			// Remembered so onActivityResult can clear this field's error when the edit comes
			// back.
			viewInFocus = v.getId();
			callback.onEditPayment(paymentCard, page);
		}
	}

	/**
	 * Fills the card's creditor template, which the checkbox handler created, then shows the name
	 * and the creditor section.
	 */
	void creditorChosen(long creditorId, long creditorTemplateId, String creditorName)
	{
		paymentCard.getCreditorResource().getCreditorTemplate().setCreditorId(creditorId);
		paymentCard.getCreditorResource().getCreditorTemplate().setCreditorName(creditorName);
		paymentCard.getCreditorResource().getCreditorTemplate().setCreditorPaymentId(creditorTemplateId);
		creditorNameTextView.setText(creditorName);
		enableCreditor(true);
	}

	/**
	 * If no creditor name was ever shown, cancelling unchecks and hides the section. An existing
	 * creditor is kept.
	 */
	void creditorCancelled()
	{
		if (getCreditorName().length() == 0)
		{
			enableCreditor(false);
		}
	}

	/**
	 * Disabling also clears the shown creditor name, so creditorCancelled sees it as empty later.
	 */
	private void enableCreditor(boolean enable)
	{
		showCreditor = enable;
		if (!enable)
		{
			creditorNameTextView.setText("");
		}

		useCreditor.setChecked(enable);
		findViewById(R.id.payment_creditor_name).setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * Restores the card held in the creation bundle, discarding the edits, and returns to
	 * ReadOnly.
	 */
	public void cancelEdit()
	{
		setOutboxPaymentDetailsPaymentCard((OutboxDetailsPaymentCard)bundle.getSerializable(DATA_PAYMENT_CARD));
		setMode(PaymentMode.ReadOnly);
	}

	/**
	 * The mode is written to the arguments before reloadMode reads it back, so the two cannot
	 * disagree.
	 */
	public void setMode(PaymentMode mode)
	{
		getArguments().putSerializable(DATA_MODE, mode);
		reloadMode();
	}

	public PaymentMode getMode()
	{
		return (PaymentMode)getArguments().getSerializable(DATA_MODE);
	}

	/**
	 * ReadOnly disables the form and hides the creditor layout. New enables the form and shows the
	 * creditor layout. Edit enables the form but keeps the creditor layout hidden.
	 */
	private void reloadMode()
	{
		switch (getMode())
		{
		case ReadOnly:
			enableForm(getView().findViewById(R.id.container), false);
			findViewById(R.id.payment_creditor_layout).setVisibility(View.GONE);
			break;
		case New:
			enableForm(getView().findViewById(R.id.container), true);
			findViewById(R.id.payment_creditor_layout).setVisibility(View.VISIBLE);
			break;
		case Edit:
			enableForm(getView().findViewById(R.id.container), true);
			findViewById(R.id.payment_creditor_layout).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean handleOnBackPressed()
	{
		// In Edit mode, back undoes the edits and consumes the event. Otherwise the base class
		// handles it.
		if (getMode() == PaymentMode.Edit)
		{
			cancelEdit();
			return true;
		}
		return false;
	}

	/**
	 * These base-class actions do nothing here. Paying, outbox and editing go through
	 * onOptionsItemSelected.
	 */
	@Override
	public void cancel()
	{
	}

	@Override
	public void startAddToOutbox()
	{
	}

	@Override
	public void deleteFromOutbox()
	{
	}

	@Override
	public void edit()
	{
	}

	@Override
	public boolean getInvoice()
	{
		// No invoice is attached to this payment type.
		return false;
	}

	@Override
	public void pay()
	{
	}

	/**
	 * A lookup runs only when an account is set, its creditor name is unknown, and the account
	 * differs from the last one looked up. The progress bar shows until done hides it.
	 */
	private void showCreditorHelper(String accNo, CreditorType creditorType)
	{
		if (!TextUtils.isEmpty(accNo) && TextUtils.isEmpty(paymentCard.getCreditorResource().getCreditorName()))
		{
			if (!mLastCreditorId.equals(accNo))
			{
				mLastCreditorId = accNo;
				tableRowCreditor.setVisibility(View.VISIBLE);
				creditorNameHelperProgressBar.setVisibility(View.VISIBLE);
				creditorNameHelperTextView.setVisibility(View.GONE);
				creditorNameHelperTextView.setText("");
				// Dots are stripped from the formatted account before the lookup. "1234.56.78901"
				// becomes "12345678901".
				String strippedCreditorId = AccountFormatter.getAccountText(accNo).replaceAll("\\.", "");
				AbstractResponseListener<CreditorInfo> responseListener = new AbstractResponseListener<CreditorInfo>(this)
				{

					@Override
					public void success(CreditorInfo result)
					{
						creditorNameHelperTextView.setText(result.getName());
						creditorNameHelperTextView.setVisibility(View.VISIBLE);
					}

					@Override
					public void error(NetworkError networkError, CreditorInfo result)
					{
						// On failure, the network error's message is shown in the helper line
						// instead of a name.
						creditorNameHelperTextView.setText(networkError.getMessage());
						creditorNameHelperTextView.setVisibility(View.VISIBLE);
					}

					@Override
					public void done()
					{
						creditorNameHelperProgressBar.setVisibility(View.GONE);
					}
				};
				AccountService.getCreditorName(responseListener, strippedCreditorId, null);
			}
		}
		else
		{
			// With no account, or with a known creditor name, the helper row is cleared and
			// hidden.
			creditorNameHelperTextView.setText("");
			tableRowCreditor.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps the first non-zero id. With focusId 0 and an amount error, the amount id is returned,
	 * and later calls return that same id.
	 */
	private int isFirstError(int focusId, int id)
	{
		return focusId == 0 ? id : focusId;
	}
}
