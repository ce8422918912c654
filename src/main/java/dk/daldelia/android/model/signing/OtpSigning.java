package dk.daldelia.android.model.signing;

/**
 * Signs a transaction with the user's PIN and the code sent by SMS.
 */
public class OtpSigning extends SigningBase {

    private static final long serialVersionUID = 1L;

    /**
     * Held as text, so leading zeros in the PIN or the SMS code are kept.
     */
    private String pin;
    private String sms;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getSms() {
        return sms;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }
}
