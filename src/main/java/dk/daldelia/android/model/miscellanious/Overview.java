/*
 * Counters from the REST API for messages, outbox items, eCards, meetings, investment orders,
 * enrollable accounts and snapCash, each a plain int defaulting to 0, plus a derived total.
 */
package dk.daldelia.android.model.miscellanious;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.model.RestApiModel;

public class Overview implements RestApiModel {

	/**
	 * Value -1 for a count that does not apply. No shown code assigns it, so it only appears when
	 * passed through a setter or the payload.
	 */
	public static final int COUNT_NOT_APPLICABLE = -1;
	
	private static final long serialVersionUID = 1L;

	private int unreadMessageCount;
	private int outBoxCount;
	private int eCardCount;
	private int newMessagesCount;
	private int activeMeetingCount;
	private int investmentActiveOrderCount;
	private int enrollableAccountsCount;
	private int snapcashCount;

	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}

	public void setUnreadMessageCount(int unreadMessageCount) {
		this.unreadMessageCount = unreadMessageCount;
	}

	public int geteCardCount() {
		return eCardCount;
	}
	
	public int getSnapcashCount() {
		return snapcashCount;
	}

	public void setSnapcashCount(int snapcashCount) {
		this.snapcashCount = snapcashCount;
	}

	public void seteCardCount(int eCardCount) {
		this.eCardCount = eCardCount;
	}

	public int getOutBoxCount() {
		return outBoxCount;
	}

	public void setOutBoxCount(int outBoxCount) {
		this.outBoxCount = outBoxCount;
	}

	public int getNewMessagesCount() {
		return newMessagesCount;
	}

	public void setNewMessagesCount(int newMessagesCount) {
		this.newMessagesCount = newMessagesCount;
	}

	public int getActiveMeetingCount() {
		return activeMeetingCount;
	}

	public void setActiveMeetingCount(int activeMeetingCount) {
		this.activeMeetingCount = activeMeetingCount;
	}

	public void setInvestmentActiveOrderCount(int investmentActiveOrderCount) {
		this.investmentActiveOrderCount = investmentActiveOrderCount;
	}

	public int getInvestmentActiveOrderCount() {
		return investmentActiveOrderCount;

	}

	public int getEnrollableAccountsCount() {
		return enrollableAccountsCount;
	}

	public void setEnrollableAccountsCount(int enrollableAccountsCount) {
		this.enrollableAccountsCount = enrollableAccountsCount;
	}

	/**
	 * Sum of eCardCount and outBoxCount only, so 2 and 3 give 5 and the other counters do not
	 * contribute. JsonIgnore keeps this derived value out of JSON mapping. A COUNT_NOT_APPLICABLE
	 * in either field enters the sum as -1.
	 */
	@JsonIgnore
	public int getTotalCount() {
		return eCardCount + outBoxCount;
	}
}
