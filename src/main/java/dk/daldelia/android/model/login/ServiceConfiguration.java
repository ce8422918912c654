/*
 * Flag set from the REST API that tells which services are switched on, with an optional nested
 * InvestmentConfiguration for the investment area. All booleans default to false except
 * sharedAgreementAccounts, which starts true, and investment starts null. Most flags have a plain
 * getter and setter. A handful have only a getter, and isPaymentAgreement folds five of those into
 * one answer.
 */
package dk.daldelia.android.model.login;

import java.io.Serializable;

import dk.daldelia.android.model.RestApiModel;

public class ServiceConfiguration implements RestApiModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Single shared instance with every default in place, for use where no configuration exists.
	 * It is mutable, so a setter called on it changes it for every holder of the reference.
	 */
	public static final ServiceConfiguration NULL_CONFIGURATION = new ServiceConfiguration();

	private boolean spendingOverview;
	private boolean cardsOverview;
	private boolean creditCard;
	private boolean loan;
	private boolean transfer;
	private boolean giro;
	private boolean outbox;
	private boolean blockCard;
	private boolean epayment;
	private boolean snapCash;
	private boolean custody;
	/**
	 * Starts true, unlike every other flag, so a payload that omits it leaves this flag enabled.
	 */
	private boolean sharedAgreementAccounts = true;
	/**
	 * Null until set, so callers must check it before reading the nested flags.
	 */
	private InvestmentConfiguration investment;
	private boolean accounts;
	private boolean communicationRead;
	private boolean communicationWrite;
	private boolean regularTransfersShow;
	private boolean bsAgreementsShow;
	private boolean eCardAgreementsShow;
	private boolean aftaleGiroShow;
	private boolean eInvoiceAgreementShow;
	private boolean totalkredit;
	private boolean netmeeting;
	private boolean userNotificationsServicesRead;
	private boolean userNotificationsServicesWrite;

	public boolean isCardsOverview() {
		return cardsOverview;
	}

	public void setCardsOverview(boolean cardsOverview) {
		this.cardsOverview = cardsOverview;
	}

	public boolean isGiro() {
		return giro;
	}

	public boolean isBlockCard() {
		return blockCard;
	}

	public void setBlockCard(boolean blockCard) {
		this.blockCard = blockCard;
	}

	public InvestmentConfiguration getInvestment() {
		return investment;
	}

	public void setInvestment(InvestmentConfiguration investment) {
		this.investment = investment;
	}

	public boolean isLoan() {
		return loan;
	}

	public void setLoan(boolean loan) {
		this.loan = loan;
	}

	public boolean isTransfer() {
		return transfer;
	}

	public void setTransfer(boolean transfer) {
		this.transfer = transfer;
	}

	/**
	 * Reads the same giro field as isGiro, so both always return the same value, and setGiro
	 * changes both.
	 */
	public boolean isPaymentCard() {
		return giro;
	}

	public void setGiro(boolean giro) {
		this.giro = giro;
	}

	public boolean isOutbox() {
		return outbox;
	}

	public void setOutbox(boolean outbox) {
		this.outbox = outbox;
	}

	public boolean isEpayment() {
		return epayment;
	}

	public void setEpayment(boolean epayment) {
		this.epayment = epayment;
	}

	public boolean isCreditCard() {
		return creditCard;
	}

	public void setCreditCard(boolean creditCard) {
		this.creditCard = creditCard;
	}

	public boolean isCustody() {
		return custody;
	}

	public void setCustody(boolean custody) {
		this.custody = custody;
	}
	
	public boolean isAccounts() {
		return accounts;
	}

	public void setAccounts(boolean accounts) {
		this.accounts = accounts;

	}

	public boolean isSharedAgreementAccounts() {
		return sharedAgreementAccounts;
	}

	public void setSharedAgreementAccounts(boolean sharedAgreementAccounts) {
		this.sharedAgreementAccounts = sharedAgreementAccounts;
	}

	public boolean isSpendingOverview() {
		return spendingOverview;
	}

	public void setSpendingOverview(boolean spendingOverview) {
		this.spendingOverview = spendingOverview;
	}

	public boolean isCommunicationRead() {
		return communicationRead;
	}

	public void setCommunicationRead(boolean communicationRead) {
		this.communicationRead = communicationRead;
	}
	
	public boolean isCommunicationWrite() {
		return communicationWrite;
	}

	public void setCommunicationWrite(boolean communicationWrite) {
		this.communicationWrite = communicationWrite;
	}

	/**
	 * This getter and the following ones for bsAgreementsShow, eCardAgreementsShow,
	 * aftaleGiroShow, eInvoiceAgreementShow and snapCash have no matching setter. No shown code
	 * writes these fields after construction.
	 */
	public boolean isRegularTransfersShow() {
		return regularTransfersShow;
	}

	public boolean isBsAgreementsShow() {
		return bsAgreementsShow;
	}

	public boolean iseCardAgreementsShow() {
		return eCardAgreementsShow;
	}

	public boolean isAftaleGiroShow() {
		return aftaleGiroShow;
	}

	public boolean iseInvoiceAgreementShow() {
		return eInvoiceAgreementShow;
	}

	public boolean isSnapCash() {
        return snapCash;
    }

	public boolean isNetmeeting() {
		return netmeeting;
	}

	public void setNetmeeting(boolean netmeeting) {
		this.netmeeting = netmeeting;
	}

	public boolean isTotalkredit() {
		return totalkredit;
	}

	public void setTotalkredit(boolean totalkredit) {
		this.totalkredit = totalkredit;
	}

	public boolean isUserNotificationsServicesRead() {
		return userNotificationsServicesRead;
	}

	public void setUserNotificationsServicesRead(
			boolean userNotificationsServicesRead) {
		this.userNotificationsServicesRead = userNotificationsServicesRead;
	}

	public boolean isUserNotificationsServicesWrite() {
		return userNotificationsServicesWrite;
	}

	public void setUserNotificationsServicesWrite(
			boolean userNotificationsServicesWrite) {
		this.userNotificationsServicesWrite = userNotificationsServicesWrite;
	}

	/**
	 * True as soon as any one of the five agreement flags is true; for example, only
	 * aftaleGiroShow set gives true. It is false only when all five are false, and evaluation
	 * stops at the first getter that returns true.
	 */
	public boolean isPaymentAgreement() {
		return isRegularTransfersShow()
				|| isBsAgreementsShow()
				|| iseCardAgreementsShow()
				|| isAftaleGiroShow()
				|| iseInvoiceAgreementShow();
	}

	/**
	 * Nested flag group for investment features, all false by default. It implements Serializable
	 * directly, since it is not a RestApiModel, so it can be serialized along with the outer
	 * model.
	 */
	public static class InvestmentConfiguration implements Serializable {
		private boolean realtime;
		private boolean security;
		private boolean deposit;
		private boolean trade;
		private boolean orderBook;

		public boolean isRealtime() {
			return realtime;
		}

		public void setRealtime(boolean realtime) {
			this.realtime = realtime;
		}

		public boolean isSecurity() {
			return security;
		}

		public void setSecurity(boolean security) {
			this.security = security;
		}

		public boolean isDeposit() {
			return deposit;
		}

		public void setDeposit(boolean deposit) {
			this.deposit = deposit;
		}

		public boolean isTrade() {
			return trade;
		}

		public void setTrade(boolean trade) {
			this.trade = trade;
		}

		public boolean isOrderBook() {
			return orderBook;
		}

		public void setOrderBook(boolean orderBook) {
			this.orderBook = orderBook;
		}

	}
}
