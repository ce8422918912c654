/*
 * Extends the basic security model with the last trade and update timestamps, the order book depth
 * levels and feature flags from SecurityProperties.
 */
package dk.daldelia.android.investment.model;

import java.util.List;

public class SecurityDetailsModel extends SecurityModel {

	private Timestamp lastTraded;
	private Timestamp lastUpdated;
	private List<OrderDepth> orderDepth;
	private SecurityProperties properties;

	public Timestamp getLastTraded() {
		return lastTraded;
	}

	public void setLastTraded(Timestamp lastTraded) {
		this.lastTraded = lastTraded;
	}

	public Timestamp getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Timestamp lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public List<OrderDepth> getOrderDepth() {
		return orderDepth;
	}

	/**
	 * The setter name is setOrderDepths, while the getter is getOrderDepth. Both read and write
	 * the same field.
	 */
	public void setOrderDepths(List<OrderDepth> orderDepth) {
		this.orderDepth = orderDepth;
	}

	public SecurityProperties getProperties() {
		return properties;
	}

	public void setProperties(SecurityProperties properties) {
		this.properties = properties;
	}
}
