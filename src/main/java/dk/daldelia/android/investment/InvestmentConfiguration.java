package dk.daldelia.android.investment;

/**
 * Supplies per-session values the investment module needs from the host app.
 */
public interface InvestmentConfiguration {

    /**
     * Retrieves the combined user and agreement identifier.
     * @return user and agreement identifier
     */
    String getUserAndAgreementIdentifier();
}
