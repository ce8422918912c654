/*
 * Compact form of a trade order for lists. It stores the deposit only as an id string rather than
 * a CustodyModel, and adds a completed flag. It implements TradeOrderKey, so code typed on that
 * interface reads the order id and deposit id from a list item and a TradeOrder in the same way.
 */
package dk.daldelia.android.investment.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dk.daldelia.android.model.RestApiModel;

/**
 * Representation of a trade order list item.
 */
public class TradeOrderListItem implements TradeOrderKey, RestApiModel {

  private String id;
  /**
   * Serialized by the declared SecurityModel type, so subclass-only properties are not written.
   */
  @JsonSerialize(typing = JsonSerialize.Typing.STATIC)
  private SecurityModel security;
  private OrderAmount orderAmount;
  private Timestamp expiration;
  private TradeType tradeType;
  @JsonProperty
  private String depositId;
  private OrderType orderType;

  /**
   * Primitive, so it is false unless set.
   */
  private boolean completed;

  public TradeOrderListItem() {
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public SecurityModel getSecurity() {
    return security;
  }

  public void setSecurity(SecurityModel security) {
    this.security = security;
  }

  public OrderAmount getOrderAmount() {
    return orderAmount;
  }

  public void setOrderAmount(OrderAmount orderAmount) {
    this.orderAmount = orderAmount;
  }

  public Timestamp getExpiration() {
    return expiration;
  }

  public void setExpiration(Timestamp expiration) {
    this.expiration = expiration;
  }

  public TradeType getTradeType() {
    return tradeType;
  }

  public void setTradeType(TradeType tradeType) {
    this.tradeType = tradeType;
  }

  public String getDepositId() {
    return depositId;
  }

  public void setDepositId(String depositId) {
    this.depositId = depositId;
  }

  @Override
  public String getTradeOrderId() {
    return getId();
  }

  public OrderType getOrderType() {
    return orderType;
  }

  public void setOrderType(OrderType orderType) {
    this.orderType = orderType;
  }

  public boolean isCompleted() {
    return completed;
  }

  public void setCompleted(boolean completed) {
    this.completed = completed;
  }
}
