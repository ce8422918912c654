/*
 * Describes one executed transaction in a deposit: the order number, the security and its country,
 * the date, the price per unit, the quantity, the total price and the kind of trade. It also keeps
 * a server-supplied text describing the transaction type.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

public class CustodyTransaction implements RestApiModel {

	private String orderNumber;
	private String securityName;
	private String countryCode;
	private Timestamp transactionDate;
	private Amount stockPrice;
	private Quantity stockAmount;
	private Amount transactionPrice;
	private TransactionType transactionType;
	private String transactionTypeText;

	/**
	 * Coarse kind of trade. Any transaction that is neither a sale nor a purchase falls under
	 * OTHER.
	 */
	public static enum TransactionType {
		SELL, BUY, OTHER
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getSecurityName() {
		return securityName;
	}

	public void setSecurityName(String securityName) {
		this.securityName = securityName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public Timestamp getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Timestamp transactionDate) {
		this.transactionDate = transactionDate;
	}

	public Amount getStockPrice() {
		return stockPrice;
	}

	public void setStockPrice(Amount stockPrice) {
		this.stockPrice = stockPrice;
	}

	public Quantity getStockAmount() {
		return stockAmount;
	}

	public void setStockAmount(Quantity stockAmount) {
		this.stockAmount = stockAmount;
	}

	public Amount getTransactionPrice() {
		return transactionPrice;
	}

	public void setTransactionPrice(Amount transactionPrice) {
		this.transactionPrice = transactionPrice;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public String getTransactionTypeText() {
		// Never returns null: a missing text becomes an empty string, so the result can be shown
		// or compared directly.
		return transactionTypeText == null ? "" : transactionTypeText;
	}

	public void setTransactionTypeText(String transactionTypeText) {
		this.transactionTypeText = transactionTypeText;
	}
}
