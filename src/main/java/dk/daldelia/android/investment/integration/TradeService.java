/*
 * Sends the investment trade requests: open orders for a deposit, all orders, order details, and
 * placing, deleting, editing and preparing an order. Each public method builds an AbstractAsync
 * whose background step calls a private blocking method. That method makes one AbstractService
 * request and passes the result or failure to the IResponseListener. The three read methods return
 * nothing, while the write and prepare methods return the executed task wrapper. Reads send a
 * clearcache form parameter under API version 1; place, edit and delete use version 2, and prepare
 * uses version 1.
 */
package dk.daldelia.android.investment.integration;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.PreOrderDetails;
import dk.daldelia.android.investment.model.TradeOrder;
import dk.daldelia.android.investment.model.TradeOrderDetails;
import dk.daldelia.android.investment.model.TradeOrderKey;
import dk.daldelia.android.investment.model.TradeOrderListItem;
import dk.daldelia.android.investment.model.TradeOrders;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class TradeService {
	/**
	 * The version constants are passed as the second argument of every AbstractService call here.
	 */
	public static final int REST_API_VERSION_1 = 1;
	public static final int REST_API_VERSION_2 = 2;
	/**
	 * The base path that the deposit id is appended to, followed by an orders suffix.
	 */
	public static final String PATH_INVESTMENT_DEPOSITS_SLASH = "investment/deposits/";

	/**
	 * Returns nothing, so the caller cannot cancel or track this task; it runs through the default
	 * execute() without an explicit executor.
	 */
	public static void getOpenOrders(IResponseListener<TradeOrderListItem[]> responseListener, final CustodyDetailsModel custody, final boolean clearCache) {
		AbstractAsync<Void,TradeOrderListItem[]> abstractAsyncTask = new AbstractAsync<Void,TradeOrderListItem[]>(responseListener) {
			@Override
			protected TradeOrderListItem[] doInBackgroundImp(Void... params) throws Exception {
				return getOpenOrders(custody, clearCache);
			}
		};
		abstractAsyncTask.execute();
	}

	private static TradeOrderListItem[] getOpenOrders(CustodyDetailsModel custody, final boolean clearCache) throws Exception {
		MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
		// The flag is sent as the text "true" or "false".
		map.add("clearcache", String.valueOf(clearCache));
		return AbstractService.restApiGet(PATH_INVESTMENT_DEPOSITS_SLASH + custody.getId() + "/orders", REST_API_VERSION_1, map, TradeOrderListItem[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	public static void getOrders(IResponseListener<TradeOrders> responseListener, final boolean clearCache) {
		AbstractAsync<Void,TradeOrders> abstractAsyncTask = new AbstractAsync<Void,TradeOrders>(responseListener) {
			@Override
			protected TradeOrders doInBackgroundImp(Void... params) throws Exception {
				return getOrders(clearCache);
			}
		};
		abstractAsyncTask.execute();
	}

	private static TradeOrders getOrders(boolean clearCache) throws Exception {
		MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
		map.add("clearcache", String.valueOf(clearCache));
		// There is no deposit id in this path, unlike getOpenOrders and getOrderDetails.
		return AbstractService.restApiGet("investment/deposits/orders", REST_API_VERSION_1, map, TradeOrders.class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	public static void getOrderDetails(IResponseListener<TradeOrderDetails> responseListener, final TradeOrderKey tradeOrderKey, final boolean clearCache) {
		AbstractAsync<Void,TradeOrderDetails> abstractAsyncTask = new AbstractAsync<Void,TradeOrderDetails>(responseListener) {
			@Override
			protected TradeOrderDetails doInBackgroundImp(Void... params) throws Exception {
				return getOrderDetails(tradeOrderKey, clearCache);
			}
		};
		abstractAsyncTask.execute();
	}

	private static TradeOrderDetails getOrderDetails(TradeOrderKey tradeOrderKey, final boolean clearCache) throws Exception {
		MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
		map.add("clearcache", String.valueOf(clearCache));
		// Deposit 12 and order 34 give "investment/deposits/12/orders/34".
		return AbstractService.restApiGet(PATH_INVESTMENT_DEPOSITS_SLASH + tradeOrderKey.getDepositId() + "/orders/" + tradeOrderKey.getTradeOrderId(), REST_API_VERSION_1, map, TradeOrderDetails.class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void,StatusMessage> placeOrder(IResponseListener<StatusMessage> responseListener, final TradeOrder order) {
		AbstractAsync<Void,StatusMessage> abstractAsyncTask = new AbstractAsync<Void,StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return placeOrder(order);
			}
		};
		return abstractAsyncTask.execute();
	}

	private static StatusMessage placeOrder(final TradeOrder order) throws Exception {
		// The order is sent as the JSON body, and its deposit id forms the path, so
		// order.getDeposit() must be non-null.
		return AbstractService.restApiPostJson(PATH_INVESTMENT_DEPOSITS_SLASH + order.getDeposit().getId() + "/orders", REST_API_VERSION_2, order, StatusMessage.class, true);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void,StatusMessage> deleteOrder(IResponseListener<StatusMessage> responseListener, final TradeOrderKey tradeOrderKey) {
		AbstractAsync<Void,StatusMessage> abstractAsyncTask = new AbstractAsync<Void,StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return deleteOrder(tradeOrderKey);
			}
		};
		return abstractAsyncTask.execute();
	}

	private static StatusMessage deleteOrder(final TradeOrderKey tradeOrderKey) throws Exception {
		// Uses the same path as getOrderDetails, but under version 2 and with no parameters.
		return AbstractService.restApiDelete(PATH_INVESTMENT_DEPOSITS_SLASH + tradeOrderKey.getDepositId() + "/orders/" + tradeOrderKey.getTradeOrderId(), REST_API_VERSION_2, null, StatusMessage.class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void,StatusMessage> editOrder(IResponseListener<StatusMessage> responseListener, final TradeOrder order) {
		AbstractAsync<Void,StatusMessage> abstractAsyncTask = new AbstractAsync<Void,StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return editOrder(order);
			}
		};
		return abstractAsyncTask.execute();
	}

	private static StatusMessage editOrder(final TradeOrder order) throws Exception {
		// Targets the same collection path as placeOrder; only the HTTP method differs, so the
		// body alone identifies the order being changed.
		return AbstractService.restApiPutJson(PATH_INVESTMENT_DEPOSITS_SLASH + order.getDeposit().getId() + "/orders", REST_API_VERSION_2, order, StatusMessage.class, true);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void,PreOrderDetails> prepareOrder(IResponseListener<PreOrderDetails> responseListener, final TradeOrder order) {
		AbstractAsync<Void,PreOrderDetails> abstractAsyncTask = new AbstractAsync<Void,PreOrderDetails>(responseListener) {
			@Override
			protected PreOrderDetails doInBackgroundImp(Void... params) throws Exception {
				return prepareOrder(order);
			}
		};
		return abstractAsyncTask.execute();
	}

	private static PreOrderDetails prepareOrder(final TradeOrder order) throws Exception {
		// Posts to the prepare sub-path under version 1 and returns PreOrderDetails instead of a
		// StatusMessage.
		return AbstractService.restApiPostJson(PATH_INVESTMENT_DEPOSITS_SLASH + order.getDeposit().getId() + "/orders/prepare", REST_API_VERSION_1, order, PreOrderDetails.class, true);
	}
}
