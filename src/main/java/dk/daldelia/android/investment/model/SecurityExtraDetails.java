/*
 * Gathers secondary information about a security: its risk, detail rows, dividends, links, instant
 * buy and sell limits, free text and allowed order types. It also describes the unit type and
 * size, the fund type name, and whether the security can be traded.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.RestApiModel;

import java.util.List;

public class SecurityExtraDetails implements RestApiModel {

	private Risk risk;
	private List<LabelValuePair> details;
	private List<Dividend> dividends;
	private List<Link> links;
	private InstantPrice instantPrice;
	private String information;
	private List<OrderType> tradeOptions;
	private UnitType unitType;
	/**
	 * Defaults to 0.0 when never set, so callers dividing by it must handle zero.
	 */
	private double unitSize;
	private String fundTypeName;
	/**
	 * Starts as true, so an instance built without an explicit value counts as tradable. Only
	 * setTradable(false) marks it otherwise.
	 */
	private boolean tradable = true;

	public Risk getRisk() {
		return risk;
	}

	public void setRisk(Risk risk) {
		this.risk = risk;
	}

	public List<LabelValuePair> getDetails() {
		return details;
	}

	public void setDetails(List<LabelValuePair> details) {
		this.details = details;
	}

	public List<Dividend> getDividends() {
		return dividends;
	}

	public void setDividends(List<Dividend> dividends) {
		this.dividends = dividends;
	}

	public List<Link> getLinks() {
		return links;
	}

	public void setLinks(List<Link> links) {
		this.links = links;
	}

	public InstantPrice getInstantPrice() {
		return instantPrice;
	}

	public void setInstantPrice(InstantPrice instantPrice) {
		this.instantPrice = instantPrice;
	}

	public String getInformation() {
		return information;
	}

	public void setInformation(String information) {
		this.information = information;
	}

	public List<OrderType> getTradeOptions() {
		return tradeOptions;
	}

	public void setTradeOptions(List<OrderType> tradeOptions) {
		this.tradeOptions = tradeOptions;
	}

	public UnitType getUnitType() {
		return unitType;
	}

	public void setUnitType(UnitType unitType) {
		this.unitType = unitType;
	}

	public double getUnitSize() {
		return unitSize;
	}

	public void setUnitSize(double unitSize) {
		this.unitSize = unitSize;
	}

	public String getFundTypeName() {
		return fundTypeName;
	}

	public void setFundTypeName(String fundTypeName) {
		this.fundTypeName = fundTypeName;
	}

	public boolean isTradable() {
		return tradable;
	}

	public void setTradable(boolean tradable) {
		this.tradable = tradable;
	}
}
