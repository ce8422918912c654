/*
 * Mutable bean for a trade order, exchanged with the REST API through Jackson. Security and
 * account serialize by their declared types. The order is located through TradeOrderKey: its id is
 * the order id, and its deposit id is read from the nested deposit object rather than stored.
 * getTradeInputType derives from the order amount whether the order was entered as an amount or as
 * a quantity, and is kept out of the JSON.
 */
package dk.daldelia.android.investment.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.model.RestApiModel;

/**
 * The representation of an order for creating a trade.
 */
public class TradeOrder implements TradeOrderKey, RestApiModel {

  private String id;
  /**
   * Static typing picks the serializer from the declared SecurityModel type, not the runtime
   * subclass, so subclass-only properties are not written.
   */
  @JsonSerialize(typing = JsonSerialize.Typing.STATIC)
  private SecurityModel security;
  private OrderAmount orderAmount;
  private Timestamp expiration;
  private TradeType tradeType;
  private CustodyModel deposit;
  /**
   * Static typing here too, so only the properties of AccountBase are written for the account.
   */
  @JsonSerialize(typing = JsonSerialize.Typing.STATIC)
  private AccountBase account;
  private OrderType orderType;

  public TradeOrder() {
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

  public CustodyModel getDeposit() {
    return deposit;
  }

  public void setDeposit(CustodyModel deposit) {
    this.deposit = deposit;
  }

  public AccountBase getAccount() {
    return account;
  }

  public void setAccount(AccountBase account) {
    this.account = account;
  }

  public OrderType getOrderType() {
    return orderType;
  }

  public void setOrderType(OrderType orderType) {
    this.orderType = orderType;
  }

  @Override
  public String getTradeOrderId() {
    return getId();
  }

  @Override
  public String getDepositId() {
    // Returns null when no deposit is set instead of failing.
    return getDeposit() == null ? null : getDeposit().getId();
  }

  @JsonIgnore
  public TradeInputType getTradeInputType() {
    // orderAmount must be set, or this throws. A missing amount or a value of zero or less gives
    // QUANTITY. An amount of 250 gives AMOUNT.
    return (orderAmount.getAmount() == null || orderAmount.getAmount().getValue() <= 0) ? TradeInputType.QUANTITY : TradeInputType.AMOUNT;
  }
}
