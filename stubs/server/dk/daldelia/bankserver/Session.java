// The bank server replacement for tests and the start: one app session, kept under the session
// cookie the server sets (the app's SessionHandler stores and resends cookies).
package dk.daldelia.bankserver;

import java.util.HashMap;
import java.util.Map;

public final class Session {

    final String id;
    long lastUsed = System.currentTimeMillis();
    /** Value of the last logon/challenge; device and biometric tokens must carry it. */
    public String challenge;
    /** Logged in with PIN or biometric. */
    public Bank.Customer customer;
    /** Chosen with logon/selectagreement. */
    public Bank.Agreement agreement;
    /** PIN checked, but the customer must choose a new one (miscellaneous/changepincode) first. */
    public Bank.Customer mustChangePin;
    /** The last SMS code sent for enabling the app (devices/phone) and the phone it went to. */
    String deviceSmsCode;
    String devicePhone;
    int deviceSmsFailures;
    /** Given to the bank's web pages (customcontent/sharedsession) to join this session. */
    String sharedSessionKey;
    /** Transactions waiting for signing/signotp, by transaction id. */
    final Map<String, SigningApi.Pending> pending = new HashMap<>();

    Session(String id) {
        this.id = id;
    }

    /** Ends the log-in; the session itself (and its cookie) stays usable for a new one. */
    public void logout() {
        customer = null;
        agreement = null;
        mustChangePin = null;
        pending.clear();
    }
}
