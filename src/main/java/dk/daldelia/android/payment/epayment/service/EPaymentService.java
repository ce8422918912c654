/*
 * Runs the e-payment and e-invoice REST calls on background tasks and keeps a process-wide cache
 * of the e-payment list, along with the card number of the last fetched details. Each public
 * method wraps a package-private synchronous twin in an AbstractAsync whose result goes to the
 * given listener. Most calls that change data clear the cache through reset(), and each of them
 * notifies the OnEPaymentChanged listeners. The cache is also cleared on an agreement change and
 * on logout. Before an e-payment is deleted or paid, its details are fetched first unless they
 * were the most recent ones fetched.
 */
package dk.daldelia.android.payment.epayment.service;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnEPaymentChanged;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.epayment.model.EFakturaUrl;
import dk.daldelia.android.payment.epayment.model.EPayment;
import dk.daldelia.android.responses.EPaymentInvoiceLinkResponse;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public final class EPaymentService
{
	/**
	 * Version numbers passed with each REST path; the e-payment pay call and the e-invoice list
	 * use version 2, and the other calls use version 1.
	 */
	public static final int VERSION_1 = 1;
	public static final int VERSION_2 = 2;

	/**
	 * Cached result of getEPayments; null means the next request fetches it again.
	 */
	private static EPayment[] epaymentResponse;
	/**
	 * Read as a cache by getEFakturaList and cleared by reset.
	 */
	private static EFakturaModel[] efakturaResponse;
	/**
	 * Card number from the last details response, used to skip a repeat details call before a
	 * delete or a pay.
	 */
	private static String lastestEcardNumber;
	
	/**
	 * Runs once when the class loads, so from then on the cached state is cleared whenever the
	 * agreement changes or the user logs out.
	 */
	static
	{
		GenericListener.registerListener(new OnAgreementChangedListener()
		{
			@Override
			public void agreementChanged()
			{
				reset();
			}
		}, OnAgreementChangedListener.class);
		
		GenericListener.registerListener(new OnLogoutListener()
		{	
			@Override
			public void loggedOut(SessionHandler originalSession)
			{
				reset();
			}
		}, OnLogoutListener.class);
	}
	
	public static void registerOnEPaymentChanged(OnEPaymentChanged epaymentChangedListener)
	{
		GenericListener.registerListener(epaymentChangedListener, OnEPaymentChanged.class);
	}
	
	public static void unregisterOnEPaymentChanged(OnEPaymentChanged epaymentChangedListener)
	{
		GenericListener.unregisterListener(epaymentChangedListener, OnEPaymentChanged.class);
	}
	
	static void reset()
	{
		efakturaResponse = null;
		epaymentResponse = null;
		lastestEcardNumber = null;
	}
	
	static EPayment[] getEPayments() throws Exception
	{
		return AbstractService.restApiGet("ecard/unpaid/list", VERSION_1, null, EPayment[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}
	
	static EPayment getEPaymentDetails(Object entityKey) throws Exception
	{
		// Posts the key as JSON; a null response leaves the stored card number unchanged.
		final EPayment ePayment = AbstractService.restApiPostJson("ecard/unpaid/details", VERSION_1, entityKey, EPayment.class, false);
		
		if (ePayment != null)
		{
			lastestEcardNumber = ePayment.geteCardNumber();
		}
		
		return ePayment;
	}
	
	public static void getEPayments(IResponseListener<EPayment[]> responseListener, boolean usePrimaryThreadPool)
	{
		AbstractAsync<Void, EPayment[]> task = new AbstractAsync<Void, EPayment[]>(responseListener)
		{

			@Override
			protected EPayment[] doInBackgroundImp(Void... args) throws Exception 
			{
				// Returns the cached list when present; otherwise it fetches the list and stores
				// it in the same expression.
				return epaymentResponse != null ? epaymentResponse : (epaymentResponse = getEPayments());
			}
		};
		// The primary pool uses AbstractAsync's default execute; otherwise the task goes to the
		// shared SerialExecutor instance.
		if (usePrimaryThreadPool)
		{
			task.execute();
		}
		else 
		{
			task.execute(SerialExecutor.getInstance());
		}
		
	}
	
	public static AbstractAsync.AsyncTaskWrapper<Void, EPaymentViewModel> getEPaymentDetails(final String entityKey, IResponseListener<EPaymentViewModel> responseListener)
	{
		AbstractAsync<Void, EPaymentViewModel> task = new AbstractAsync<Void, EPaymentViewModel>(responseListener)
		{

			// The override returns EPayment, which is narrower than the task's EPaymentViewModel
			// result type, as Java allows.
			@Override
			protected EPayment doInBackgroundImp(Void... args) throws Exception 
			{
				return getEPaymentDetails(entityKey);
			}
		};

		return task.execute();
	}
	
	public static void deleteEPayment(final String entityKey, IResponseListener<StatusMessage> responseListener)
	{
		AbstractAsync<Void, StatusMessage> task = new AbstractAsync<Void, StatusMessage>(responseListener)
		{

			@Override
			protected StatusMessage doInBackgroundImp(Void... args) throws Exception 
			{
				return deleteEPayment(entityKey);
			}
		};
		task.execute();
	}
	
	static StatusMessage deleteEPayment(String entityKey) throws Exception
	{
		// The entity key is compared with the last card number, and the details are fetched first
		// when they differ, which also updates that number. entityKey must not be null here.
		if (!entityKey.equals(lastestEcardNumber))
		{
			getEPaymentDetails(entityKey);
		}
		
		StatusMessage message = AbstractService.restApiPostJson("ecard/unpaid/delete", VERSION_1, entityKey, StatusMessage.class, false);
		
		// Reset and the notification run only after the delete call returns; if it throws, neither
		// happens.
		reset();
		GenericListener.notify(new GenericListener.Visitor<OnEPaymentChanged>() 
		{
			@Override
			public void visit(OnEPaymentChanged listener)
			{
				listener.onEPaymentDeleted();
			}
		}, OnEPaymentChanged.class);
		
		return message;
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> payEPayment(final EPayment details, IResponseListener<StatusMessage> responseListener)
	{
		AbstractAsync<Void, StatusMessage> task = new AbstractAsync<Void, StatusMessage>(responseListener)
		{
			@Override
			protected StatusMessage doInBackgroundImp(Void... args) throws Exception 
			{
				// Refreshes the details for this card unless they were the last ones fetched;
				// getEcardNumber must not return null.
				if (!details.getEcardNumber().equals(lastestEcardNumber))
				{
					getEPaymentDetails(details.getEcardNumber());
				}
				return payEPayment(details);
			}
		};
		return task.execute();
	}
	
	static StatusMessage payEPayment(EPayment details) throws Exception
	{
		// Reset runs before the pay call, so the cache is cleared even if the call throws, while
		// listeners are notified only after it returns.
		reset();
		
		StatusMessage message = AbstractService.restApiPostJson("ecard/unpaid/pay", VERSION_2, details, StatusMessage.class, false);
		GenericListener.notify(new GenericListener.Visitor<OnEPaymentChanged>() 
		{
			@Override
			public void visit(OnEPaymentChanged listener)
			{
				listener.onEPaymentPayed();
			}
		}, OnEPaymentChanged.class);
		
		return message;
	}
	
	public static void outboxEPayment(final EPayment details, IResponseListener<Void> responseListener)
	{
		AbstractAsync<Void, Void> task = new AbstractAsync<Void, Void>(responseListener)
		{
			@Override
			protected Void doInBackgroundImp(Void... args) throws Exception 
			{
				return outboxEPayment(details);
			}
		};
		task.execute();
	}
	
	static Void outboxEPayment(EPayment details) throws Exception
	{
		reset();
		// The response is bound to Void and discarded, and the method returns null to the
		// listener.
		AbstractService.restApiPostJson("outbox/createecardpayment", VERSION_1, details, Void.class, false);
		GenericListener.notify(new GenericListener.Visitor<OnEPaymentChanged>() 
		{
			@Override
			public void visit(OnEPaymentChanged listener)
			{
				listener.onEPaymentOutboxed();
			}
		}, OnEPaymentChanged.class);
		return null;
	}
	
	public static AbstractAsync.AsyncTaskWrapper<Void, EFakturaModel[]> getEFakturaList(IResponseListener<EFakturaModel[]> responseListener)
	{
		AbstractAsync<Void, EFakturaModel[]> task = new AbstractAsync<Void, EFakturaModel[]>(responseListener)
		{
			
			@Override
			protected EFakturaModel[] doInBackgroundImp(Void... args) throws Exception 
			{
				return getEFakturaList();
			}
		};
		return task.execute();
	}
	
	static EFakturaModel[] getEFakturaList() throws Exception
	{
		// Read into a local once, so the null check and the return see the same reference even if
		// reset runs on another thread.
		final EFakturaModel[] list = EPaymentService.efakturaResponse;
		if (list != null)  
		{
			return list;
		}
		return AbstractService.restApiGet("efaktura/list", VERSION_2, null, EFakturaModel[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}
	
	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> deleteEFaktura(IResponseListener<StatusMessage> responseListener, final EFakturaModel eFakturaModel)
	{
		AbstractAsync<Void, StatusMessage> task = new AbstractAsync<Void, StatusMessage>(responseListener)
		{
			@Override
			protected StatusMessage doInBackgroundImp(Void... args) throws Exception 
			{
				return deleteEFaktura(eFakturaModel);
			}
		};
		return task.execute();
	}
	
	static StatusMessage deleteEFaktura(EFakturaModel eFakturaModel) throws Exception
	{
		// The last argument is true for the e-invoice calls and false for the e-payment ones.
		final StatusMessage message = AbstractService.restApiPostJson("efaktura/delete", VERSION_1, eFakturaModel, StatusMessage.class, true);
		reset();
		GenericListener.notify(new GenericListener.Visitor<OnEPaymentChanged>() 
		{
			@Override
			public void visit(OnEPaymentChanged listener)
			{
				listener.onEPaymentDeleted();
			}
		}, OnEPaymentChanged.class);
		
		return message;
	}
	
	public static AbstractAsync.AsyncTaskWrapper<Void, EFakturaUrl> getEFakturaUrl(IResponseListener<EFakturaUrl> responseListener, final EFakturaModel eFakturaModel)
	{
		return new AbstractAsync<Void, EFakturaUrl>(responseListener)
		{

			@Override
			protected EFakturaUrl doInBackgroundImp(Void... args) throws Exception 
			{
				return getEFakturaUrl(eFakturaModel);
			}}.execute();
	}
	
	static EFakturaUrl getEFakturaUrl(EFakturaModel eFakturaModel) throws Exception
	{
		return AbstractService.restApiPostJson("efaktura/details", VERSION_1, eFakturaModel, EFakturaUrl.class, true);
	}
	
	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> payEFaktura(IResponseListener<StatusMessage> responseListener, final EFakturaModel eFakturaModel)
	{
		return new AbstractAsync<Void, StatusMessage>(responseListener)
		{
			@Override
			protected StatusMessage doInBackgroundImp(Void... args) throws Exception 
			{
				return payEFaktura(eFakturaModel);
			}
		}.execute();
	}
	
	static StatusMessage payEFaktura(EFakturaModel eFakturaModel) throws Exception
	{
		// Unlike payEPayment, no reset happens here, but listeners are still told of a payment.
		final StatusMessage message = AbstractService.restApiPostJson("efaktura/pay", VERSION_1, eFakturaModel, StatusMessage.class, true);
		GenericListener.notify(new GenericListener.Visitor<OnEPaymentChanged>() 
		{
			@Override
			public void visit(OnEPaymentChanged listener)
			{
				listener.onEPaymentPayed();
			}
		}, OnEPaymentChanged.class);
		
		return message;
	}
	
	public static AbstractAsync.AsyncTaskWrapper<Void, EPaymentInvoiceLinkResponse> getInvoiceDetails(final String entityKey, AbstractResponseListener<EPaymentInvoiceLinkResponse> responseListener)
	{
		return new AbstractAsync<Void, EPaymentInvoiceLinkResponse>(responseListener)
		{
			@Override
			protected EPaymentInvoiceLinkResponse doInBackgroundImp(Void... args) throws Exception
			{
				// Sends the key as the invoice_id form value through AbstractService.get rather
				// than through the versioned REST helpers.
				MultiValueMap<String, String> entries = new LinkedMultiValueMap<String, String>();
				entries.add("invoice_id", entityKey);
				return AbstractService.get("epaymentlink.json", entries, EPaymentInvoiceLinkResponse.class, MediaType.APPLICATION_FORM_URLENCODED);
			}
		}.execute();
	}
}
