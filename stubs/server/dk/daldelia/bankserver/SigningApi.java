// The bank server replacement for tests and the start: transaction signing. A handler that needs
// a signature answers 207 SIGNING_NEEDED (needed(...)); signing/sendotp sends an SMS code and
// signing/signotp checks PIN and code, then carries out the waiting transaction.
package dk.daldelia.bankserver;

import java.util.UUID;

public final class SigningApi {

    /** The transaction to carry out once signed; returns what the original call would (a StatusMessage). */
    public interface Signed {
        Object run() throws Exception;
    }

    static final class Pending {
        final Signed action;
        String smsCode;

        Pending(Signed action) {
            this.action = action;
        }
    }

    private SigningApi() {
    }

    /** Keeps the transaction waiting and returns the 207 SIGNING_NEEDED answer to throw. */
    public static ApiError needed(Call call, String text, Signed action) {
        String transId = UUID.randomUUID().toString();
        call.session.pending.put(transId, new Pending(action));
        return ApiError.action("SIGNING_NEEDED", text, Call.obj("signingType", "PIN_OTP", "defaultSigningText", text))
                .header("X-SDC-TRANS-ID", transId);
    }

    static void register(Router r) {
        r.secured("POST", "signing/sendotp", 1, call -> {
            Pending pending = pending(call);
            pending.smsCode = call.bank.sendSms(call.customer().phone);
            return Call.statusMessage("A code has been sent by SMS to your phone");
        });
        r.secured("POST", "signing/signotp", 1, call -> {
            Pending pending = pending(call);
            Bank.Customer customer = call.customer();
            try {
                customer.checkPin(call.field("pin"));
            } catch (ApiError e) {
                // The app reads 403 as a wrong PIN or code to try again, and 401 as the lock-out.
                if (customer.isLocked()) {
                    call.session.logout();
                    throw ApiError.unauthorized(e.getMessage());
                }
                throw ApiError.forbidden(e.getMessage());
            }
            String sms = call.field("sms");
            if (pending.smsCode == null || !pending.smsCode.equals(sms)) {
                throw ApiError.forbidden("The SMS code is wrong");
            }
            call.session.pending.remove(call.field("transId"));
            return pending.action.run();
        });
    }

    private static Pending pending(Call call) throws ApiError {
        Pending pending = call.session.pending.get(call.field("transId"));
        if (pending == null) {
            throw ApiError.badRequest("transId", "There is no transaction waiting to be signed");
        }
        return pending;
    }
}
