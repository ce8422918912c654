// The bank server replacement for tests and the start: the payment-agreement paths (the overview
// grouped by type, per-type lists, summaries, details; reject, delete, block/unblock; regular
// transfers to own and third-party accounts with their options, executed on their dates;
// Betalingsservice create/edit; e-invoice agreement edit) over the in-memory Bank, in the shapes of
// the app's paymentagreement models.
package dk.daldelia.bankserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class PaymentAgreementsApi {

    /** One payment agreement; value holds the fields of the app's ValueObject* of its type. */
    static final class PaymentAgreement {
        final String id;
        final String type;
        /** ACTIVE, PENDING (proposed by the creditor, may be rejected) or BLOCKED (AvtaleGiro). */
        String status = "ACTIVE";
        String creditorName;
        final Map<String, Object> value = new LinkedHashMap<>();

        PaymentAgreement(String id, String type) {
            this.id = id;
            this.type = type;
        }
    }

    /** Type, path name, title and list API version of each kind of agreement. */
    private static final String[][] TYPES = {
            {"ECARD", "ecards", "e-kort", "1"},
            {"AVTALE_GIRO", "avtalegiro", "AvtaleGiro", "1"},
            {"BS", "betalingsservice", "Betalingsservice", "1"},
            {"REGULAR_TRANSFER", "regulartransfers", "Faste overførsler", "2"},
            {"REGULAR_TRANSFER_3RD_PARTY", "regular-transfers-3rd-party", "Faste betalinger", "1"},
            {"EINVOICE", "einvoices", "e-Faktura", "1"},
            {"EINVOICE_MASTER", "einvoice-master", "eFaktura-aftale", "1"}};

    private static final String[][] FREQUENCIES = {{"WEEKLY", "Hver uge"}, {"EVERY_SECOND_WEEK", "Hver 2. uge"},
            {"MONTHLY", "Hver måned"}, {"MONTHLY_ULTIMO", "Sidste bankdag i måneden"}, {"QUARTERLY", "Hvert kvartal"},
            {"HALF_YEARLY", "Hvert halve år"}, {"YEARLY", "Hvert år"}};

    /** Creditors that collect through Betalingsservice, by PBS number. */
    private static final Map<String, String> BS_CREDITORS = new LinkedHashMap<>();

    static {
        BS_CREDITORS.put("03456789", "Forsikringsselskabet Tryg A/S");
        BS_CREDITORS.put("04567891", "Telefonselskabet A/S");
        BS_CREDITORS.put("05678912", "Fitness Danmark");
    }

    private static final Map<Bank.Agreement, List<PaymentAgreement>> AGREEMENTS = Collections.synchronizedMap(new WeakHashMap<>());

    private PaymentAgreementsApi() {
    }

    static void register(Router r) {
        r.secured("GET", "payment/agreements/groupedByType", 2, call -> {
            List<Object> sections = new ArrayList<>();
            for (String[] type : TYPES) {
                List<Object> list = list(call, type[0]);
                if (!list.isEmpty()) {
                    sections.add(Call.obj("type", type[0], "title", type[2], "paymentAgreements", list));
                }
            }
            return Call.obj("availableActions", List.of("CREATE_REGULAR_TRANSFER", "CREATE_REGULAR_TRANSFER_TO_3RD_PARTY", "CREATE_BS"),
                    "allPaymentAgreements", sections);
        });
        r.secured("GET", "payment/agreements", 4, call -> {
            List<Object> all = new ArrayList<>();
            for (String[] type : TYPES) {
                all.addAll(list(call, type[0]));
            }
            return Call.obj("paymentAgreements", all);
        });
        r.secured("GET", "payment/agreements/summaries", 3, call -> {
            List<Object> summaries = new ArrayList<>();
            for (String[] type : TYPES) {
                int count = list(call, type[0]).size();
                if (count > 0) {
                    summaries.add(Call.obj("type", type[0], "title", type[2], "description", count + (count == 1 ? " aftale" : " aftaler")));
                }
            }
            return summaries;
        });
        for (String[] type : TYPES) {
            String path = "payment/agreements/" + type[1];
            r.secured("GET", path, Integer.parseInt(type[3]), call -> list(call, type[0]));
            r.secured("POST", path + "/details", 1, call -> details(find(call, type[0], call.body())));
            if (!type[0].equals("ECARD")) {
                r.secured("POST", path + "/delete", 2, call -> {
                    PaymentAgreement agreement = find(call, type[0], call.body());
                    agreements(call).remove(agreement);
                    return Call.statusMessage(type[2] + " til " + agreement.creditorName + " er slettet");
                });
                r.secured("PUT", path, 2, call -> put(call, type));
            }
        }
        r.secured("GET", "payment/agreements/regulartransfers/options", 1, PaymentAgreementsApi::options);
        r.secured("GET", "payment/agreements/regular-transfers-3rd-party/options", 1, PaymentAgreementsApi::options);
        r.secured("POST", "payment/agreements/regulartransfers", 2, call -> saveRegularTransfer(call, "REGULAR_TRANSFER", null));
        r.secured("POST", "payment/agreements/regular-transfers-3rd-party", 2,
                call -> saveRegularTransfer(call, "REGULAR_TRANSFER_3RD_PARTY", null));
        r.secured("POST", "payment/agreements/betalingsservice", 2, call -> saveBetalingsservice(call, null));
    }

    /** The seeded agreements of an agreement: a regular transfer, a Betalingsservice (and one proposed), an e-kort and an e-invoice. */
    static void seed(Bank bank, Bank.Agreement agreement) {
        List<PaymentAgreement> list = AGREEMENTS.computeIfAbsent(agreement, a -> new ArrayList<>());
        Bank.Account salary = agreement.accounts.get(0);
        Bank.Account savings = agreement.accounts.get(1);
        LocalDate first = PaymentsApi.bankingDay(LocalDate.now().withDayOfMonth(1).plusMonths(1));
        PaymentAgreement saving = new PaymentAgreement("PA" + bank.nextId(), "REGULAR_TRANSFER");
        saving.creditorName = savings.name;
        regularTransfer(saving, salary.id, savings.id, 150_000, "MONTHLY", first, null, "Til opsparing", "Fra lønkonto", null);
        list.add(saving);
        PaymentAgreement insurance = new PaymentAgreement("PA" + bank.nextId(), "BS");
        betalingsservice(insurance, salary.id, "03456789", "00001", "000000012345678");
        list.add(insurance);
        PaymentAgreement fitness = new PaymentAgreement("PA" + bank.nextId(), "BS");
        betalingsservice(fitness, salary.id, "05678912", "00002", "000000000004471");
        fitness.status = "PENDING";
        list.add(fitness);
        PaymentAgreement ecard = new PaymentAgreement("PA" + bank.nextId(), "ECARD");
        ecard.creditorName = "Elselskabet Nord A/S";
        ecard.value.put("fromAccount", salary.id);
        list.add(ecard);
        PaymentAgreement einvoice = new PaymentAgreement("PA" + bank.nextId(), "EINVOICE");
        einvoice.creditorName = "Telefonselskabet A/S";
        einvoice.value.put("phone", "12345678");
        einvoice.value.put("email", "jens@example.com");
        list.add(einvoice);
    }

    // ---- lists and details

    private static List<PaymentAgreement> agreements(Call call) throws ApiError {
        List<PaymentAgreement> list = AGREEMENTS.computeIfAbsent(call.agreement(), a -> new ArrayList<>());
        runDue(call, list);
        return list;
    }

    private static List<Object> list(Call call, String type) throws ApiError {
        List<Object> list = new ArrayList<>();
        for (PaymentAgreement agreement : agreements(call)) {
            if (agreement.type.equals(type)) {
                list.add(Call.obj("type", agreement.type, "entityKey", key(agreement), "title", agreement.creditorName,
                        "description", description(agreement), "detailsUrl", null));
            }
        }
        return list;
    }

    private static Map<String, Object> key(PaymentAgreement agreement) {
        return Call.obj("agreementId", agreement.id);
    }

    /** The agreement of this type an entity key (or a value object holding one) names. */
    private static PaymentAgreement find(Call call, String type, JsonNode key) throws ApiError {
        String id = AccountsApi.text(key, "agreementId");
        if (id == null) {
            id = AccountsApi.text(key == null ? null : key.path("entityKey"), "agreementId");
        }
        for (PaymentAgreement agreement : agreements(call)) {
            if (agreement.id.equals(id) && agreement.type.equals(type)) {
                return agreement;
            }
        }
        throw ApiError.badRequest("entityKey", "No such payment agreement");
    }

    private static String description(PaymentAgreement agreement) {
        String status = agreement.status.equals("PENDING") ? " (afventer godkendelse)" : agreement.status.equals("BLOCKED") ? " (spærret)" : "";
        switch (agreement.type) {
            case "REGULAR_TRANSFER":
            case "REGULAR_TRANSFER_3RD_PARTY":
                return Bank.amount((Long) agreement.value.get("amount"), "DKK").get("localizedValueWithCurrency") + ", "
                        + frequencyLabel((String) agreement.value.get("frequency")).toLowerCase() + status;
            case "BS":
                return "Kundenummer " + agreement.value.get("customerId") + status;
            case "EINVOICE":
                return agreement.value.get("email") + status;
            default:
                return "Fra konto " + agreement.value.get("fromAccount") + status;
        }
    }

    /** The app's PaymentAgreementDetails: label/value rows, the actions allowed now and the value object to edit. */
    private static Map<String, Object> details(PaymentAgreement agreement) {
        LinkedHashMap<String, String> rows = new LinkedHashMap<>();
        rows.put("Modtager", agreement.creditorName);
        Map<String, Object> value = valueObject(agreement);
        switch (agreement.type) {
            case "REGULAR_TRANSFER":
            case "REGULAR_TRANSFER_3RD_PARTY":
                rows.put("Fra konto", (String) agreement.value.get("fromAccount"));
                rows.put("Til konto", (String) agreement.value.get("toAccount"));
                rows.put("Beløb", (String) Bank.amount((Long) agreement.value.get("amount"), "DKK").get("localizedValueWithCurrency"));
                rows.put("Hyppighed", frequencyLabel((String) agreement.value.get("frequency")));
                rows.put("Næste betaling", (String) agreement.value.get("nextPaymentDate"));
                rows.put("Sidste betaling", agreement.value.get("lastPaymentDate") == null ? "Ingen slutdato"
                        : (String) agreement.value.get("lastPaymentDate"));
                rows.put("Egen tekst", (String) agreement.value.get("ownMessage"));
                rows.put("Tekst til modtager", (String) agreement.value.get("toMessage"));
                break;
            case "BS":
                rows.put("Fra konto", (String) agreement.value.get("fromAccount"));
                rows.put("PBS-nummer", (String) agreement.value.get("debitorId"));
                rows.put("Debitorgruppe", (String) agreement.value.get("debitorGroup"));
                rows.put("Kundenummer", (String) agreement.value.get("customerId"));
                break;
            case "ECARD":
                rows.put("Fra konto", (String) agreement.value.get("fromAccount"));
                break;
            case "EINVOICE":
                rows.put("Telefon", (String) agreement.value.get("phone"));
                rows.put("E-mail", (String) agreement.value.get("email"));
                break;
            default:
                for (Map.Entry<String, Object> field : agreement.value.entrySet()) {
                    rows.put(field.getKey(), String.valueOf(field.getValue()));
                }
        }
        rows.values().removeIf(java.util.Objects::isNull);
        rows.put("Status", agreement.status.equals("PENDING") ? "Afventer godkendelse" : agreement.status.equals("BLOCKED") ? "Spærret" : "Aktiv");
        List<String> actions = new ArrayList<>();
        if (agreement.status.equals("PENDING")) {
            actions.add("REJECT");
        } else if (!agreement.type.equals("ECARD")) {
            if (value != null && !agreement.status.equals("BLOCKED")) {
                actions.add("EDIT");
            }
            actions.add("DELETE");
            if (agreement.type.equals("AVTALE_GIRO")) {
                actions.add(agreement.status.equals("BLOCKED") ? "UNBLOCK" : "BLOCK");
            }
        }
        return Call.obj("type", agreement.type, "title", agreement.creditorName, "details", rows, "availableActions", actions,
                "valueObject", value);
    }

    /** The app's ValueObject* of the agreement's type, or null for a type that is not edited. */
    private static Map<String, Object> valueObject(PaymentAgreement agreement) {
        Map<String, Object> json = Call.obj("entityKey", key(agreement));
        switch (agreement.type) {
            case "REGULAR_TRANSFER":
            case "REGULAR_TRANSFER_3RD_PARTY":
                for (Map.Entry<String, Object> field : agreement.value.entrySet()) {
                    json.put(field.getKey(), field.getValue());
                }
                json.put("amount", Bank.amount((Long) agreement.value.get("amount"), "DKK"));
                String frequency = (String) agreement.value.get("frequency");
                json.put("frequency", Call.obj("id", frequency, "label", frequencyLabel(frequency)));
                json.put("fromAddress", null);
                return json;
            case "BS":
            case "EINVOICE":
                json.putAll(agreement.value);
                return json;
            case "AVTALE_GIRO":
                json.put("collectionText", agreement.value.get("collectionText"));
                json.put("amountLimit", Bank.amount((Long) agreement.value.getOrDefault("amountLimit", 0L), "DKK"));
                json.put("notification", agreement.value.getOrDefault("notification", false));
                return json;
            default:
                return null;
        }
    }

    // ---- changes

    /** PUT: ?action=REJECT / BLOCK / UNBLOCK on an entity key, or an edited value object. */
    private static Object put(Call call, String[] type) throws Exception {
        JsonNode body = call.body();
        String action = call.query("action");
        PaymentAgreement agreement = find(call, type[0], body);
        if ("REJECT".equals(action)) {
            if (!agreement.status.equals("PENDING")) {
                throw ApiError.badRequest("action", "Only an agreement waiting for your approval can be rejected");
            }
            agreements(call).remove(agreement);
            return Call.statusMessage(type[2] + " fra " + agreement.creditorName + " er afvist");
        }
        if ("BLOCK".equals(action) || "UNBLOCK".equals(action)) {
            if (!type[0].equals("AVTALE_GIRO")) {
                throw ApiError.badRequest("action", "Only an AvtaleGiro can be blocked");
            }
            agreement.status = "BLOCK".equals(action) ? "BLOCKED" : "ACTIVE";
            return Call.statusMessage(type[2] + " til " + agreement.creditorName + ("BLOCK".equals(action) ? " er spærret" : " er åbnet igen"));
        }
        if (action != null) {
            throw ApiError.badRequest("action", "Unknown action " + action);
        }
        if (agreement.status.equals("PENDING")) {
            throw ApiError.badRequest("action", "An agreement waiting for your approval can only be rejected");
        }
        switch (type[0]) {
            case "REGULAR_TRANSFER":
            case "REGULAR_TRANSFER_3RD_PARTY":
                return saveRegularTransfer(call, type[0], agreement);
            case "BS":
                return saveBetalingsservice(call, agreement);
            case "EINVOICE":
                String phone = AccountsApi.text(body, "phone");
                String email = AccountsApi.text(body, "email");
                if (phone != null && !phone.isEmpty() && !phone.replaceAll("[ +]", "").matches("[0-9]{8,15}")) {
                    throw ApiError.badRequest("phone", "The phone number is not valid");
                }
                if (email != null && !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw ApiError.badRequest("email", "The e-mail address is not valid");
                }
                agreement.value.put("phone", phone);
                agreement.value.put("email", email);
                return Call.statusMessage("e-Faktura-aftalen med " + agreement.creditorName + " er ændret");
            case "AVTALE_GIRO":
                agreement.value.put("collectionText", AccountsApi.text(body, "collectionText"));
                agreement.value.put("amountLimit", PaymentsApi.minor(body.path("amountLimit")));
                agreement.value.put("notification", body.path("notification").asBoolean(false));
                return Call.statusMessage("AvtaleGiro til " + agreement.creditorName + " er ændret");
            default:
                throw ApiError.badRequest("type", type[2] + " cannot be changed here");
        }
    }

    /** Creates (existing = null) or changes a regular transfer from the app's ValueObjectRegularTransfer. */
    private static Object saveRegularTransfer(Call call, String type, PaymentAgreement existing) throws Exception {
        JsonNode body = call.body();
        Bank.Agreement bankAgreement = call.agreement();
        Bank.Account from = AccountsApi.findAccount(bankAgreement, AccountsApi.text(body, "fromAccount"));
        if (from == null) {
            throw ApiError.badRequest("fromAccount", "Choose one of your own accounts to transfer from");
        }
        String toText = AccountsApi.text(body, "toAccount");
        String[] number = AccountsApi.normalize(toText);
        if (number == null) {
            throw ApiError.badRequest("toAccount", "The receiving account number is not valid");
        }
        Bank.Account ownTo = AccountsApi.findAccount(bankAgreement, toText);
        if (ownTo == null && !call.bank.banks.containsKey(number[0])) {
            throw ApiError.badRequest("toAccount", "Unknown registration number " + number[0]);
        }
        if (ownTo == from) {
            throw ApiError.badRequest("toAccount", "The receiving account must differ from the paying account");
        }
        long amount = PaymentsApi.minor(body.path("amount"));
        if (amount <= 0) {
            throw ApiError.badRequest("amount", "The amount must be more than 0");
        }
        String frequency = AccountsApi.text(body.path("frequency"), "id");
        if (frequencyLabel(frequency) == null) {
            throw ApiError.badRequest("frequency", "Choose how often the transfer is made");
        }
        LocalDate chosen = AccountsApi.date(body.get("nextPaymentDate"), null);
        if (chosen == null) {
            throw ApiError.badRequest("nextPaymentDate", "Choose the date of the next transfer");
        }
        LocalDate next = frequency.equals("MONTHLY_ULTIMO") ? lastBankingDay(chosen) : chosen;
        if (next.isBefore(firstBankingDay()) || !Bank.isBankingDay(next)) {
            throw ApiError.badRequest("nextPaymentDate", "The next transfer must be on a banking day from " + firstBankingDay());
        }
        // The app sends "" when the transfer has no end date.
        String lastText = AccountsApi.text(body, "lastPaymentDate");
        LocalDate last = lastText == null || lastText.isEmpty() ? null : AccountsApi.date(body.get("lastPaymentDate"), null);
        if (last != null && last.isBefore(next)) {
            throw ApiError.badRequest("lastPaymentDate", "The last transfer cannot be before the next one");
        }
        String ownMessage = AccountsApi.text(body, "ownMessage");
        String toMessage = AccountsApi.text(body, "toMessage");
        PaymentAgreement agreement = existing != null ? existing : new PaymentAgreement("PA" + call.bank.nextId(), type);
        SigningApi.Signed save = () -> {
            agreement.creditorName = ownTo != null ? ownTo.name : number[0] + " " + number[1];
            regularTransfer(agreement, from.id, ownTo != null ? ownTo.id : number[0] + "." + number[1], amount, frequency, next, last,
                    ownMessage, toMessage, AccountsApi.text(body, "creditorReference"));
            agreement.value.put("receipt", body.path("receipt").asBoolean(false));
            if (existing == null) {
                AGREEMENTS.computeIfAbsent(bankAgreement, a -> new ArrayList<>()).add(agreement);
            }
            return Call.statusMessage((existing == null ? "The regular transfer has been created" : "The regular transfer has been changed")
                    + "; next transfer " + next);
        };
        // Money to an account outside the agreement is signed; between own accounts it is not.
        if (ownTo == null) {
            throw SigningApi.needed(call, "Regular transfer of " + Bank.amount(amount, from.currency).get("localizedValueWithCurrency")
                    + " to " + number[0] + " " + number[1], save);
        }
        return save.run();
    }

    private static void regularTransfer(PaymentAgreement agreement, String from, String to, long amount, String frequency, LocalDate next,
                                        LocalDate last, String ownMessage, String toMessage, String creditorReference) {
        agreement.value.put("amount", amount);
        agreement.value.put("fromAccount", from);
        agreement.value.put("toAccount", to);
        agreement.value.put("frequency", frequency);
        agreement.value.put("nextPaymentDate", next.toString());
        agreement.value.put("lastPaymentDate", last == null ? null : last.toString());
        agreement.value.put("transferType", "SHORT");
        agreement.value.putIfAbsent("receipt", false);
        agreement.value.put("toMessage", toMessage);
        agreement.value.put("ownMessage", ownMessage);
        agreement.value.put("creditorReference", creditorReference);
        if (agreement.creditorName == null) {
            agreement.creditorName = to;
        }
    }

    /** Creates (existing = null) or changes a Betalingsservice agreement from the app's ValueObjectBetalingsservice; signed. */
    private static Object saveBetalingsservice(Call call, PaymentAgreement existing) throws Exception {
        JsonNode body = call.body();
        Bank.Agreement bankAgreement = call.agreement();
        Bank.Account from = AccountsApi.findAccount(bankAgreement, AccountsApi.text(body, "fromAccount"));
        if (from == null) {
            throw ApiError.badRequest("fromAccount", "Choose one of your own accounts to pay from");
        }
        String debitorId = digitsOrNull(AccountsApi.text(body, "debitorId"), 8);
        if (debitorId == null) {
            throw ApiError.badRequest("debitorId", "The PBS number has 8 digits");
        }
        String creditor = BS_CREDITORS.get(debitorId);
        if (creditor == null) {
            throw ApiError.badRequest("debitorId", "No creditor collects with PBS number " + debitorId);
        }
        String group = digitsOrNull(AccountsApi.text(body, "debitorGroup"), 5);
        if (group == null) {
            throw ApiError.badRequest("debitorGroup", "The debtor group has 5 digits");
        }
        String customer = digitsOrNull(AccountsApi.text(body, "customerId"), 15);
        if (customer == null) {
            throw ApiError.badRequest("customerId", "The customer number has up to 15 digits");
        }
        for (PaymentAgreement other : AGREEMENTS.computeIfAbsent(bankAgreement, a -> new ArrayList<>())) {
            if (other != existing && other.type.equals("BS") && debitorId.equals(other.value.get("debitorId"))
                    && group.equals(other.value.get("debitorGroup")) && customer.equals(other.value.get("customerId"))) {
                throw ApiError.badRequest("customerId", "You already have this Betalingsservice agreement");
            }
        }
        throw SigningApi.needed(call, "Betalingsservice agreement with " + creditor + " from " + from.name, () -> {
            PaymentAgreement agreement = existing != null ? existing : new PaymentAgreement("PA" + call.bank.nextId(), "BS");
            betalingsservice(agreement, from.id, debitorId, group, customer);
            if (existing == null) {
                AGREEMENTS.computeIfAbsent(bankAgreement, a -> new ArrayList<>()).add(agreement);
            }
            return Call.statusMessage(existing == null ? "The Betalingsservice agreement with " + creditor + " has been created"
                    : "The Betalingsservice agreement with " + creditor + " has been changed");
        });
    }

    private static void betalingsservice(PaymentAgreement agreement, String from, String debitorId, String group, String customer) {
        agreement.creditorName = BS_CREDITORS.get(debitorId);
        agreement.value.put("fromAccount", from);
        agreement.value.put("debitorId", debitorId);
        agreement.value.put("debitorGroup", group);
        agreement.value.put("customerId", customer);
    }

    /** The digits of text left-padded with zeros to length, or null when there are none or too many. */
    private static String digitsOrNull(String text, int length) {
        String digits = text == null ? "" : text.replaceAll("[^0-9]", "");
        if (digits.isEmpty() || digits.length() > length) {
            return null;
        }
        return "0".repeat(length - digits.length()) + digits;
    }

    // ---- regular transfer dates and execution

    /** The app's RegularTransferOptions: the frequencies (monthly by default) and a year of banking days. */
    private static Object options(Call call) {
        List<Object> frequencies = new ArrayList<>();
        for (String[] frequency : FREQUENCIES) {
            frequencies.add(Call.obj("frequency", Call.obj("id", frequency[0], "label", frequency[1]), "default", frequency[0].equals("MONTHLY")));
        }
        List<String> banking = new ArrayList<>();
        List<String> closed = new ArrayList<>();
        for (LocalDate day = firstBankingDay(); day.isBefore(LocalDate.now().plusYears(1)); day = day.plusDays(1)) {
            (Bank.isBankingDay(day) ? banking : closed).add(day.toString());
        }
        return Call.obj("frequencyModelList", frequencies, "bankingDaysModel",
                Call.obj("firstAvailableBankingDay", firstBankingDay().toString(), "noneBankingDays", closed, "bankingDays", banking));
    }

    private static LocalDate firstBankingDay() {
        return PaymentsApi.bankingDay(LocalDate.now().plusDays(1));
    }

    private static LocalDate lastBankingDay(LocalDate inMonth) {
        LocalDate day = inMonth.withDayOfMonth(inMonth.lengthOfMonth());
        while (!Bank.isBankingDay(day)) {
            day = day.minusDays(1);
        }
        return day;
    }

    private static String frequencyLabel(String id) {
        for (String[] frequency : FREQUENCIES) {
            if (frequency[0].equals(id)) {
                return frequency[1];
            }
        }
        return null;
    }

    private static LocalDate after(LocalDate date, String frequency) {
        switch (frequency) {
            case "WEEKLY":
                return date.plusWeeks(1);
            case "EVERY_SECOND_WEEK":
                return date.plusWeeks(2);
            case "MONTHLY_ULTIMO":
                return lastBankingDay(date.plusMonths(1));
            case "QUARTERLY":
                return PaymentsApi.bankingDay(date.plusMonths(3));
            case "HALF_YEARLY":
                return PaymentsApi.bankingDay(date.plusMonths(6));
            case "YEARLY":
                return PaymentsApi.bankingDay(date.plusYears(1));
            default:
                return PaymentsApi.bankingDay(date.plusMonths(1));
        }
    }

    /** Makes the regular transfers that have come due (a movement on both accounts) and moves them to their next date. */
    private static void runDue(Call call, List<PaymentAgreement> list) throws ApiError {
        LocalDate today = LocalDate.now();
        for (PaymentAgreement agreement : new ArrayList<>(list)) {
            if (!agreement.type.startsWith("REGULAR_TRANSFER") || !agreement.status.equals("ACTIVE")) {
                continue;
            }
            LocalDate next = LocalDate.parse((String) agreement.value.get("nextPaymentDate"));
            String lastText = (String) agreement.value.get("lastPaymentDate");
            LocalDate last = lastText == null ? null : LocalDate.parse(lastText);
            while (!next.isAfter(today) && (last == null || !next.isAfter(last))) {
                Bank.Transfer transfer = new Bank.Transfer("R" + call.bank.nextId());
                transfer.debtorId = (String) agreement.value.get("fromAccount");
                transfer.creditorId = (String) agreement.value.get("toAccount");
                transfer.amount = (Long) agreement.value.get("amount");
                transfer.date = today;
                String own = (String) agreement.value.get("ownMessage");
                String to = (String) agreement.value.get("toMessage");
                transfer.debtorText = own == null || own.isEmpty() ? "Fast overførsel til " + agreement.creditorName : own;
                transfer.creditorText = to == null || to.isEmpty() ? transfer.debtorText : to;
                try {
                    TransfersApi.execute(call, transfer);
                } catch (ApiError notCovered) {
                    // A transfer the account cannot cover is skipped, as the bank does.
                }
                next = after(next, (String) agreement.value.get("frequency"));
            }
            if (last != null && next.isAfter(last)) {
                list.remove(agreement);
            } else {
                agreement.value.put("nextPaymentDate", next.toString());
            }
        }
    }
}
