// The bank server replacement for tests and the start: the transfer paths (transfer now or on a
// later date with the clearing, confirmation and duplicate questions and signing; the outbox with
// list, details, create, update, pay and delete; its receipts; saved creditors; currency rates)
// over the in-memory Bank, in the shapes of the app's sharedpayment and currency models.
package dk.daldelia.bankserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles transfers, the outbox, receipts, saved creditors and currency rates entirely over the
 * in-memory Bank. A transfer dated today is booked at once as movements on the accounts, and a
 * transfer dated later goes into the agreement's future payments list as WAITING. A transfer to an
 * account that belongs to none of the bank's customers is marked APPROVED once the paying account
 * is debited, whereas a real bank server would send it on for clearing between banks.
 */
final class TransfersApi {

    private TransfersApi() {
    }

    static void register(Router r) {
        r.secured("POST", "payment/createTransfer", 3, TransfersApi::createTransfer);

        // The outbox: transfers kept until the customer pays them.
        r.secured("GET", "outbox/list", 1, call -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> item : call.agreement().outbox) {
                Bank.Transfer transfer = (Bank.Transfer) item.get("transfer");
                list.add(Call.obj("entityKey", key(transfer), "label", transfer.debtorText,
                        "amount", Bank.amount(transfer.amount, transfer.currency), "paymentDate", transfer.date.toString(),
                        "creditorResource", Call.obj("paymentResourceType", item.containsKey("card") ? "PAYMENT_CARD" : "ACCOUNT", "id", transfer.creditorId,
                                "message", transfer.creditorText),
                        "subLabel", "Til " + transfer.creditorId));
            }
            return list;
        });
        r.secured("POST", "outbox/transferdetails", 1, call -> {
            Bank.Transfer transfer = outboxTransfer(call, call.body());
            return Call.obj("amount", Bank.amount(transfer.amount, transfer.currency),
                    "creditorResource", creditorResource(transfer),
                    "debtorResource", Call.obj("paymentResourceType", "ACCOUNT", "id", transfer.debtorId, "message", transfer.debtorText),
                    "paymentDate", transfer.date.toString(), "duplicateConfirmed", false,
                    "clearingChoice", transfer.clearing, "editable", true, "massUpdatable", true, "special", false,
                    "approveStatus", "NOT_APPROVED", "entityKey", key(transfer));
        });
        r.secured("POST", "outbox/createtransfer", 2, call -> {
            Bank.Transfer transfer = transfer(call, call.body(), "O" + call.bank.nextId());
            questions(call, transfer, call.body(), false);
            call.agreement().outbox.add(Call.obj("id", transfer.id, "transfer", transfer));
            creditorSaved(call, transfer, call.body());
            return null;
        });
        r.secured("POST", "outbox/updatetransfer", 2, call -> {
            Bank.Transfer old = outboxTransfer(call, call.body().get("entityKey"));
            Bank.Transfer transfer = transfer(call, call.body(), old.id);
            questions(call, transfer, call.body(), false);
            for (Map<String, Object> item : call.agreement().outbox) {
                if (item.get("transfer") == old) {
                    item.put("transfer", transfer);
                }
            }
            creditorSaved(call, transfer, call.body());
            return null;
        });
        r.secured("POST", "outbox/delete", 1, call -> {
            List<Bank.Transfer> transfers = outboxTransfers(call);
            call.agreement().outbox.removeIf(item -> transfers.contains(item.get("transfer")));
            return null;
        });
        r.secured("POST", "outbox/paypayments", 2, call -> {
            List<Bank.Transfer> transfers = outboxTransfers(call);
            Bank.Agreement agreement = call.agreement();
            for (Bank.Transfer transfer : transfers) {
                check(call, transfer);
            }
            String text = transfers.size() == 1 ? "Pay " + Bank.amount(transfers.get(0).amount, "DKK").get("localizedValueWithCurrency")
                    : "Pay " + transfers.size() + " payments";
            throw SigningApi.needed(call, text, () -> {
                Bank.Receipt receipt = call.bank.addReceipt(agreement);
                for (Bank.Transfer transfer : transfers) {
                    agreement.outbox.removeIf(item -> item.get("transfer") == transfer);
                    if (transfer.date.isBefore(LocalDate.now())) {
                        transfer.date = LocalDate.now();
                    }
                    try {
                        check(call, transfer);
                        execute(call, transfer);
                    } catch (ApiError e) {
                        transfer.status = "REJECTED";
                    }
                    receipt.payments.add(transfer);
                }
                return Call.statusMessage(transfers.size() == 1 ? "The payment has been sent to the bank"
                        : transfers.size() + " payments have been sent to the bank");
            });
        });
        r.secured("GET", "outbox/receipts", 1, call -> {
            List<Object> list = new ArrayList<>();
            for (Bank.Receipt receipt : call.agreement().receipts) {
                int approved = count(receipt, "APPROVED");
                int rejected = count(receipt, "REJECTED");
                list.add(Call.obj("id", receipt.id, "receivedDateTime", Bank.dateTime(receipt.received),
                        "receivedDateText", receipt.received.toLocalDate() + " " + receipt.received.toLocalTime(),
                        "paymentsCounts", Call.obj("total", receipt.payments.size(), "approved", approved, "rejected", rejected,
                                "received", count(receipt, "RECEIVED"), "waiting", count(receipt, "WAITING")),
                        "paymentsAmounts", amounts(receipt)));
            }
            return list;
        });
        r.secured("GET", "outbox/receipts/{id}", 1, call -> {
            Bank.Receipt receipt = receipt(call);
            List<Object> items = new ArrayList<>();
            for (Bank.Transfer transfer : receipt.payments) {
                items.add(Call.obj("entityKey", key(transfer), "status", transfer.status, "debtorAccountText", transfer.debtorText,
                        "amount", Bank.amount(transfer.amount, transfer.currency), "paymentDateText", transfer.date.toString()));
            }
            return Call.obj("lineItems", items, "paymentsAmounts", amounts(receipt));
        });
        r.secured("POST", "outbox/receipts/{id}/details", 1, call -> {
            String id = AccountsApi.text(call.body(), "outboxId");
            for (Bank.Transfer transfer : receipt(call).payments) {
                if (transfer.id.equals(id)) {
                    return Call.obj("entityKey", key(transfer), "status", transfer.status,
                            "amount", Bank.amount(transfer.amount, transfer.currency), "paymentDate", transfer.date.toString(),
                            "debtorId", transfer.debtorId, "creditorId", transfer.creditorId);
                }
            }
            throw ApiError.badRequest("entityKey", "No such payment in this receipt");
        });

        // Saved creditors (transfers only; payment-card creditors belong to the payments area).
        r.secured("GET", "miscellaneous/creditor/transfer/names", 1, call -> {
            List<String> names = new ArrayList<>();
            for (Bank.Creditor creditor : call.agreement().creditors) {
                names.add(creditor.name);
            }
            return names;
        });
        r.secured("GET", "miscellaneous/creditor/transfer/list", 2, call -> {
            List<Object> list = new ArrayList<>();
            for (Bank.Creditor creditor : call.agreement().creditors) {
                List<Object> payments = new ArrayList<>();
                for (Bank.CreditorEntry entry : creditor.entries) {
                    payments.add(Call.obj("creditorResource", Call.obj("paymentResourceType", "ACCOUNT", "id", entry.accountId,
                                    "message", entry.message), "amount", Bank.amount(entry.amount, "DKK"),
                            "debtorResource", Call.obj("paymentResourceType", "ACCOUNT", "id", entry.debtorId, "message", entry.debtorText),
                            "duplicateConfirmed", false, "creditorId", creditor.id, "creditorName", creditor.name,
                            "creditorPaymentId", entry.id, "description", entry.description));
                }
                list.add(Call.obj("creditorId", creditor.id, "name", creditor.name, "payments", payments));
            }
            return list;
        });
        r.secured("DELETE", "miscellaneous/creditor/{creditorId}/{kind}/{paymentId}", 1, call -> {
            for (Iterator<Bank.Creditor> creditors = call.agreement().creditors.iterator(); creditors.hasNext(); ) {
                Bank.Creditor creditor = creditors.next();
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
        // Giro/FI creditor names (AccountService.getCreditorName); after the creditor paths above.
        r.secured("GET", "miscellaneous/creditor/{id}", 1, TransfersApi::giroCreditor);
        r.secured("GET", "miscellaneous/creditor/{id}/{type}", 1, TransfersApi::giroCreditor);

        // Currency rates (all, for the converter the dashboard shows before log-in too, and those a transfer may be made in).
        r.open("GET", "currency/currencies", 1, TransfersApi::currencies);
        r.secured("GET", "currency/currencies/transfer", 1, TransfersApi::currencies);
    }

    // ---- transfers

    private static Object createTransfer(Call call) throws Exception {
        JsonNode body = call.body();
        Bank.Transfer transfer = transfer(call, body, "T" + call.bank.nextId());
        questions(call, transfer, body, true);
        Bank.Agreement agreement = call.agreement();
        if (!transfer.date.isAfter(LocalDate.now())) {
            check(call, transfer);
        }
        // A receiver name already taken is refused before any money moves (the app shows it as an error here).
        JsonNode template = body.path("creditorResource").path("creditorTemplate");
        if (template.isObject() && template.path("creditorId").asLong(0) == 0 && nameTaken(agreement, AccountsApi.text(template, "creditorName"))) {
            throw ApiError.badRequest("creditorName", "You already have a receiver with this name");
        }
        SigningApi.Signed run = () -> {
            execute(call, transfer);
            saveCreditor(call, transfer, body);
            if (transfer.date.isAfter(LocalDate.now())) {
                return Call.statusMessage("The transfer will be made on " + transfer.date);
            }
            // An instant transfer is answered without a message: the app says itself that it is done.
            LocalDate arrival = arrival(agreement, transfer);
            return "Express".equals(transfer.clearing) ? null : Call.statusMessage("The transfer has been made"
                    + (arrival.isAfter(transfer.date) ? "; the money reaches the receiver on " + arrival : ""));
        };
        // Money leaving the agreement is signed with PIN and SMS code; between own accounts it is not.
        if (AccountsApi.findAccount(agreement, transfer.creditorId) == null) {
            throw SigningApi.needed(call, "Transfer " + Bank.amount(transfer.amount, transfer.currency).get("localizedValueWithCurrency")
                    + " to " + transfer.creditorId, run);
        }
        return run.run();
    }

    /** A transfer from the app's Payment<PaymentResourceCreditorAccount> JSON, checked field by field. */
    private static Bank.Transfer transfer(Call call, JsonNode body, String id) throws ApiError {
        Bank.Agreement agreement = call.agreement();
        Bank.Transfer transfer = new Bank.Transfer(id);
        JsonNode debtor = body.path("debtorResource");
        Bank.Account from = AccountsApi.findAccount(agreement, AccountsApi.text(debtor, "id"));
        if (from == null) {
            throw ApiError.badRequest("debtorResource", "Choose one of your own accounts to transfer from");
        }
        transfer.debtorId = from.id;
        transfer.debtorText = AccountsApi.text(debtor, "message");
        JsonNode amount = body.path("amount");
        long value = amount.path("value").asLong(0);
        for (int scale = amount.path("scale").asInt(2); scale < 2; scale++) {
            value *= 10;
        }
        for (int scale = amount.path("scale").asInt(2); scale > 2; scale--) {
            value /= 10;
        }
        if (value <= 0) {
            throw ApiError.badRequest("amount", "The amount must be more than 0");
        }
        transfer.amount = value;
        transfer.currency = amount.hasNonNull("currency") ? amount.get("currency").asText() : from.currency;
        JsonNode creditor = body.path("creditorResource");
        String to = AccountsApi.text(creditor, "id");
        Bank.Account own = AccountsApi.findAccount(agreement, to);
        String[] number = AccountsApi.normalize(to);
        if (number == null) {
            throw ApiError.badRequest("creditorResource", "The receiving account number is not valid");
        }
        if (own == null && !call.bank.banks.containsKey(number[0])) {
            throw ApiError.badRequest("creditorResource", "Unknown registration number " + number[0]);
        }
        if (own == from) {
            throw ApiError.badRequest("creditorResource", "The receiving account must differ from the paying account");
        }
        transfer.creditorId = own != null ? own.id : number[0] + "." + number[1];
        transfer.creditorText = AccountsApi.text(creditor, "message");
        transfer.creditorReference = AccountsApi.text(creditor, "creditorReference");
        transfer.endToEndReference = AccountsApi.text(creditor, "endToEndReference");
        if (transfer.debtorText == null) {
            transfer.debtorText = own != null ? "Overført til " + own.name : "Overførsel til " + transfer.creditorId;
        }
        if (transfer.creditorText == null) {
            transfer.creditorText = transfer.debtorText;
        }
        transfer.date = AccountsApi.date(body.get("paymentDate"), LocalDate.now());
        if (transfer.date.isBefore(LocalDate.now())) {
            throw ApiError.badRequest("paymentDate", "The date cannot be in the past");
        }
        if (!Bank.isBankingDay(transfer.date) && transfer.date.isAfter(LocalDate.now())) {
            throw ApiError.badRequest("paymentDate", "The date must be a banking day");
        }
        String clearing = AccountsApi.text(body, "clearingChoice");
        transfer.clearing = clearing == null ? "Unknown" : clearing;
        return transfer;
    }

    /** The questions the app answers and resends: confirmation, clearing speed, duplicate. */
    private static void questions(Call call, Bank.Transfer transfer, JsonNode body, boolean now) throws ApiError {
        boolean external = AccountsApi.findAccount(call.agreement(), transfer.creditorId) == null;
        // A transfer in another currency than the paying account's is confirmed at the bank's rate first.
        if (now && !body.path("confirmed").asBoolean(false)
                && !transfer.currency.equals(AccountsApi.findAccount(call.agreement(), transfer.debtorId).currency)) {
            String text = "Transfer " + Bank.amount(transfer.amount, transfer.currency).get("localizedValueWithCurrency")
                    + " to " + transfer.creditorId + "?";
            // The app shows this answer's body as it is, so it is plain text.
            throw ApiError.action("TRANSFER_CONFIRMATION_NEEDED", text,
                    new Call.Reply("text/plain; charset=UTF-8", text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }
        if (now && external && "Unknown".equals(transfer.clearing) && transfer.date.equals(LocalDate.now())
                && Bank.isBankingDay(transfer.date)) {
            boolean sameDay = java.time.LocalTime.now().isBefore(java.time.LocalTime.of(14, 0));
            String code = sameDay ? "CHOOSE_CLEARING_STANDARD_INTRADAY_STRAKS" : "CHOOSE_CLEARING_STANDARD_STRAKS";
            throw ApiError.action(code, "Choose how fast the money should arrive", Call.obj("message", "Choose how fast the money should arrive"));
        }
        if ("Unknown".equals(transfer.clearing)) {
            transfer.clearing = "Standard";
        }
        if (!body.path("duplicateConfirmed").asBoolean(false) && isDuplicate(call, transfer)) {
            String text = "You have already made a transfer of "
                    + Bank.amount(transfer.amount, transfer.currency).get("localizedValueWithCurrency") + " to " + transfer.creditorId
                    + " on " + transfer.date + ". Make it again?";
            throw ApiError.action("DUPLICATE_CONFIRMATION_NEEDED", text, Call.obj("message", text));
        }
    }

    /** Same accounts, amount and date as a transfer waiting in the outbox, waiting for its date or booked today. */
    private static boolean isDuplicate(Call call, Bank.Transfer transfer) throws ApiError {
        Bank.Agreement agreement = call.agreement();
        List<Bank.Transfer> others = new ArrayList<>(agreement.futurePayments);
        for (Map<String, Object> item : agreement.outbox) {
            others.add((Bank.Transfer) item.get("transfer"));
        }
        for (Bank.Receipt receipt : agreement.receipts) {
            others.addAll(receipt.payments);
        }
        for (Bank.Transfer other : others) {
            if (!other.id.equals(transfer.id) && other.debtorId.equals(transfer.debtorId) && other.creditorId.equals(transfer.creditorId)
                    && other.amount == transfer.amount && other.date.equals(transfer.date)) {
                return true;
            }
        }
        Bank.Account from = AccountsApi.findAccount(agreement, transfer.debtorId);
        for (Bank.Movement movement : from.movements) {
            if (movement.date.equals(transfer.date) && movement.amount == -transfer.amount && movement.text.equals(transfer.debtorText)) {
                return true;
            }
        }
        return false;
    }

    /** Refuses a transfer today that the paying account cannot cover. */
    private static void check(Call call, Bank.Transfer transfer) throws ApiError {
        Bank.Account from = AccountsApi.findAccount(call.agreement(), transfer.debtorId);
        if (from == null) {
            throw ApiError.badRequest("debtorResource", "You have no such account");
        }
        if (!transfer.date.isAfter(LocalDate.now()) && from.available() < transfer.amount) {
            throw ApiError.badRequest("amount", "There is not enough money on " + from.name + " (available "
                    + Bank.amount(from.available(), from.currency).get("localizedValueWithCurrency") + ")");
        }
    }

    /**
     * Moves the money now (a movement on the paying account, and on a receiving account of the bank's on the day the
     * money reaches it), or keeps the transfer as a future payment.
     */
    static void execute(Call call, Bank.Transfer transfer) throws ApiError {
        Bank.Agreement agreement = call.agreement();
        if (transfer.date.isAfter(LocalDate.now())) {
            agreement.futurePayments.add(transfer);
            transfer.status = "WAITING";
            return;
        }
        check(call, transfer);
        Bank.Account from = AccountsApi.findAccount(agreement, transfer.debtorId);
        from.book(transfer.date, transfer.debtorText, -transfer.amount, "41");
        // The receiver may be an account of this customer's other agreements, or of another customer of the bank.
        for (Bank.Customer customer : call.bank.customers.values()) {
            for (Bank.Agreement other : customer.agreements) {
                Bank.Account to = AccountsApi.findAccount(other, transfer.creditorId);
                if (to != null) {
                    to.book(arrival(agreement, transfer), transfer.creditorText, transfer.amount, "41");
                    transfer.status = "APPROVED";
                    return;
                }
            }
        }
        // Nothing is sent on to the receiving bank here. The paying account has already been
        // debited and the transfer is simply marked APPROVED, where a real bank would pass it on
        // to clearing.
        transfer.status = "APPROVED";
    }

    /**
     * The day the money reaches the receiver: the transfer's own day between the agreement's accounts and with
     * instant or same-day clearing, the next banking day with standard clearing.
     */
    private static LocalDate arrival(Bank.Agreement agreement, Bank.Transfer transfer) {
        LocalDate day = transfer.date;
        if ("Standard".equals(transfer.clearing) && AccountsApi.findAccount(agreement, transfer.creditorId) == null) {
            do {
                day = day.plusDays(1);
            } while (!Bank.isBankingDay(day));
        }
        return day;
    }

    /**
     * Saves the receiver as a creditor when the transfer carries a creditorTemplate; a new creditor's
     * name must be unique in the agreement. Returns false when it was not.
     */
    private static boolean saveCreditor(Call call, Bank.Transfer transfer, JsonNode body) throws ApiError {
        JsonNode template = body.path("creditorResource").path("creditorTemplate");
        if (template.isMissingNode() || template.isNull()) {
            return true;
        }
        Bank.Agreement agreement = call.agreement();
        long id = template.path("creditorId").asLong(0);
        String name = AccountsApi.text(template, "creditorName");
        String description = AccountsApi.text(template, "creditorDescription");
        Bank.Creditor creditor = null;
        for (Bank.Creditor existing : agreement.creditors) {
            if (existing.id == id) {
                creditor = existing;
            }
        }
        if (id == 0 && nameTaken(agreement, name)) {
            return false;
        }
        if (creditor == null) {
            if (name == null || name.trim().isEmpty()) {
                return false;
            }
            creditor = call.bank.addCreditor(agreement, name.trim());
        }
        for (Bank.CreditorEntry entry : creditor.entries) {
            if (entry.accountId.equals(transfer.creditorId)) {
                return true;
            }
        }
        Bank.CreditorEntry entry = call.bank.addCreditorEntry(creditor, description == null || description.isEmpty() ? creditor.name : description,
                transfer.creditorId, transfer.creditorText);
        entry.debtorId = transfer.debtorId;
        entry.debtorText = transfer.debtorText;
        entry.amount = transfer.amount;
        return true;
    }

    /** The outbox keeps the transfer even when the receiver cannot be saved; the app takes CREDITOR_SAVE_FAILED as success. */
    private static void creditorSaved(Call call, Bank.Transfer transfer, JsonNode body) throws ApiError {
        if (!saveCreditor(call, transfer, body)) {
            String text = "The transfer is in the outbox, but a receiver with this name already exists";
            throw ApiError.action("CREDITOR_SAVE_FAILED", text, Call.obj("message", text));
        }
    }

    private static boolean nameTaken(Bank.Agreement agreement, String name) {
        for (Bank.Creditor creditor : agreement.creditors) {
            if (name != null && creditor.name.equalsIgnoreCase(name.trim())) {
                return true;
            }
        }
        return false;
    }

    /** The app's PaymentResourceCreditorAccount. */
    static Map<String, Object> creditorResource(Bank.Transfer transfer) {
        return Call.obj("paymentResourceType", "ACCOUNT", "id", transfer.creditorId, "message", transfer.creditorText,
                "creditorReference", transfer.creditorReference, "endToEndReference", transfer.endToEndReference);
    }

    static Map<String, Object> key(Bank.Transfer transfer) {
        return Call.obj("outboxId", transfer.id);
    }

    private static Bank.Transfer outboxTransfer(Call call, JsonNode key) throws ApiError {
        String id = AccountsApi.text(key, "outboxId");
        for (Map<String, Object> item : call.agreement().outbox) {
            if (item.get("id").equals(id)) {
                return (Bank.Transfer) item.get("transfer");
            }
        }
        throw ApiError.badRequest("entityKey", "No such payment in the outbox");
    }

    /** The outbox transfers an array of entity keys names. */
    private static List<Bank.Transfer> outboxTransfers(Call call) throws ApiError {
        List<Bank.Transfer> transfers = new ArrayList<>();
        for (JsonNode key : call.body()) {
            transfers.add(outboxTransfer(call, key));
        }
        if (transfers.isEmpty()) {
            throw ApiError.badRequest("entityKeys", "No payments chosen");
        }
        return transfers;
    }

    private static Bank.Receipt receipt(Call call) throws ApiError {
        for (Bank.Receipt receipt : call.agreement().receipts) {
            if (receipt.id.equals(call.param("id"))) {
                return receipt;
            }
        }
        throw ApiError.badRequest("id", "No such receipt");
    }

    private static int count(Bank.Receipt receipt, String status) {
        int n = 0;
        for (Bank.Transfer transfer : receipt.payments) {
            n += status.equals(transfer.status) ? 1 : 0;
        }
        return n;
    }

    private static Map<String, Object> amounts(Bank.Receipt receipt) {
        long total = 0, approved = 0, rejected = 0, received = 0, waiting = 0;
        for (Bank.Transfer transfer : receipt.payments) {
            total += transfer.amount;
            approved += "APPROVED".equals(transfer.status) ? transfer.amount : 0;
            rejected += "REJECTED".equals(transfer.status) ? transfer.amount : 0;
            received += "RECEIVED".equals(transfer.status) ? transfer.amount : 0;
            waiting += "WAITING".equals(transfer.status) ? transfer.amount : 0;
        }
        return Call.obj("total", Bank.amount(total, "DKK"), "approved", Bank.amount(approved, "DKK"),
                "rejected", Bank.amount(rejected, "DKK"), "received", Bank.amount(received, "DKK"), "waiting", Bank.amount(waiting, "DKK"));
    }

    // ---- creditor names and currencies

    private static Object giroCreditor(Call call) throws ApiError {
        String name = call.bank.giroCreditors.get(call.param("id"));
        if (name == null) {
            throw ApiError.badRequest("creditorId", "Unknown creditor number " + call.param("id"));
        }
        return Call.obj("name", name);
    }

    private static Object currencies(Call call) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Double> rate : call.bank.rates.entrySet()) {
            list.add(Call.obj("currencyCode", rate.getKey(),
                    "currencyRate", Call.obj("date", LocalDate.now().toString(), "rate", rate.getValue(), "unit", 100),
                    "localizedCurrencyName", call.bank.currencyNames.get(rate.getKey())));
        }
        return list;
    }
}
