// The bank server replacement for tests and the start: the payments paths (unpaid e-payments with
// details, pay, delete, to the outbox and the invoice; giro / FI payment cards 01/04/15/71/73/75 paid
// now or kept in the outbox; saved payment-card receivers; PSD2 payment approval and log-in
// confirmation) over the in-memory Bank, in the shapes of the app's payment and sharedpayment models.
package dk.daldelia.bankserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

final class PaymentsApi {

    /** A payment card (indbetalingskort): card type, creditor number, pay-id and the creditor's name. */
    static final class Card {
        String type;
        String creditorNo;
        String payId;
        String creditorName;
        String receipt = "NONE";
    }

    /** A saved payment-card receiver with its saved cards. */
    static final class CardCreditor {
        final long id;
        String name;
        final List<CardEntry> entries = new ArrayList<>();

        CardCreditor(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class CardEntry {
        final long id;
        String description;
        Card card;
        String message;

        CardEntry(long id, String description, Card card, String message) {
            this.id = id;
            this.description = description;
            this.card = card;
            this.message = message;
        }
    }

    /** A payment a third-party provider asks the customer to approve (PSD2). */
    static final class Psd2Payment {
        final String id;
        final String provider;
        final Bank.Transfer transfer;

        Psd2Payment(String id, String provider, Bank.Transfer transfer) {
            this.id = id;
            this.provider = provider;
            this.transfer = transfer;
        }
    }

    /** Saved payment-card receivers and PSD2 payment requests per agreement. */
    private static final Map<Bank.Agreement, List<CardCreditor>> CREDITORS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Bank.Agreement, List<Psd2Payment>> PSD2 = Collections.synchronizedMap(new WeakHashMap<>());
    /** PSD2 log-ins the customer confirmed or cancelled, by user id. */
    private static final Map<Bank.Customer, List<String>> PSD2_LOGINS = Collections.synchronizedMap(new WeakHashMap<>());
    /** One-time invoice tickets (epaymentlink.json) -> the e-payment they show. */
    private static final Map<String, Map<String, Object>> INVOICE_TICKETS = Collections.synchronizedMap(new HashMap<>());

    private PaymentsApi() {
    }

    static void register(Router r) {
        // Unpaid e-payments (e-kort / FI cards sent to the customer's agreement).
        r.secured("GET", "ecard/unpaid/list", 1, call -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> epayment : call.agreement().epayments) {
                list.add(epaymentJson(epayment));
            }
            return list;
        });
        r.secured("POST", "ecard/unpaid/details", 1, call -> epaymentJson(epayment(call, call.body())));
        r.secured("POST", "ecard/unpaid/pay", 2, PaymentsApi::payEPayment);
        r.secured("POST", "ecard/unpaid/delete", 1, call -> {
            Map<String, Object> epayment = epayment(call, call.body());
            call.agreement().epayments.remove(epayment);
            return Call.statusMessage("The e-payment from " + ((Card) epayment.get("card")).creditorName + " has been deleted");
        });
        r.secured("POST", "outbox/createecardpayment", 1, call -> {
            JsonNode body = call.body();
            Map<String, Object> epayment = epayment(call, body);
            Bank.Transfer transfer = cardTransfer(call, body, "O" + call.bank.nextId(), (Card) epayment.get("card"));
            minimum(epayment, transfer);
            call.agreement().outbox.add(outboxItem(transfer, (Card) epayment.get("card")));
            call.agreement().epayments.remove(epayment);
            return null;
        });
        r.secured("GET", "epaymentlink.json", 1, call -> {
            Map<String, Object> epayment = epayment(call, call.query("invoice_id"));
            String ticket = UUID.randomUUID().toString().replace("-", "");
            INVOICE_TICKETS.put(ticket, epayment);
            return Call.obj("link", call.baseUrl() + "ecard/invoice/" + ticket, "ticket", ticket, "url", null,
                    "statusMsg", null);
        });
        // The invoice page the app opens in its web view with the ticket of epaymentlink.json.
        r.open("GET", "ecard/invoice/{ticket}", 0, PaymentsApi::invoice);
        r.open("POST", "ecard/invoice/{ticket}", 0, PaymentsApi::invoice);

        // Giro / FI payment cards: pay now (with signing) or keep in the outbox.
        r.secured("POST", "payment/createPayment", 3, call -> {
            JsonNode body = call.body();
            Bank.Agreement agreement = call.agreement();
            Bank.Transfer transfer = cardTransfer(call, body, "G" + call.bank.nextId(), null);
            Card card = card(call, body.path("creditorResource"));
            if (!body.path("duplicateConfirmed").asBoolean(false) && isDuplicate(agreement, transfer)) {
                String text = "You have already paid " + Bank.amount(transfer.amount, transfer.currency).get("localizedValueWithCurrency")
                        + " to " + card.creditorName + " on " + transfer.date + ". Pay it again?";
                throw ApiError.action("DUPLICATE_CONFIRMATION_NEEDED", text, Call.obj("message", text));
            }
            if (!transfer.date.isAfter(LocalDate.now())) {
                covered(agreement, transfer);
            }
            throw SigningApi.needed(call, "Pay " + Bank.amount(transfer.amount, transfer.currency).get("localizedValueWithCurrency")
                    + " to " + card.creditorName, () -> {
                TransfersApi.execute(call, transfer);
                saveCreditor(call, card, transfer, body);
                return Call.statusMessage(transfer.date.isAfter(LocalDate.now()) ? "The payment will be made on " + transfer.date
                        : "The payment has been made");
            });
        });
        r.secured("POST", "outbox/createpayment", 2, call -> {
            JsonNode body = call.body();
            Card card = card(call, body.path("creditorResource"));
            Bank.Transfer transfer = cardTransfer(call, body, "O" + call.bank.nextId(), card);
            call.agreement().outbox.add(outboxItem(transfer, card));
            creditorSaved(call, card, transfer, body);
            return null;
        });
        r.secured("POST", "outbox/updatepayment", 2, call -> {
            JsonNode body = call.body();
            Map<String, Object> item = outboxItem(call, body.get("entityKey"));
            Card card = card(call, body.path("creditorResource"));
            Bank.Transfer transfer = cardTransfer(call, body, (String) item.get("id"), card);
            item.put("transfer", transfer);
            item.put("card", card);
            creditorSaved(call, card, transfer, body);
            return null;
        });
        r.secured("POST", "outbox/paymentcarddetails", 1, call -> {
            Map<String, Object> item = outboxItem(call, call.body());
            Bank.Transfer transfer = (Bank.Transfer) item.get("transfer");
            Map<String, Object> json = cardPaymentJson(transfer, (Card) item.get("card"));
            json.put("editable", true);
            json.put("massUpdatable", true);
            json.put("special", false);
            json.put("approveStatus", "NOT_APPROVED");
            json.put("entityKey", TransfersApi.key(transfer));
            return json;
        });

        // Saved payment-card receivers.
        r.secured("GET", "miscellaneous/creditor/payment/names", 1, call -> {
            List<String> names = new ArrayList<>();
            for (CardCreditor creditor : creditors(call.agreement())) {
                names.add(creditor.name);
            }
            return names;
        });
        r.secured("GET", "miscellaneous/creditor/payment/list", 2, call -> {
            List<Object> list = new ArrayList<>();
            for (CardCreditor creditor : creditors(call.agreement())) {
                List<Object> payments = new ArrayList<>();
                for (CardEntry entry : creditor.entries) {
                    // A saved receiver keeps no paying account: the app shows the empty debtor and the user picks one.
                    payments.add(Call.obj("creditorResource", cardJson(entry.card, entry.message),
                            "debtorResource", Call.obj("paymentResourceType", "ACCOUNT", "id", null, "message", null), "duplicateConfirmed", false,
                            "creditorId", creditor.id, "creditorName", creditor.name, "creditorPaymentId", entry.id,
                            "description", entry.description));
                }
                list.add(Call.obj("creditorId", creditor.id, "name", creditor.name, "payments", payments));
            }
            return list;
        });
        r.secured("DELETE", "miscellaneous/creditor/{creditorId}/payments/{paymentId}", 1, call -> {
            for (Iterator<CardCreditor> creditors = creditors(call.agreement()).iterator(); creditors.hasNext(); ) {
                CardCreditor creditor = creditors.next();
                if (String.valueOf(creditor.id).equals(call.param("creditorId"))
                        && creditor.entries.removeIf(entry -> String.valueOf(entry.id).equals(call.param("paymentId")))) {
                    if (creditor.entries.isEmpty()) {
                        creditors.remove();
                    }
                    return Call.statusMessage("The receiver has been deleted");
                }
            }
            throw ApiError.badRequest("creditorId", "No such receiver");
        });

        // PSD2: a third-party provider's payment the customer approves (signed) or cancels; log-in confirmation.
        r.secured("POST", "payment/psd2/approve", 2, call -> {
            Psd2Payment payment = psd2(call);
            Bank.Agreement agreement = call.agreement();
            covered(agreement, payment.transfer);
            throw SigningApi.needed(call, "Approve " + Bank.amount(payment.transfer.amount, payment.transfer.currency)
                    .get("localizedValueWithCurrency") + " to " + payment.transfer.creditorId + " for " + payment.provider, () -> {
                if (payment.transfer.date.isBefore(LocalDate.now())) {
                    payment.transfer.date = LocalDate.now();
                }
                TransfersApi.execute(call, payment.transfer);
                psd2Payments(agreement).remove(payment);
                return Call.statusMessage("The payment for " + payment.provider + " has been approved");
            });
        });
        r.secured("POST", "payment/psd2/cancel", 1, call -> {
            psd2Payments(call.agreement()).remove(psd2(call));
            return null;
        });
        r.secured("POST", "logon/psd2/success", 1, call -> {
            PSD2_LOGINS.computeIfAbsent(call.customer(), c -> new ArrayList<>()).add("CONFIRMED " + LocalDate.now());
            return null;
        });
        r.secured("POST", "logon/psd2/cancel", 1, call -> {
            PSD2_LOGINS.computeIfAbsent(call.customer(), c -> new ArrayList<>()).add("CANCELLED " + LocalDate.now()
                    + " " + AccountsApi.text(call.body(), "ssn"));
            return null;
        });
    }

    /** The seeded e-payments, saved payment-card receiver and PSD2 request of an agreement. */
    static void seed(Bank bank, Bank.Agreement agreement) {
        LocalDate today = LocalDate.now();
        bank.giroCreditors.put("85312642", "Elselskabet Nord A/S");
        bank.giroCreditors.put("88473027", "Vandværket Syd I/S");
        bank.giroCreditors.put("81705232", "Fjernvarme Fyn A/S");
        agreement.epayments.add(epayment(bank, card(bank, "FI71", "85312642", "000000000012344"), "Elregning december",
                124_550, null, bankingDay(today.plusDays(5)), null));
        agreement.epayments.add(epayment(bank, card(bank, "FI75", "88473027", "0000000044712305"), "Vandafgift 1. kvartal",
                51_200, 25_000L, bankingDay(today.plusDays(12)), "Forbrug 1. kvartal"));
        CardCreditor heating = new CardCreditor(bank.nextId(), "Fjernvarme");
        heating.entries.add(new CardEntry(bank.nextId(), "Acontobetaling", card(bank, "FI71", "81705232", "000000009876541"), null));
        creditors(agreement).add(heating);
        Bank.Transfer psd2 = new Bank.Transfer("PSD2-" + agreement.number);
        psd2.debtorId = agreement.accounts.get(0).id;
        psd2.creditorId = "1551.3456789012";
        psd2.amount = 29_900;
        psd2.date = today;
        psd2.debtorText = "Webshop ordre 5521";
        psd2.creditorText = "Ordre 5521";
        psd2Payments(agreement).add(new Psd2Payment(psd2.id, "Budgetappen", psd2));
    }

    // ---- e-payments

    private static Map<String, Object> epayment(Bank bank, Card card, String label, long amount, Long minimum, LocalDate date,
                                                String message) {
        String number = Long.toString(bank.nextId()) + "7";
        return Call.obj("id", number, "label", label, "card", card, "amount", amount, "minAmount", minimum, "date", date,
                "message", message, "invoiceId", "INV-" + number);
    }

    /** The e-payment an entity key names: the e-card number as a JSON string, or an object holding it. */
    private static Map<String, Object> epayment(Call call, Object key) throws ApiError {
        String number = key instanceof JsonNode ? (((JsonNode) key).isObject()
                ? firstNonNull(AccountsApi.text((JsonNode) key, "eCardNumber"), AccountsApi.text(((JsonNode) key).path("entityKey"), "ecardNumber"))
                : ((JsonNode) key).asText()) : (String) key;
        for (Map<String, Object> epayment : call.agreement().epayments) {
            if (epayment.get("id").equals(number)) {
                return epayment;
            }
        }
        throw ApiError.badRequest("entityKey", "No such e-payment");
    }

    /** The app's EPayment. */
    private static Map<String, Object> epaymentJson(Map<String, Object> epayment) {
        Card card = (Card) epayment.get("card");
        String number = (String) epayment.get("id");
        Map<String, Object> json = Call.obj("entityKey", Call.obj("ecardNumber", number), "label", epayment.get("label"),
                "eCardNumber", number, "amount", Bank.amount((Long) epayment.get("amount"), "DKK"),
                "creditorResource", cardJson(card, (String) epayment.get("message")),
                "debtorResource", null, "paymentDate", epayment.get("date").toString(), "duplicateConfirmed", false,
                "invoice", Call.obj("invoidId", epayment.get("invoiceId"), "specLink", null, "hasLink", true, "canChange", true));
        json.put("origAmount", Bank.amount((Long) epayment.get("amount"), "DKK"));
        if (epayment.get("minAmount") != null) {
            json.put("minimumAmount", Bank.amount((Long) epayment.get("minAmount"), "DKK"));
        }
        return json;
    }

    private static Object payEPayment(Call call) throws Exception {
        JsonNode body = call.body();
        Bank.Agreement agreement = call.agreement();
        Map<String, Object> epayment = epayment(call, body);
        Card card = (Card) epayment.get("card");
        Bank.Transfer transfer = cardTransfer(call, body, "E" + call.bank.nextId(), card);
        minimum(epayment, transfer);
        if (!transfer.date.isAfter(LocalDate.now())) {
            covered(agreement, transfer);
        }
        throw SigningApi.needed(call, "Pay " + Bank.amount(transfer.amount, transfer.currency).get("localizedValueWithCurrency")
                + " to " + card.creditorName, () -> {
            TransfersApi.execute(call, transfer);
            agreement.epayments.remove(epayment);
            return Call.statusMessage(transfer.date.isAfter(LocalDate.now()) ? "The e-payment will be paid on " + transfer.date
                    : "The e-payment has been paid");
        });
    }

    /** The amount of an e-payment may be changed, but not below its minimum where it has one. */
    private static void minimum(Map<String, Object> epayment, Bank.Transfer transfer) throws ApiError {
        Long minimum = (Long) epayment.get("minAmount");
        if (minimum != null && transfer.amount < minimum) {
            throw ApiError.badRequest("amount", "The amount must be at least " + Bank.amount(minimum, "DKK").get("localizedValueWithCurrency"));
        }
    }

    private static Object invoice(Call call) throws ApiError {
        Map<String, Object> epayment = INVOICE_TICKETS.remove(call.param("ticket"));
        if (epayment == null) {
            throw ApiError.unauthorized("The invoice link has expired");
        }
        Card card = (Card) epayment.get("card");
        String html = "<html><head><meta charset=\"UTF-8\"><title>Faktura</title></head><body>"
                + "<h1>" + escape(card.creditorName) + "</h1><p>Faktura " + escape((String) epayment.get("invoiceId")) + "</p>"
                + "<p>" + escape((String) epayment.get("label")) + "</p>"
                + "<p>Beløb: " + Bank.amount((Long) epayment.get("amount"), "DKK").get("localizedValueWithCurrency") + "</p>"
                + "<p>Betales senest: " + epayment.get("date") + "</p>"
                + "<p>" + escape(fiCode(card)) + "</p></body></html>";
        return new Call.Reply("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- payment cards

    private static Card card(Bank bank, String type, String creditorNo, String payId) {
        Card card = new Card();
        card.type = type;
        card.creditorNo = creditorNo;
        card.payId = payId;
        card.creditorName = bank.giroCreditors.get(creditorNo);
        return card;
    }

    /**
     * The payment card of a PaymentResourceCreditorPaymentCard, checked as the app checks it: a known
     * card type, a creditor number with a modulus 11 check digit, a pay-id with a modulus 10 check digit
     * where the type has one, and a receiver message only where the type allows it.
     */
    private static Card card(Call call, JsonNode resource) throws ApiError {
        String type = AccountsApi.text(resource, "creditorType");
        type = type == null ? null : type.replace("+", "");
        String found = null;
        for (String known : new String[] {"GIRO01", "GIRO04", "GIRO15", "FI71", "FI73", "FI75"}) {
            // The enum name (FI71), or its value (71) as the card shows it.
            if (type != null && (known.equals(type) || type.length() == 2 && known.endsWith(type))) {
                found = known;
            }
        }
        if (found == null) {
            throw ApiError.badRequest("creditorType", "Choose a card type: 01, 04, 15, 71, 73 or 75");
        }
        String creditorNo = digits(AccountsApi.text(resource, "id"));
        if (creditorNo.isEmpty() || creditorNo.length() > 8 || !moduloEleven(pad(creditorNo, 8))) {
            throw ApiError.badRequest("creditorResource", "The creditor number is not correct");
        }
        creditorNo = pad(creditorNo, 8);
        String name = call.bank.giroCreditors.get(creditorNo);
        if (name == null) {
            throw ApiError.badRequest("creditorResource", "Unknown creditor number " + creditorNo);
        }
        boolean hasPayId = !found.equals("GIRO01") && !found.equals("FI73");
        String payId = digits(AccountsApi.text(resource, "debtorIdentifier"));
        if (hasPayId) {
            int length = found.equals("FI71") ? 15 : 16;
            if (payId.isEmpty() || payId.length() > length || !moduloTen(pad(payId, length))) {
                throw ApiError.badRequest("debtorIdentifier", "The pay-id is not correct");
            }
            payId = pad(payId, length);
        } else {
            payId = null;
        }
        String message = AccountsApi.text(resource, "message");
        int maxMessage = found.equals("GIRO01") ? 910 : found.equals("FI73") || found.equals("FI75") ? 1435 : 0;
        if (message != null && !message.isEmpty() && message.length() > maxMessage) {
            throw ApiError.badRequest("message", maxMessage == 0 ? "This card type takes no message to the receiver"
                    : "The message to the receiver is too long");
        }
        Card card = new Card();
        card.type = found;
        card.creditorNo = creditorNo;
        card.payId = payId;
        card.creditorName = name;
        String receipt = AccountsApi.text(resource, "receiptChoice");
        card.receipt = receipt == null ? "NONE" : receipt;
        return card;
    }

    /** The transfer a payment-card payment makes, from the app's Payment JSON; card = null reads it from the body. */
    private static Bank.Transfer cardTransfer(Call call, JsonNode body, String id, Card known) throws ApiError {
        Bank.Agreement agreement = call.agreement();
        Card card = known != null ? known : card(call, body.path("creditorResource"));
        Bank.Transfer transfer = new Bank.Transfer(id);
        JsonNode debtor = body.path("debtorResource");
        Bank.Account from = AccountsApi.findAccount(agreement, AccountsApi.text(debtor, "id"));
        if (from == null) {
            throw ApiError.badRequest("debtorResource", "Choose one of your own accounts to pay from");
        }
        transfer.debtorId = from.id;
        transfer.amount = minor(body.path("amount"));
        if (transfer.amount <= 0) {
            throw ApiError.badRequest("amount", "The amount must be more than 0");
        }
        transfer.currency = from.currency;
        transfer.creditorId = fiCode(card);
        String message = AccountsApi.text(body.path("creditorResource"), "message");
        transfer.creditorText = message == null || message.isEmpty() ? null : message;
        String own = AccountsApi.text(debtor, "message");
        transfer.debtorText = own == null || own.isEmpty() ? card.creditorName : own;
        transfer.date = AccountsApi.date(body.get("paymentDate"), LocalDate.now());
        if (transfer.date.isBefore(LocalDate.now())) {
            throw ApiError.badRequest("paymentDate", "The date cannot be in the past");
        }
        if (!Bank.isBankingDay(transfer.date) && transfer.date.isAfter(LocalDate.now())) {
            throw ApiError.badRequest("paymentDate", "The date must be a banking day");
        }
        return transfer;
    }

    /** The Danish notation of a card payment, e.g. +71<000000000012344+85312642. */
    private static String fiCode(Card card) {
        return "+" + card.type.substring(card.type.length() - 2) + "<" + (card.payId == null ? "" : card.payId) + "+" + card.creditorNo;
    }

    /** The app's PaymentResourceCreditorPaymentCard. */
    private static Map<String, Object> cardJson(Card card, String message) {
        return Call.obj("paymentResourceType", "PAYMENT_CARD", "id", card.creditorNo, "message", message,
                "creditorName", card.creditorName, "creditorType", card.type, "debtorIdentifier", card.payId,
                "receiptChoice", card.receipt);
    }

    /** The app's PaymentCard fields of a card payment. */
    private static Map<String, Object> cardPaymentJson(Bank.Transfer transfer, Card card) {
        return Call.obj("amount", Bank.amount(transfer.amount, transfer.currency),
                "creditorResource", cardJson(card, transfer.creditorText),
                "debtorResource", Call.obj("paymentResourceType", "ACCOUNT", "id", transfer.debtorId, "message", transfer.debtorText),
                "paymentDate", transfer.date.toString(), "duplicateConfirmed", false);
    }

    /** An outbox entry the transfer paths list, pay and delete; "card" marks it as a payment card. */
    private static Map<String, Object> outboxItem(Bank.Transfer transfer, Card card) {
        return Call.obj("id", transfer.id, "transfer", transfer, "card", card);
    }

    private static Map<String, Object> outboxItem(Call call, JsonNode key) throws ApiError {
        String id = AccountsApi.text(key, "outboxId");
        for (Map<String, Object> item : call.agreement().outbox) {
            if (item.get("id").equals(id) && item.get("card") != null) {
                return item;
            }
        }
        throw ApiError.badRequest("entityKey", "No such payment in the outbox");
    }

    /** Refuses a payment today that the paying account cannot cover. */
    private static void covered(Bank.Agreement agreement, Bank.Transfer transfer) throws ApiError {
        Bank.Account from = AccountsApi.findAccount(agreement, transfer.debtorId);
        if (from == null) {
            throw ApiError.badRequest("debtorResource", "You have no such account");
        }
        if (from.available() < transfer.amount) {
            throw ApiError.badRequest("amount", "There is not enough money on " + from.name + " (available "
                    + Bank.amount(from.available(), from.currency).get("localizedValueWithCurrency") + ")");
        }
    }

    /** The same card, account, amount and date waiting in the outbox, waiting for its date or paid in a receipt. */
    private static boolean isDuplicate(Bank.Agreement agreement, Bank.Transfer transfer) {
        List<Bank.Transfer> others = new ArrayList<>(agreement.futurePayments);
        for (Map<String, Object> item : agreement.outbox) {
            others.add((Bank.Transfer) item.get("transfer"));
        }
        for (Bank.Receipt receipt : agreement.receipts) {
            others.addAll(receipt.payments);
        }
        for (Bank.Transfer other : others) {
            if (other.creditorId.equals(transfer.creditorId) && other.debtorId.equals(transfer.debtorId)
                    && other.amount == transfer.amount && other.date.equals(transfer.date)) {
                return true;
            }
        }
        return false;
    }

    // ---- saved receivers

    private static List<CardCreditor> creditors(Bank.Agreement agreement) {
        return CREDITORS.computeIfAbsent(agreement, a -> new ArrayList<>());
    }

    /** Saves the card under the creditorTemplate's receiver (new or existing); false when a new name is taken. */
    private static boolean saveCreditor(Call call, Card card, Bank.Transfer transfer, JsonNode body) throws ApiError {
        JsonNode template = body.path("creditorResource").path("creditorTemplate");
        if (!template.isObject()) {
            return true;
        }
        List<CardCreditor> creditors = creditors(call.agreement());
        long id = template.path("creditorId").asLong(0);
        String name = AccountsApi.text(template, "creditorName");
        String description = AccountsApi.text(template, "creditorDescription");
        CardCreditor creditor = null;
        for (CardCreditor existing : creditors) {
            if (existing.id == id) {
                creditor = existing;
            } else if (id == 0 && name != null && existing.name.equalsIgnoreCase(name.trim())) {
                return false;
            }
        }
        if (creditor == null) {
            if (name == null || name.trim().isEmpty()) {
                return false;
            }
            creditor = new CardCreditor(call.bank.nextId(), name.trim());
            creditors.add(creditor);
        }
        for (CardEntry entry : creditor.entries) {
            if (fiCode(entry.card).equals(fiCode(card))) {
                return true;
            }
        }
        creditor.entries.add(new CardEntry(call.bank.nextId(), description == null || description.isEmpty() ? card.creditorName : description,
                card, transfer.creditorText));
        return true;
    }

    /** The outbox keeps the payment even when the receiver cannot be saved; the app takes CREDITOR_SAVE_FAILED as success. */
    private static void creditorSaved(Call call, Card card, Bank.Transfer transfer, JsonNode body) throws ApiError {
        if (!saveCreditor(call, card, transfer, body)) {
            String text = "The payment is in the outbox, but a receiver with this name already exists";
            throw ApiError.action("CREDITOR_SAVE_FAILED", text, Call.obj("message", text));
        }
    }

    // ---- PSD2

    private static List<Psd2Payment> psd2Payments(Bank.Agreement agreement) {
        return PSD2.computeIfAbsent(agreement, a -> new ArrayList<>());
    }

    private static Psd2Payment psd2(Call call) throws ApiError {
        String id = call.field("paymentId");
        for (Psd2Payment payment : psd2Payments(call.agreement())) {
            if (payment.id.equals(id)) {
                return payment;
            }
        }
        throw ApiError.badRequest("paymentId", "No such payment waiting for approval");
    }

    // ---- helpers

    /** An Amount from the app in minor units (scale 2). */
    static long minor(JsonNode amount) {
        long value = amount.path("value").asLong(0);
        for (int scale = amount.path("scale").asInt(2); scale < 2; scale++) {
            value *= 10;
        }
        for (int scale = amount.path("scale").asInt(2); scale > 2; scale--) {
            value /= 10;
        }
        return value;
    }

    static LocalDate bankingDay(LocalDate day) {
        while (!Bank.isBankingDay(day)) {
            day = day.plusDays(1);
        }
        return day;
    }

    private static String firstNonNull(String a, String b) {
        return a != null ? a : b;
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    private static String pad(String text, int length) {
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() < length) {
            padded.insert(0, '0');
        }
        return padded.toString();
    }

    /** The last digit checks the others with weights 2,1,2,1... from the right (digit sums of products). */
    private static boolean moduloTen(String number) {
        int sum = 0;
        int weight = 2;
        for (int i = number.length() - 2; i >= 0; i--) {
            int product = (number.charAt(i) - '0') * weight;
            sum += product > 9 ? product - 9 : product;
            weight = 3 - weight;
        }
        return (10 - sum % 10) % 10 == number.charAt(number.length() - 1) - '0';
    }

    /** The last digit checks the others with weights 2..7 from the right. */
    private static boolean moduloEleven(String number) {
        int sum = 0;
        int weight = 2;
        for (int i = number.length() - 2; i >= 0; i--) {
            sum += (number.charAt(i) - '0') * weight;
            weight = weight == 7 ? 2 : weight + 1;
        }
        int rest = sum % 11;
        int check = number.charAt(number.length() - 1) - '0';
        return rest == 0 ? check == 0 : check == 11 - rest;
    }
}
