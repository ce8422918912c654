package dk.daldelia.android;

/**
 * Keys of the values kept on the session handler for the life of a session.
 */
public enum SessionKey {
    /**
     * Each constant names one session value; it is read back with the key it was stored under.
     */
    AGREEMENTS,
    PREFERRED_AGREEMENT,
    AGREEMENT_CONFIGURATION,
    OPERATIONAL_STATUS_WIDGET_CONFIGURATION,
    BANK_DAY_RESPONSE,
    CURRENT_TRANSACTION_LIST,
    CURRENT_USERNAME
}
