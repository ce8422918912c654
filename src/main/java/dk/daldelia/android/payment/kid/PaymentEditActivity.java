/*
 * Runs a paged wizard that edits one payment, held in `paymentCard`, one field per page. Each
 * pager position is a `Page` ordinal, and its fragment is built from the payment's current values.
 * Fragment callbacks write edits back into the payment and usually advance the pager. The current
 * page lives as an extra on the activity's own intent, so `onCreate` and page changes read and
 * write it there. Back, done and receipt selection all put the payment, short creditor name and
 * debtor message into a `RESULT_OK` result. KID and receiver message exclude each other: a
 * non-empty value disables the other field, and a KID skips the receiver message page.
 */
package dk.daldelia.android.payment.kid;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.payment.PaymentReceiptFragment;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.AbstractAmountFragment;
import dk.daldelia.android.sharedpayment.AbstractDateFragment;
import dk.daldelia.android.sharedpayment.AmountFragment;
import dk.daldelia.android.sharedpayment.DateFragment;
import dk.daldelia.android.sharedpayment.MessageFragment;
import dk.daldelia.android.sharedpayment.PaymentReceiverAccountFragment;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.util.MobilbankPageFragmentStatePagerAdapter;
import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.OnNavigationListener;

import java.util.Date;

import org.joda.time.LocalDate;

public class PaymentEditActivity extends AbstractTaskActivity implements WizardAccountFragment.OnAccountSelectedListener, EditDoneInterface, AbstractAmountFragment.OnAmountChangedListener, AbstractDateFragment.OnDateChangedListener,
		AbstractTextFragment.Callback, PaymentReceiptFragment.Callback, PaymentReceiverAccountFragment.Callback, PaymentKidFragment.Callback, OnNavigationListener {

	/**
	 * Each constant's ordinal is its pager position, so declaration order is the wizard order and
	 * `getCount` is the number of constants; reordering these moves pages and changes which page
	 * is last.
	 */
	public enum Page {
		SENDER_ACCOUNT(R.string.payment_senderAccount_title),
		AMOUNT(R.string.payment_amount_label),
		TRANSFER_DATE(R.string.payment_date_label),
		SENDER_MESSAGE(R.string.payment_senderMessage_placeholder),
		RECEIVER_ACCOUNT(R.string.payment_receiver_title),
		KID(R.string.payment_kid_title),
		RECEIVER_MESSAGE(R.string.payment_receiverMessage_placeholder),
		RECEIPT(R.string.payment_receipt_title);

		/**
		 * String resource shown as the action bar subtitle whenever this page becomes current.
		 */
		private int titleId;

		Page(int titleId) {
			this.titleId = titleId;
		}

		int getTitleId() {
			return titleId;
		}
	}

	/**
	 * Every extra key is prefixed with the class name so it cannot collide with other extras on
	 * the same intent or bundle.
	 */
	private static final String DATA_PAYMENT_CARD = PaymentEditActivity.class.getName() + "DATA_PAYMENT_CARD";

	public static final String DATA_CREDITOR_NAME_SHORT = PaymentEditActivity.class.getName() + "DATA_CREDITOR_NAME_SHORT";

	public static final String DATA_DEBTOR_MESSAGE = PaymentEditActivity.class.getName() + "DATA_DEBTOR_MESSAGE";

	private String creditorNameShort;
	private String debtorMessage;

	private static final String DATA_PAGE = PaymentEditActivity.class.getName() + "DATA_PAGE";
	private Payment<PaymentResourceCreditorPaymentCard> paymentCard;

	private AbstractPaymentAdapter adapter;
	private static final String DATA_SEARCH_MENU_VISIBLE = PaymentEditActivity.class.getName() + "DATA_SEARCH_MENU_VISIBLE";
	private SearchView searchView;
	private MenuItem searchViewMenuItem;
	private boolean searchItemMenuVisibility = false;
	private SearchView.OnQueryTextListener onQueryTextListener;

	/**
	 * The page is read back in `onCreate` to choose the initial subtitle and pager position, so
	 * callers need to pass a non-null page. A null payment is allowed and replaced by a new
	 * payment object.
	 */
	public static Intent getLauncherIntent(Context context, Payment<PaymentResourceCreditorPaymentCard> paymentCard, Page page) {
		Intent intent = new Intent(context, PaymentEditActivity.class);
		intent.putExtra(DATA_PAYMENT_CARD, paymentCard);
		intent.putExtra(DATA_PAGE, page);
		return intent;
	}

	@Override
	protected int getTitleId() {
		return R.string.payment_title;
	}

	/**
	 * Lets other classes read the edited payment from the result intent that `saveResult` builds,
	 * using the same private key.
	 */
	static Payment<PaymentResourceCreditorPaymentCard> parsePayment(Intent intent) {
		return (Payment<PaymentResourceCreditorPaymentCard>) intent.getSerializableExtra(DATA_PAYMENT_CARD);
	}

	@Override
	protected PagerType getPagerType() {
		return PagerType.LineIndicator;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setSubtitle(R.string.payment_senderAccount_title);

		// The payment is taken from the launch intent; when none was passed, editing starts from a
		// fresh payment object.
		paymentCard = (Payment<PaymentResourceCreditorPaymentCard>) getIntent().getSerializableExtra(DATA_PAYMENT_CARD);

		if (paymentCard == null) {
			paymentCard = OutboxDetailsPaymentCard.createNewPaymentObject();
		}

		// The `adapter` field is set here, before any fragment callback below can dereference it.
		getViewPager().setAdapter(adapter = new CreatePayAdapter());
		getLinePageIndicator().setViewPager(getViewPager());
		getLinePageIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Falls back to the stored page when the adapter has not registered a fragment for
			// this position. The chosen page is written into the activity's intent, which Android
			// keeps across recreation, so `getCurrentPage` then returns it.
			public void onPageSelected(int position) {
				Page page;
				if (adapter.getPage(position) != null) {
					page = adapter.getPage(position);
				} else {
					page = getCurrentPage();
				}
				getIntent().putExtra(DATA_PAGE, page);
				getSupportActionBar().setSubtitle(page.getTitleId());

			}

			public void onPageScrollStateChanged(int state) {

			}
		});

		// These three values are only restored from saved state; on a first launch the search item
		// stays hidden and both strings stay null.
		if (savedInstanceState != null) {
			searchItemMenuVisibility = savedInstanceState.getBoolean(DATA_SEARCH_MENU_VISIBLE);
			creditorNameShort = savedInstanceState.getString(DATA_CREDITOR_NAME_SHORT);
			debtorMessage = savedInstanceState.getString(DATA_DEBTOR_MESSAGE);
		}
		// Replaces the provisional subtitle set earlier with the title of the page from the
		// intent.
		getSupportActionBar().setSubtitle(getCurrentPage().getTitleId());
		getViewPager().setCurrentItem(getCurrentPage().ordinal());
	}

	/**
	 * A query listener may have been registered before the menu existed; the remembered one is
	 * attached here, and the item gets the restored visibility.
	 */
	@Override public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.payment_creditor_menu, menu);
		final SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		searchViewMenuItem = menu.findItem(R.id.search);
		searchView = (SearchView) searchViewMenuItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		if (onQueryTextListener != null) {
			searchView.setOnQueryTextListener(onQueryTextListener);
		}
		adjustSearchMenuItem(searchItemMenuVisibility);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Empty strings are not stored, so after recreation they come back as null rather than empty.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (searchViewMenuItem != null) {
			outState.putBoolean(DATA_SEARCH_MENU_VISIBLE, searchViewMenuItem.isVisible());
		}
		if (!TextUtils.isEmpty(creditorNameShort)) {
			outState.putString(DATA_CREDITOR_NAME_SHORT, creditorNameShort);
		}
		if (!TextUtils.isEmpty(debtorMessage)) {
			outState.putString(DATA_DEBTOR_MESSAGE, debtorMessage);
		}
	}

	/**
	 * Saving first makes leaving with back return the edited payment exactly like finishing the
	 * wizard.
	 */
	public void onBackPressed() {
		saveResult();
		super.onBackPressed();
	}

	private Page getCurrentPage() {
		return (Page) getIntent().getSerializableExtra(DATA_PAGE);
	}

	@Override protected boolean isServiceAvailable(ServiceConfiguration configuration) {
		return configuration.isPaymentCard();
	}

	public boolean isLastPage(Fragment fragment) {
		return adapter.isLastPage(fragment);
	}

	/**
	 * A page counts as first only if it is the fragment the adapter registered at position 0.
	 */
	public boolean isFirstPage(Fragment fragment) {
		return adapter.getRegisteredFragment(0) == fragment;
	}

	/**
	 * Relies on `onCreateOptionsMenu` having already set `searchView`.
	 */
	@Override public void clearSearchBar() {
		searchView.clearFocus();
	}

	private void adjustSearchMenuItem(boolean showSearchMenuItem) {
		if (searchViewMenuItem != null) {
			searchViewMenuItem.setVisible(showSearchMenuItem);
		}
	}

	/**
	 * The listener is kept even without a search view, so `onCreateOptionsMenu` can attach it
	 * later.
	 */
	@Override public void setOnQueryTextListener(final SearchView.OnQueryTextListener listener) {
		if (searchView != null) {
			searchView.setOnQueryTextListener(listener);
		}
		this.onQueryTextListener = listener;
	}

	/**
	 * When disabling, focus is cleared and the expanded action view collapsed before the item is
	 * hidden.
	 */
	@Override public void enableSearchBar(boolean enable) {
		if (!enable) {
			searchView.clearFocus();
			searchViewMenuItem.collapseActionView();
		}
		adjustSearchMenuItem(enable);
	}

	/**
	 * Stores the account id, or null for no account, as the debtor. The account is also forwarded
	 * to the amount page if its fragment already exists.
	 */
	@Override public void onInitialized(AccountImpl account) {
		paymentCard.getDebtorResource().setId(account != null ? account.getId() : null);
		if (adapter.getAmountFragment() != null) {
			adapter.getAmountFragment().setAccount(account);
		}
	}

	/**
	 * An explicit account choice, unlike initialization, also advances to the next page.
	 */
	public void onChanged(AccountImpl account) {
		onInitialized(account);
		nextPage();
	}

	public void onEditDoneOrNext() {
		saveResult();
		finish();
	}

	public void onEditNext() {
		nextPage();
	}

	/**
	 * The validity flag is ignored; every reported amount is written into the payment.
	 */
	public void onAmountChanged(long amount, boolean valid) {
		paymentCard.setAmount(new Amount(amount));
	}

	private void nextPage() {
		getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1);
	}

	/**
	 * A date equal to today is stored as null, and `getItem` maps null back to `new Date()`. So
	 * null means "pay today", and any other day is kept as a `LocalDate`.
	 */
	@Override public void onChanged(LocalDate date, boolean valid) {
		paymentCard.setPaymentDate(DateUtils.isToday(date.toDate().getTime()) ? null : date);
	}

	private void saveResult() {
		Intent intent = new Intent();
		intent.putExtra(DATA_PAYMENT_CARD, paymentCard);
		intent.putExtra(DATA_CREDITOR_NAME_SHORT, creditorNameShort);
		intent.putExtra(DATA_DEBTOR_MESSAGE, debtorMessage);
		setResult(RESULT_OK, intent);
	}

	/**
	 * Sender and receiver message fragments are told apart by identity. A non-empty receiver
	 * message disables the KID input, and an empty one re-enables it.
	 */
	public void onTextChanged(AbstractTextFragment textFragment, String text, boolean validState) {
		if (textFragment == adapter.getSenderMessageFragment()) {
			paymentCard.getDebtorResource().setMessage(text);
		}
		if (textFragment == adapter.getReceiverMessageFragment()) {
			if (adapter.getKidFragment() != null) {
				adapter.getKidFragment().setEditTextEnabled(TextUtils.isEmpty(text));
			}
			paymentCard.getCreditorResource().setMessage(text);
		}
	}

	/**
	 * Applies the text as if valid. A primary selection moves on; otherwise the wizard ends with
	 * the result saved.
	 */
	public void onTextSelected(AbstractTextFragment textFragment, String text, boolean primary) {
		onTextChanged(textFragment, text, true);
		if (primary) {
			nextPage();
		} else {
			onEditDoneOrNext();
		}
	}

	/**
	 * `onToAccountChanged` runs first because it clears the creditor name, which is then set from
	 * the selection. KID and creditor message go into the payment and into their page fragments
	 * when those exist.
	 */
	@Override public void onToAccountSelected(String toAccount, String creditorName, String creditorNameShort, String kid, String creditorMessage,
			String debtorMessage) {
		onToAccountChanged(toAccount);
		paymentCard.getCreditorResource().setCreditorName(creditorName);
		this.creditorNameShort = creditorNameShort;
		this.debtorMessage = debtorMessage;
		paymentCard.getCreditorResource().setDebtorIdentifier(kid);

		PaymentKidFragment kidFragment = adapter.getKidFragment();
		if (kidFragment != null) {
			kidFragment.setKid(kid);
		}
		paymentCard.getCreditorResource().setMessage(creditorMessage);

		PaymentReceiverMessageFragment receiverMessageFragment = adapter.getReceiverMessageFragment();
		if (receiverMessageFragment != null) {
			receiverMessageFragment.setMessage(creditorMessage);
		}
		nextPage();
	}

	/**
	 * Any change of receiver account drops the previous creditor name and stores the account id in
	 * the formatter's API form.
	 */
	public void onToAccountChanged(String toAccount) {
		paymentCard.getCreditorResource().setCreditorName(null);
		paymentCard.getCreditorResource().setId(MobilebankConfiguration.getInstance().getAccountIdFormatter().formatAccountIdForApi(toAccount));
	}

	@Override public void onReceiptSelected(Receipt receipt) {
		paymentCard.getCreditorResource().setReceiptChoice(receipt);
		onEditDoneOrNext();
	}

	/**
	 * `kid` must be non-null because its length is read. An empty KID re-enables the receiver
	 * message input.
	 */
	public void onKidChanged(String kid, boolean validState) {
		paymentCard.getCreditorResource().setDebtorIdentifier(kid);
		if (adapter.getReceiverMessageFragment() != null) {
			adapter.getReceiverMessageFragment().setEditTextEnabled(kid.length() == 0);
		}
	}

	/**
	 * With a non-empty KID a primary selection moves two pages: from `KID` (ordinal 5) past
	 * `RECEIVER_MESSAGE` (6) to `RECEIPT` (7).
	 */
	public void onKidSelected(String kid, boolean primary) {
		onKidChanged(kid, true);
		if (primary) {
			nextPage();
			if (kid.length() != 0) {
				// a KID replaces the receiver message, so skip that page
				nextPage();
			}
		} else {
			onEditDoneOrNext();
		}
	}

	/**
	 * Each getter returns the fragment currently registered for its page, or null if the pager has
	 * not created it; callers check for null.
	 */
	private abstract class AbstractPaymentAdapter extends MobilbankPageFragmentStatePagerAdapter<Page, Fragment> {

		public AbstractPaymentAdapter() {
			super(getSupportFragmentManager());
		}

		AmountFragment getAmountFragment() {
			return (AmountFragment) getRegisteredPage(Page.AMOUNT);
		}

		MessageFragment getSenderMessageFragment() {
			return (MessageFragment) getRegisteredPage(Page.SENDER_MESSAGE);
		}

		PaymentKidFragment getKidFragment() {
			return (PaymentKidFragment) getRegisteredPage(Page.KID);
		}

		PaymentReceiverMessageFragment getReceiverMessageFragment() {
			return (PaymentReceiverMessageFragment) getRegisteredPage(Page.RECEIVER_MESSAGE);
		}

		abstract boolean isLastPage(Fragment fragment);

	}

	private class CreatePayAdapter extends AbstractPaymentAdapter {

		private CreatePayAdapter() {
			super();
		}

		/**
		 * Fragments are seeded from the payment: a missing amount becomes 0 and a missing date
		 * becomes today. The KID page is editable only while the receiver message is empty, and
		 * the receiver message page only while the KID is empty.
		 */
		public Fragment getItem(int position) {
			if (position == Page.SENDER_ACCOUNT.ordinal()) {
				return addPage(WizardAccountFragment.newInstance(paymentCard.getDebtorResource().getId()), Page.SENDER_ACCOUNT);
			} else if (position == Page.AMOUNT.ordinal()) {
				return addPage(PaymentAmountFragment
						.newInstance(paymentCard.getAmount() == null ? 0 : paymentCard.getAmount().getValue(), paymentCard.getDebtorResource().getId()),
						Page.AMOUNT);
			} else if (position == Page.TRANSFER_DATE.ordinal()) {
				return addPage(DateFragment.newInstance(paymentCard.getPaymentDate() == null ? new Date() : paymentCard.getPaymentDate().toDate()),
						Page.TRANSFER_DATE);
			} else if (position == Page.SENDER_MESSAGE.ordinal()) {
				return addPage(MessageFragment
						.newInstance(paymentCard.getDebtorResource().getMessage(), getString(R.string.payment_senderMessage_placeholder),
								getResources().getInteger(R.integer.payment_message_max), true), Page.SENDER_MESSAGE);
			} else if (position == Page.RECEIVER_ACCOUNT.ordinal()) {
				return addPage(PaymentReceiverAccountFragment
						.newInstance(paymentCard.getCreditorResource().getId(), paymentCard.getCreditorResource().getCreditorName()), Page.RECEIVER_ACCOUNT);
			} else if (position == Page.KID.ordinal()) {
				return addPage(PaymentKidFragment.newInstance(TextUtils.isEmpty(paymentCard.getCreditorResource().getMessage()), paymentCard.getCreditorResource().getDebtorIdentifier()), Page.KID);
			} else if (position == Page.RECEIVER_MESSAGE.ordinal()) {
				return addPage(PaymentReceiverMessageFragment
						.newInstance(TextUtils.isEmpty(paymentCard.getCreditorResource().getDebtorIdentifier()), paymentCard.getCreditorResource().getMessage()), Page.RECEIVER_MESSAGE);
			} else if (position == Page.RECEIPT.ordinal()) {
				return addPage(
						PaymentReceiptFragment.newInstance(paymentCard.getCreditorResource().getReceiptChoice()), Page.RECEIPT);
			}
			// Reached only for positions outside 0 to 7, which `getCount` keeps the pager from
			// asking for.
			throw new IllegalStateException(String.format("Position %d is not supported", position));
		}

		public int getCount() {
			return Page.values().length;
		}

		/**
		 * Only `RECEIPT` qualifies: its ordinal 7 plus 1 equals the count of 8. An unregistered
		 * fragment yields a null page and false.
		 */
		boolean isLastPage(Fragment fragment) {
			Page page = getPage(fragment);
			return page != null && page.ordinal() + 1 == getCount();
		}
	}

	@Override protected boolean isSecure() {
		return true;
	}

	@Override protected boolean showActionbarUp() {
		return true;
	}
}
