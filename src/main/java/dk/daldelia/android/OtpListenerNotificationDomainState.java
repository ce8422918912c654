package dk.daldelia.android;

/**
 * Tags the domain an OTP session works for, so OTP listeners can tell which data a signing has
 * changed.
 */
public enum OtpListenerNotificationDomainState {
    ALL,
    PAYMENT_AGREEMENT,
    WALLET,
    NOTIFICATION,
    EINVOICE,
    PSD2
}
