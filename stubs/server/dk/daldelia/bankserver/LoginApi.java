// The bank server replacement for tests and the start: log-in paths (challenge, PIN and biometric
// logon, agreements, log-out, PIN change, web sign-up) and device paths (enable app, biometric key, attestation).
package dk.daldelia.bankserver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class LoginApi {

    private static final ObjectMapper JSON = new ObjectMapper();

    private LoginApi() {
    }

    static void register(Router r) {
        r.open("GET", "logon/challenge", 1, call -> {
            call.session.challenge = UUID.randomUUID().toString();
            return Call.obj("value", call.session.challenge);
        });
        r.open("POST", "logon/logonpin", 3, call -> {
            Bank.Customer customer = call.bank.customers.get(call.field("username"));
            if (customer == null) {
                throw ApiError.unauthorized("Wrong user id or PIN.");
            }
            customer.checkPin(call.field("pincode"));
            if (customer.mustChangePin) {
                call.session.logout();
                call.session.mustChangePin = customer;
                throw ApiError.action("CHANGE_PIN", "Please choose a new PIN", null);
            }
            return logIn(call.session, customer);
        });
        r.open("POST", "logon/biometric", 1, LoginApi::biometricLogon);
        r.secured("POST", "logon/fetchAgreements", 1, call -> agreements(call.customer(), null));
        r.secured("POST", "logon/selectagreement", 3, LoginApi::selectAgreement);
        r.open("GET", "logon/logout", 1, call -> {
            call.session.logout();
            return null;
        });
        r.open("POST", "miscellaneous/changepincode", 1, call -> {
            Bank.Customer customer = call.session.customer != null ? call.session.customer : call.session.mustChangePin;
            if (customer == null) {
                throw ApiError.unauthorized("You are not logged in");
            }
            String oldPin = call.field("oldPinCode");
            customer.checkPin(oldPin);
            customer.pin = newPin(call.field("newPinCode"), oldPin);
            customer.mustChangePin = false;
            return logIn(call.session, customer);
        });
        r.open("POST", "miscellaneous/setpincode", 2, call -> {
            Bank.Customer customer = call.session.customer != null ? call.session.customer : call.session.mustChangePin;
            if (customer == null) {
                throw ApiError.unauthorized("You are not logged in");
            }
            customer.pin = newPin(call.field("newPinCode"), customer.pin);
            customer.mustChangePin = false;
            if (call.session.customer == null) {
                logIn(call.session, customer);
            }
            return Call.statusMessage("Your PIN has been changed");
        });

        // The bank's web sign-up (signUpUrl of miscellaneous/siteInformation): a form, then the new customer with one
        // agreement, handed to the app by the sdc://signup/ok link its web view catches.
        r.open("GET", "signup", 0, call -> html("<form action=\"signup/customer\"><input name=\"name\">"
                + "<input name=\"phone\"><input name=\"pin\"><button>OK</button></form>"));
        r.open("GET", "signup/customer", 0, call -> {
            String name = call.query("name");
            String phone = call.query("phone");
            if (name == null || name.trim().isEmpty() || phone == null || lastDigits(phone).length() < 8) {
                throw ApiError.badRequest("name", "Give your name and phone number");
            }
            String pin = newPin(call.query("pin"), null);
            int n = 10000001 + call.bank.customers.size();
            Bank.Customer customer = new Bank.Customer(String.valueOf(n), name.trim(), pin, phone);
            Bank.Agreement agreement = new Bank.Agreement("A" + n, String.valueOf(n), customer.name, true, "6" + n);
            customer.agreements.add(agreement);
            call.bank.customers.put(customer.userId, customer);
            String ok = "sdc://signup/ok?userId=" + customer.userId + "&password=" + pin + "&agreementId=" + agreement.number;
            return html("<a href=\"" + ok + "\">Log in</a><script>location.href='" + ok + "'</script>");
        });

        // Enabling the app on a device (asked for by DEVICE_TOKEN_NEEDED at agreement selection).
        r.open("POST", "devices/attestation", 1, call -> Call.obj("nonce",
                Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8))));
        r.secured("POST", "devices/phone", 1, call -> {
            Bank.Customer customer = call.customer();
            String phone = call.field("phoneNumber");
            if (phone == null || lastDigits(phone).length() < 8 || !digits(customer.phone).endsWith(lastDigits(phone))) {
                throw ApiError.badRequest("phoneNumber", "The phone number is not the one the bank has for you");
            }
            call.session.devicePhone = phone;
            call.session.deviceSmsCode = call.bank.sendSms(customer.phone, 4); // the app's code field takes 4 digits
            call.session.deviceSmsFailures = 0;
            return null;
        });
        r.secured("POST", "devices/pin", 4, call -> {
            Bank.Customer customer = call.customer();
            if (call.session.deviceSmsCode == null || !call.session.deviceSmsCode.equals(call.field("otp"))) {
                if (++call.session.deviceSmsFailures >= Bank.MAX_PIN_TRIES) {
                    call.session.logout();
                    throw ApiError.unauthorized("Too many wrong codes");
                }
                throw ApiError.forbidden("The SMS code is wrong");
            }
            String deviceId = call.field("deviceId");
            customer.devices.put(deviceId, new Bank.DeviceKey(deviceId, call.field("publicKey"), call.field("pkcAlgorithm")));
            call.session.deviceSmsCode = null;
            return null;
        });
        r.secured("POST", "devices/biometric", 1, call -> {
            Bank.Customer customer = call.customer();
            String shaToken = UUID.randomUUID().toString().replace("-", "");
            String deviceId = call.field("deviceId");
            customer.biometricKeys.put(shaToken, new Bank.DeviceKey(deviceId, call.field("publicKey"), call.field("pkcAlgorithm")));
            return Call.obj("ldbId", "4711", "userId", customer.userId, "shaToken", shaToken);
        });
    }

    /** Logs the customer in on this session and answers the customer's agreements (UserAndAgreement[]). */
    static List<Map<String, Object>> logIn(Session session, Bank.Customer customer) {
        session.logout();
        session.customer = customer;
        OffsetDateTime previous = customer.lastLogon;
        customer.lastLogon = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        return agreements(customer, previous);
    }

    static List<Map<String, Object>> agreements(Bank.Customer customer, OffsetDateTime lastLogon) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Bank.Agreement agreement : customer.agreements) {
            list.add(Call.obj("userName", customer.name, "agreementName", agreement.name,
                    "entityKey", Call.obj("key", agreement.key, "userNumber", customer.userId, "agreementNumber", agreement.number),
                    "primaryLabel", agreement.name, "secondaryLabel", "Aftale " + agreement.number,
                    "lastLogon", Bank.dateTime(lastLogon)));
        }
        return list;
    }

    private static Object selectAgreement(Call call) throws Exception {
        Bank.Customer customer = call.customer();
        Bank.Agreement agreement = Bank.agreementOf(customer, call.field("key"));
        if (agreement == null) {
            throw ApiError.badRequest("key", "You have no such agreement");
        }
        if (customer.deviceRequired) {
            Bank.DeviceKey device = customer.devices.get(call.header("X-SDC-DEVICE-ID"));
            if (device == null) {
                throw ApiError.action("DEVICE_TOKEN_NEEDED", "Enable the app on this device", null);
            }
            Map<String, Object> claims = verify(call.header("X-SDC-DEVICE-TOKEN"), device);
            if (claims == null || !device.deviceId.equals(claims.get("device_id"))
                    || call.session.challenge == null || !call.session.challenge.equals(claims.get("challenge"))) {
                throw ApiError.action("DEVICE_TOKEN_RENEWAL_NEEDED", "Enable the app on this device again", null);
            }
        }
        call.session.agreement = agreement;
        Bank.Account first = agreement.accounts.isEmpty() ? null : agreement.accounts.get(0);
        return Call.obj(
                "serviceConfiguration", Call.obj("spendingOverview", true, "cardsOverview", true, "creditCard", true,
                        "loan", true, "transfer", true, "giro", true, "outbox", true, "blockCard", true, "epayment", true,
                        "snapCash", false, "custody", true, "sharedAgreementAccounts", true,
                        "investment", Call.obj("realtime", true, "security", true, "deposit", true, "trade", true, "orderBook", true),
                        "accounts", true, "communicationRead", true, "communicationWrite", true,
                        "regularTransfersShow", true, "bsAgreementsShow", true, "eCardAgreementsShow", true,
                        "aftaleGiroShow", false, "eInvoiceAgreementShow", false, "totalkredit", true, "netmeeting", true,
                        "userNotificationsServicesRead", true, "userNotificationsServicesWrite", true),
                "ownAgreement", agreement.own,
                "phoneNumber", customer.phone,
                "paymentProfile", Call.obj("maxPaymentAmount", Bank.amount(50_000_000, "DKK"),
                        "defaultPaymentAccount", first == null ? null : first.id, "paymentConfirmation", null,
                        "paymentShowSortOrder", false, "paymentShowRegistration", false, "paymentDueDateDefault", false),
                "customerNumber", agreement.customerNumber);
    }

    /** logon/biometric: a JWT signed with the key registered by devices/biometric, carrying the challenge. */
    private static Object biometricLogon(Call call) throws Exception {
        String token = call.header("X-SDC-BIOMETRIC-AUTH-TOKEN");
        Map<String, Object> unverified = claims(token);
        Object shaToken = unverified == null ? null : unverified.get("sha_token");
        for (Bank.Customer customer : call.bank.customers.values()) {
            Bank.DeviceKey key = customer.biometricKeys.get(String.valueOf(shaToken));
            if (key == null) {
                continue;
            }
            if (customer.isLocked()) {
                throw ApiError.forbidden("Your PIN is locked. Log in with your PIN after contacting your bank.");
            }
            Map<String, Object> claims = verify(token, key);
            if (claims != null && customer.userId.equals(claims.get("user_id")) && key.deviceId.equals(claims.get("device_id"))
                    && call.session.challenge != null && call.session.challenge.equals(claims.get("challenge"))) {
                return logIn(call.session, customer);
            }
        }
        throw ApiError.unauthorized("Fingerprint log-in must be renewed. Please enter your PIN.");
    }

    /** The claims of a JWT whose ES256/RS256 signature the device key verifies, else null. */
    static Map<String, Object> verify(String jwt, Bank.DeviceKey key) {
        try {
            String[] parts = jwt.split("\\.");
            String alg = String.valueOf(JSON.readValue(Base64.getUrlDecoder().decode(parts[0]), Map.class).get("alg"));
            boolean ec = "ES256".equals(alg);
            if (!ec && !"RS256".equals(alg)) {
                return null;
            }
            PublicKey publicKey = KeyFactory.getInstance(ec ? "EC" : "RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(key.publicKey)));
            Signature signature = Signature.getInstance(ec ? "SHA256withECDSAinP1363Format" : "SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            return signature.verify(Base64.getUrlDecoder().decode(parts[2])) ? claims(jwt) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> claims(String jwt) {
        try {
            return JSON.readValue(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), Map.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static Call.Reply html(String body) {
        return new Call.Reply("text/html; charset=UTF-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String newPin(String pin, String oldPin) throws ApiError {
        if (pin == null || !pin.matches("\\d{4}")) {
            throw ApiError.badRequest("newPinCode", "The PIN must be 4 digits");
        }
        if (pin.equals(oldPin)) {
            throw ApiError.badRequest("newPinCode", "The new PIN must differ from the old one");
        }
        return pin;
    }

    private static String digits(String phone) {
        return phone.replaceAll("\\D", "");
    }

    private static String lastDigits(String phone) {
        String digits = digits(phone);
        return digits.length() > 8 ? digits.substring(digits.length() - 8) : digits;
    }
}
