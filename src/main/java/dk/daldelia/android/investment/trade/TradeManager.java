/*
 * Holds the state of one buy or sell order form and the TradeOrder it builds as the user edits.
 * The state covers custody, security, order type, trade type, amount-or-quantity input and the
 * create-or-edit action. Constructors set the fields and then initializeTradeOrder creates a fresh
 * order seeded from them. Update methods keep the fields and the order in step. The show and can
 * queries derive what the form displays and allows from order type, input type and action, while
 * the isEmpty and isValid checks validate the order. prepareTradeOrder strips the values the
 * current input mode and order type do not use.
 */
package dk.daldelia.android.investment.trade;

import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.investment.helper.AmountHelper;
import dk.daldelia.android.investment.model.BaseAmount;
import dk.daldelia.android.investment.model.CustodyModel;
import dk.daldelia.android.investment.model.OrderAmount;
import dk.daldelia.android.investment.model.OrderType;
import dk.daldelia.android.investment.model.PriceLimit;
import dk.daldelia.android.investment.model.Quantity;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.model.SecurityExtraDetails;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.model.TradeInputType;
import dk.daldelia.android.investment.model.TradeOrder;
import dk.daldelia.android.investment.model.TradeOrderAction;
import dk.daldelia.android.investment.model.TradeType;
import dk.daldelia.android.investment.model.UnitType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Java serialization succeeds only if every non-transient field's runtime value is itself
 * serializable.
 */
class TradeManager implements Serializable {

    private CustodyModel custody;
    private TradeOrderAction tradeOrderAction;
    private TradeInputType tradeInputType;
    private SecurityExtraDetails securityExtraDetails;
    /**
     * Created anew by each constructor. Order type and custody live both here and in fields, and
     * updateOrderType and updateCustody change both copies.
     */
    private TradeOrder mTradeOrder;
    private SecurityModel security;
    private SecurityDetailsModel securityDetails;
    private TradeType tradeType;
    private OrderType orderType;

    /**
     * Fields must be assigned before initializeTradeOrder, because it copies orderType, tradeType,
     * security and custody into the new order.
     */
    private TradeManager(CustodyModel custody,
                         SecurityModel security,
                         SecurityDetailsModel securityDetails,
                         SecurityExtraDetails securityExtraDetails,
                         OrderType orderType,
                         TradeType tradeType,
                         TradeInputType tradeInputType,
                         TradeOrderAction tradeOrderAction,
                         String tradeOrderId) {
        this.custody = custody;
        this.security = security;
        this.securityDetails = securityDetails;
        this.securityExtraDetails = securityExtraDetails;

        this.orderType = orderType;
        this.tradeType = tradeType;
        this.tradeInputType = tradeInputType;
        this.tradeOrderAction = tradeOrderAction;
        initializeTradeOrder(tradeOrderId);
    }

    /**
     * Path for a new order: no id, so the order gets none.
     */
    TradeManager(CustodyModel custody,
                 SecurityModel security,
                 SecurityDetailsModel securityDetails,
                 SecurityExtraDetails securityExtraDetails,
                 OrderType orderType,
                 TradeType tradeType,
                 TradeInputType tradeInputType,
                 TradeOrderAction tradeOrderAction) {
        this(custody, security, securityDetails, securityExtraDetails, orderType, tradeType, tradeInputType, tradeOrderAction, null);
    }

    /**
     * Edit path built from an existing order. Details start null, and the input type is AMOUNT
     * when the old order has an amount, otherwise QUANTITY. Only the expiration is copied over,
     * after the fresh order exists; amounts, price and account start empty.
     */
    TradeManager(TradeOrder tradeOrder) {
        this(tradeOrder.getDeposit(),
                tradeOrder.getSecurity(),
                null,
                null,
                tradeOrder.getOrderType(),
                tradeOrder.getTradeType(),
                (tradeOrder.getOrderAmount().getAmount() != null ? TradeInputType.AMOUNT : TradeInputType.QUANTITY),
                TradeOrderAction.EDIT,
                tradeOrder.getId());
        mTradeOrder.setExpiration(tradeOrder.getExpiration());
    }

    /**
     * Checked only for types other than INSTANT and ORDER that have an expiration. It passes when
     * the chosen time is on or after local midnight today. For example, a choice of yesterday at
     * 23:00 is before midnight and fails, while today at 08:00 passes.
     */
    boolean isValidExpireDate() {
        if (!OrderType.INSTANT.equals(this.orderType) && !OrderType.ORDER.equals(this.orderType) && mTradeOrder.getExpiration() != null) {
            Date userChoice = mTradeOrder.getExpiration().getTimestamp();
            LocalDate now = LocalDate.fromDateFields(new Date());
            now.toDateTimeAtStartOfDay();

            return userChoice != null && !userChoice.before(now.toDate());
        }

        return true;
    }

    boolean isEmptyCustody() {
        return custody == null;
    }

    /**
     * Has a side effect: a missing account is filled from the deposit's yield account, so calling
     * this check can change the order.
     */
    boolean isEmptyAccount() {
        if (mTradeOrder.getAccount() == null && mTradeOrder.getDeposit() != null) {
            mTradeOrder.setAccount(mTradeOrder.getDeposit().getYieldAccount());
        }

        return mTradeOrder.getAccount() == null;
    }

    /**
     * In amount mode this is never reported empty. Otherwise it is empty when the quantity is
     * missing or its value is not greater than zero, which includes 0 and negative values.
     */
    boolean isEmptyQuantity() {
        if (isAmountInput()) {
            return false;
        }

        return mTradeOrder.getOrderAmount().getQuantity() == null || !(mTradeOrder.getOrderAmount().getQuantity().getQuantity() > 0);
    }

    /**
     * Quantity mode always passes; amount mode needs an amount object whose value is above zero.
     */
    boolean isValidAmount() {
        if (!isAmountInput()) {
            return true;
        }

        if (mTradeOrder.getOrderAmount().getAmount() != null) {
            BaseAmount baseAmount = mTradeOrder.getOrderAmount().getAmount();
            return (baseAmount != null && baseAmount.getValue() > 0);
        }

        return false;
    }

    /**
     * A blank Quantity is created so quantity getters work before input. Amount and price start
     * unset.
     */
    private void initializeTradeOrder(String tradeOrderId) {
        mTradeOrder = new TradeOrder();
        if (tradeOrderId != null) {
            mTradeOrder.setId(tradeOrderId);
        }
        OrderAmount orderAmount = new OrderAmount();
        orderAmount.setQuantity(new Quantity());
        mTradeOrder.setOrderAmount(orderAmount);
        mTradeOrder.setOrderType(orderType);
        mTradeOrder.setTradeType(tradeType);
        mTradeOrder.setSecurity(security);
        mTradeOrder.setDeposit(custody);
    }


    /**
     * Silently ignored when the type is null or canChangeOrderType is false.
     */
    void updateOrderType(final OrderType orderType) {
        if (orderType != null && canChangeOrderType()) {
            this.orderType = orderType;
            mTradeOrder.setOrderType(orderType);
        }
    }

    void updateCustody(final CustodyModel custodyModel) {
        if (custodyModel != null) {
            custody = custodyModel;
            mTradeOrder.setDeposit(custody);
        }
    }

    boolean showInstantPrice() {
        return isInstant();
    }

    /**
     * Limit orders and market orders take a limit price, and showExpireDate reuses this same rule.
     */
    boolean showLimitPrice() {
        return isLimitOrder() || isMarket();
    }

    boolean showExpireDate() {
        return showLimitPrice();
    }

    boolean showMinQuantity() {
        return isInstant();
    }

    boolean showMaxQuantity() {
        return isInstant();
    }

    boolean showAmountInput() {
        return isAmountInput();
    }

    boolean showQuantityInput() {
        return isQuantityInput();
    }

    boolean canChangeDeposit() {
        return !isClosedCustody() && !isEdit();
    }

    /**
     * Only in create mode. Custody with properties: allowed unless closed. Custody without
     * properties: false. No custody: true.
     */
    boolean canChangeAccount() {
        if (!isCreate()) {
            return false;
        }

        if (custody != null && custody.getProperties() != null) {
            return !custody.getProperties().isClosed();
        }

        return custody == null;
    }

    /**
     * && binds tighter than ||, so this is true for any create, or for an edit of a LIMITORDER or
     * ORDER.
     */
    private boolean canChangeOrderType() {
        return isCreate() || isEdit() && (isLimitOrder() || isOrder());
    }

    /**
     * tradeType must be non-null here, or equals throws; isSell inherits the same rule.
     */
    boolean isBuy() {
        return tradeType.equals(TradeType.BUY);
    }

    boolean isSell() {
        return !isBuy();
    }

    boolean isInstant() {
        return OrderType.INSTANT.equals(orderType);
    }

    boolean isMarket() {
        return OrderType.MARKET.equals(orderType);
    }

    boolean isOrder() {
        return OrderType.ORDER.equals(orderType);
    }

    boolean isLimitOrder() {
        return OrderType.LIMITORDER.equals(orderType);
    }

    boolean isCreate() {
        return TradeOrderAction.CREATE.equals(tradeOrderAction);
    }

    boolean isEdit() {
        return TradeOrderAction.EDIT.equals(tradeOrderAction);
    }

    boolean isAmountInput() {
        return TradeInputType.AMOUNT.equals(tradeInputType);
    }

    boolean isQuantityInput() {
        return !isAmountInput();
    }

    boolean showMinMaxQuantities() {
        return showMaxQuantity() || showMinQuantity();
    }

    boolean showEstimatedTotalAmount() {
        return showQuantityInput();
    }

    boolean showEstimatedQuantity() {
        return showAmountInput();
    }

    /**
     * Returns null outside edit mode. The current type comes first; ORDER appends LIMITORDER, and
     * LIMITORDER inserts ORDER at index 0, so both yield [ORDER, LIMITORDER]. Any other type
     * yields a one-element list.
     */
    List<OrderType> getOrderTypesForEdit() {
        if (!isEdit()) { //only use if we edit a trade
            return null;
        }

        List<OrderType> returnValue = new ArrayList<>();
        returnValue.add(orderType);
        if (OrderType.ORDER.equals(orderType)) {
            returnValue.add(OrderType.LIMITORDER);
        } else if (OrderType.LIMITORDER.equals(orderType)) {
            returnValue.add(0, OrderType.ORDER);
        }

        return returnValue;
    }

    /**
     * Missing extra details count as not nominal.
     */
    boolean isNominal() {
        return securityExtraDetails != null && !UnitType.UNIT.equals(securityExtraDetails.getUnitType());
    }

    /**
     * Changes only the mode; amounts already in the order stay until prepareTradeOrder clears the
     * unused one.
     */
    void updateInputType(TradeInputType inputType) {
        tradeInputType = inputType;
    }

    boolean showAvailable() {
        return isSell();
    }

    TradeOrder getTradeOrder() {
        return mTradeOrder;
    }

    boolean hasCustodyTradeOptions() {
        return custody != null && custody.getProperties() != null && custody.getProperties().getTradeOptions() != null;
    }

    /**
     * Returns a new empty list rather than null when no options exist.
     */
    List<OrderType> getCustodyTradeOptions() {
        return hasCustodyTradeOptions() ? custody.getProperties().getTradeOptions() : new ArrayList<OrderType>();
    }

    CustodyModel getCustody() {
        return custody;
    }

    OrderType getOrderType() {
        return orderType;
    }

    void updateAccount(AccountImpl account) {
        mTradeOrder.setAccount(account);
    }

    boolean isClosedCustody() {
        return custody != null && custody.getProperties() != null && custody.getProperties().isClosed();
    }

    /**
     * Only limit and market orders need a price, and it must be above zero.
     */
    boolean isValidLimitPrice() {
        if (!showLimitPrice()) {
            return true;
        }

        if (mTradeOrder.getOrderAmount().getPrice() != null) {
            BaseAmount baseAmount = mTradeOrder.getOrderAmount().getPrice();
            return (baseAmount != null && baseAmount.getValue() > 0);
        }

        return false;
    }

    /**
     * Picks the buy or sell side of the instant price by trade type; returns null when extra
     * details or the instant price is absent.
     */
    PriceLimit getPriceLimit() {
        if (securityExtraDetails == null || securityExtraDetails.getInstantPrice() == null) {
            return null;
        }

        if (isBuy()) {
            return securityExtraDetails.getInstantPrice().getBuy();
        } else {
            return securityExtraDetails.getInstantPrice().getSell();
        }
    }

    /**
     * Amount mode drops the quantity and quantity mode drops the amount. ORDER also drops the
     * price. A later updateQuantity recreates a dropped Quantity.
     */
    void prepareTradeOrder() {
        if (isAmountInput()) {
            mTradeOrder.getOrderAmount().setQuantity(null);
        } else {
            mTradeOrder.getOrderAmount().setAmount(null);
        }

        if (isOrder()) {
            mTradeOrder.getOrderAmount().setPrice(null);
        }

    }

    /**
     * The Quantity may have been nulled by prepareTradeOrder, so it is recreated before the value
     * is set.
     */
    void updateQuantity(double quantityValue) {
        if (mTradeOrder.getOrderAmount().getQuantity() == null) {
            mTradeOrder.getOrderAmount().setQuantity(new Quantity());
        }

        mTradeOrder.getOrderAmount().getQuantity().setQuantity(quantityValue);
    }

    void updateAmount(double amountValue) {
        mTradeOrder.getOrderAmount().setAmount(AmountHelper.makeBaseAmount(amountValue));
    }


    void updatePrice(double amountValue) {
        mTradeOrder.getOrderAmount().setPrice(AmountHelper.makeBaseAmount(amountValue));
    }

    void updatePrice(BaseAmount baseAmount) {
        mTradeOrder.getOrderAmount().setPrice(baseAmount);
    }

    void updateSecurityExtraDetails(final SecurityExtraDetails securityExtraDetails) {
        this.securityExtraDetails = securityExtraDetails;
    }

    /**
     * Affects instant orders only; other types keep whatever price the user entered.
     */
    void setInstantPriceOnOrder() {
        if (isInstant()) {
            PriceLimit priceLimit = getPriceLimit();

            //price limit can be null if no instant price is available
            if (priceLimit != null) {
                updatePrice(priceLimit.getValue());
            }
        }

    }

    public SecurityModel getSecurity() {
        return security;
    }

    SecurityDetailsModel getSecurityDetails() {
        return securityDetails;
    }

    /**
     * Updates only this field; the order itself holds no security details.
     */
    void setSecurityDetails(SecurityDetailsModel securityDetails) {
        this.securityDetails = securityDetails;
    }

    SecurityExtraDetails getSecurityExtraDetails() {
        return securityExtraDetails;
    }
}
