/*
 * Wraps a RestApiException for trade calls, giving the generic base the TradeExceptionType enum
 * class and UNKNOWN as its default value.
 */
package dk.daldelia.android.investment.trade;

import dk.daldelia.android.integration.AbstractRestApiExceptionWrapper;
import dk.daldelia.android.integration.RestApiException;

public class TradeApiExceptionWrapper extends AbstractRestApiExceptionWrapper<TradeApiExceptionWrapper.TradeExceptionType> {
    public TradeApiExceptionWrapper(final RestApiException restApiException) {
        super(restApiException);
    }

    @Override
    protected TradeExceptionType getDefault() {
        return TradeExceptionType.UNKNOWN;
    }

    @Override
    protected Class<TradeExceptionType> getRestApiExceptionClass() {
        return TradeExceptionType.class;
    }

    public enum TradeExceptionType {
        PRICE_CHANGED,
        UNKNOWN
    }
}
