/*
 * Holds one on/off flag per widget feature, and every flag starts as true, so a new instance, or
 * one whose flags are never set, enables every feature. Each flag has a plain getter and setter.
 * The setters do no checks and no flag depends on another. The shared NULL_CONFIGURATION constant
 * gives callers an all-true instance when no configuration is at hand.
 */
package dk.daldelia.android.model.miscellanious;

import dk.daldelia.android.model.RestApiModel;

public class WidgetServiceConfigurationModel implements RestApiModel {
	
	/**
	 * Fixed version id for Java serialization. Keep it unchanged while earlier serialized
	 * instances must still read back, and change it only when those old forms should be rejected.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Built with the no-argument constructor, so all flags are true. It is one mutable object
	 * shared by every user, and a setter called on it changes what all of them see.
	 */
	public static final WidgetServiceConfigurationModel NULL_CONFIGURATION = new WidgetServiceConfigurationModel();
	
	/**
	 * Properties that have default values.
	 */
	private boolean deposit=true;
	private boolean ePayments=true;
	private boolean snapCash=true;
	private boolean blockCard=true;

	/**
	 * These initializers run on every construction, so a feature stays enabled unless a setter
	 * later clears its flag.
	 */
	private boolean paymentAgreement=true;
	private boolean communication=true;
	private boolean spendingOverview=true;
	private boolean advisor=true;
	private boolean currency=true;
	private boolean accountTransactionList=true;
	private boolean createTransactionList = true;

	private boolean	findUs=true;

	private boolean outbox=true;

	private boolean favorites=true;

	private boolean custody=true;
	private boolean markeds=true;
	private boolean orders=true;
	private boolean netmeeting=true;

	/**
	 * Like the flags above, these stay true until set to false, and nothing resets them to the
	 * default.
	 */
	private boolean totalkreditLoans=true;
	private boolean userNotifications=true;

	public boolean isDeposit() {
		return deposit;
	}

	public void setDeposit(boolean deposit) {
		this.deposit = deposit;
	}

	/**
	 * Should widget for ePayments be displayed
	 *
	 * @return show ePayments widget flag
	 */
	public boolean isEPayments() {
		return ePayments;
	}

	/**
	 * The accessor pair uses the EPayments spelling, so standard JavaBeans naming gives the bean
	 * property the name EPayments, not ePayments.
	 */
	public void setEPayments(boolean ePayments) {
		this.ePayments = ePayments;
	}

	/**
	 * Should snapCash be displayed on widget.
	 *
	 * @return show snapCash widget flag
	 */
	public boolean isSnapCash() {
		return snapCash;
	}

	public void setSnapCash(boolean snapCash) {
		this.snapCash = snapCash;
	}

	public boolean isBlockCard() {
		return blockCard;
	}

	public void setBlockCard(boolean blockCard) {
		this.blockCard = blockCard;
	}

	public boolean isPaymentAgreement() {
		return paymentAgreement;
	}

	public void setPaymentAgreement(boolean paymentAgreement) {
		this.paymentAgreement = paymentAgreement;
	}

	public boolean isCommunication() {
		return communication;
	}

	public void setCommunication(boolean communication) {
		this.communication = communication;
	}

	public boolean isSpendingOverview() {
		return spendingOverview;
	}

	public void setSpendingOverview(boolean spendingOverview) {
		this.spendingOverview = spendingOverview;
	}

	public boolean isAdvisor() {
		return advisor;
	}

	public void setAdvisor(boolean advisor) {
		this.advisor = advisor;
	}

	public boolean isCurrency() {
		return currency;
	}

	public void setCurrency(boolean currency) {
		this.currency = currency;
	}

	public boolean isAccountTransactionList() {
		return accountTransactionList;
	}

	public void setAccountTransactionList(boolean accountTransactionList) {
		this.accountTransactionList = accountTransactionList;
	}

	public boolean isCreateTransactionList() {
		return createTransactionList;
	}

	public void setCreateTransactionList(boolean createTransactionList) {
		this.createTransactionList = createTransactionList;
	}

	public boolean isFindUs() {
		return findUs;
	}

	public void setFindUs(boolean findUs) {
		this.findUs = findUs;
	}

	public boolean isOutbox() {
		return outbox;
	}

	public void setOutbox(boolean outbox) {
		this.outbox = outbox;
	}

	public boolean isFavorites() {
		return favorites;
	}

	public void setFavorites(boolean favorites) {
		this.favorites = favorites;
	}

	public boolean isCustody() {
		return custody;
	}

	public void setCustody(boolean custody) {
		this.custody = custody;
	}

	public boolean isMarkeds() {
		return markeds;
	}

	public void setMarkeds(boolean markeds) {
		this.markeds = markeds;
	}

	public boolean isOrders() {
		return orders;
	}

	public void setOrders(boolean orders) {
		this.orders = orders;
	}

	public boolean isNetmeeting() {
		return netmeeting;
	}

	public void setNetmeeting(boolean netmeeting) {
		this.netmeeting = netmeeting;
	}

	public boolean isTotalkreditLoans() {
		return totalkreditLoans;
	}

	public void setTotalkreditLoans(boolean totalkreditLoans) {
		this.totalkreditLoans = totalkreditLoans;
	}

	public boolean isUserNotifications() {
		return userNotifications;
	}

	public void setUserNotifications(boolean userNotifications) {
		this.userNotifications = userNotifications;
	}
}
