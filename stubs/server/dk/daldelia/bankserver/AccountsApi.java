// The bank server replacement for tests and the start: the accounts paths (account list, shared and
// enrollable accounts, names, terms, bank names, movements with reservations, movement details and
// own text, future payments with pay now / stop / restore / delete, clearing choices, spending
// categories, the spending overview by interval and the accounts it includes) over the in-memory
// Bank, in the shapes of the app's account and accounttransaction models; the credit cards of an
// agreement.
package dk.daldelia.bankserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AccountsApi {

    private AccountsApi() {
    }

    static void register(Router r) {
        r.secured("POST", "accounts/list/filter", 1, AccountsApi::accountList);
        r.secured("GET", "accounts/sharedfavouriteaccounts/list", 1, call -> {
            List<Object> groups = new ArrayList<>();
            for (Bank.Agreement other : call.customer().agreements) {
                if (other == call.agreement()) {
                    continue;
                }
                List<Object> accounts = new ArrayList<>();
                for (Bank.Account account : other.accounts) {
                    if (account.enrolled) {
                        Map<String, Object> json = account(account, accounts.size());
                        json.put("agreementId", other.key);
                        accounts.add(json);
                    }
                }
                groups.add(Call.obj("label", other.name, "accountModelList", accounts));
            }
            return Call.obj("sharedAgreementGroupList", groups);
        });
        r.secured("GET", "accounts/enrollable", 1, call -> {
            List<Object> list = new ArrayList<>();
            for (Bank.Account account : call.agreement().accounts) {
                if (!account.enrolled) {
                    list.add(Call.obj("id", account.id, "localizedAccountId", localizedId(account), "type", "ACCOUNT",
                            "name", account.name, "currency", account.currency, "entityKey", key(account)));
                }
            }
            return list;
        });
        r.secured("POST", "accounts/enrollable", 2, call -> {
            int enrolled = 0;
            for (JsonNode item : call.body()) {
                Bank.Account account = accountOf(call.agreement(), item.has("entityKey") ? item.get("entityKey") : item);
                if (account != null && !account.enrolled) {
                    account.enrolled = true;
                    enrolled++;
                }
            }
            if (enrolled == 0) {
                throw ApiError.badRequest("accounts", "None of these accounts can be added");
            }
            return Call.statusMessage(enrolled == 1 ? "The account has been added" : enrolled + " accounts have been added");
        });
        r.secured("POST", "accounts/names", 1, call -> {
            for (JsonNode item : call.body()) {
                Bank.Account account = ownAccount(call, item.get("entityKey"));
                String name = item.hasNonNull("name") ? item.get("name").asText().trim() : "";
                if (name.isEmpty() || name.length() > 34) {
                    throw ApiError.badRequest("name", "The name must be 1 to 34 characters");
                }
                account.name = name;
            }
            return null;
        });
        r.secured("POST", "accounts/terms", 1, call -> {
            Bank.Account account = ownAccount(call, call.body());
            List<Object> rows = new ArrayList<>();
            rows.add(lvp("Konto", localizedId(account)));
            rows.add(lvp("Navn", account.name));
            rows.add(lvp("Saldo", Bank.amount(account.balance, account.currency).get("localizedValueWithCurrency")));
            rows.add(lvp("Disponibelt", Bank.amount(account.available(), account.currency).get("localizedValueWithCurrency")));
            rows.add(lvp("Kreditrente", String.format(java.util.Locale.forLanguageTag("da"), "%.2f %%", account.creditRate)));
            rows.add(lvp("Debetrente", String.format(java.util.Locale.forLanguageTag("da"), "%.2f %%", account.debitRate)));
            return Call.obj("accountTermsPresentationModels", List.of(Call.obj("headerText", "Vilkår for " + account.name,
                    "accountTermsContextModels", rows.stream().map(row -> Call.obj("labelValuePair", row)).toArray())));
        });
        r.secured("GET", "banks/{regNo}", 1, call -> {
            String name = call.bank.banks.get(call.param("regNo"));
            if (name == null) {
                throw ApiError.badRequest("regNo", "Unknown registration number " + call.param("regNo"));
            }
            return Call.obj("name", name);
        });

        // Movements and reservations (creditcardprovider/ answers the same for a card account).
        r.secured("POST", "accounts/transactions/search", 5, AccountsApi::movements);
        r.secured("POST", "creditcardprovider/transactions/search", 1, AccountsApi::movements);
        r.secured("GET", "creditcardprovider/account/list", 1, call -> {
            List<Object> list = new ArrayList<>();
            for (Bank.Account card : call.agreement().creditCards) {
                list.add(account(card, list.size()));
            }
            return list;
        });
        r.secured("POST", "accounts/transactions/details", 1, call -> {
            Bank.Account account = ownAccount(call, call.body());
            return details(call.bank, account, movementOf(account, call.body()));
        });
        r.secured("POST", "accounts/transactions/edittransactiontext", 1, call -> {
            JsonNode key = call.body().get("entityKey");
            Bank.Account account = ownAccount(call, key);
            Bank.Movement movement = movementOf(account, key);
            String text = call.field("newOwnText");
            if (text != null && text.length() > 40) {
                throw ApiError.badRequest("newOwnText", "The text can be at most 40 characters");
            }
            movement.ownText = text == null || text.trim().isEmpty() ? null : text.trim();
            return Call.obj("details", details(call.bank, account, movement), "transaction", transaction(call.bank, account, movement));
        });

        // Future payments of an account.
        r.secured("POST", "futurepayment/list", 1, call -> {
            Bank.Account account = ownAccount(call, call.body());
            List<Object> payments = new ArrayList<>();
            long total = 0;
            long balance = account.balance;
            for (Bank.Transfer transfer : sortedFuture(call.agreement())) {
                long signed = signedAmount(account, transfer);
                if (signed == 0) {
                    continue;
                }
                balance += transfer.stopped ? 0 : signed;
                total += signed;
                Map<String, Object> item = futurePayment(transfer, account, balance);
                item.put("amount", Bank.amount(signed, transfer.currency));
                item.put("label", signed < 0 ? transfer.debtorText : transfer.creditorText);
                payments.add(item);
            }
            return Call.obj("payments", payments, "amountTotal", Bank.amount(total, account.currency));
        });
        r.secured("POST", "futurepayment/transferDetails", 1, AccountsApi::futurePaymentDetails);
        r.secured("POST", "futurepayment/paymentCardDetails", 1, AccountsApi::futurePaymentDetails);
        r.secured("POST", "futurepayment/delete", 2, call -> {
            Bank.Transfer transfer = futureOf(call, call.body());
            call.agreement().futurePayments.remove(transfer);
            return Call.statusMessage("The payment has been deleted");
        });
        r.secured("POST", "futurepayment/deactivate", 2, call -> {
            Bank.Transfer transfer = futureOf(call, call.body());
            if (transfer.stopped) {
                throw ApiError.badRequest("entityKey", "The payment is already stopped");
            }
            transfer.stopped = true;
            return Call.statusMessage("The payment has been stopped");
        });
        r.secured("POST", "futurepayment/reactivate", 2, call -> {
            Bank.Transfer transfer = futureOf(call, call.body());
            if (!transfer.stopped) {
                throw ApiError.badRequest("entityKey", "The payment is not stopped");
            }
            transfer.stopped = false;
            return Call.statusMessage("The payment will be carried out again");
        });
        r.secured("POST", "futurepayment/pay", 2, call -> {
            Bank.Transfer transfer = futureOf(call, call.body().get("paymentIdentification"));
            String clearing = call.field("clearingChoice");
            if (transfer.stopped) {
                throw ApiError.badRequest("entityKey", "A stopped payment must be restored before it can be paid");
            }
            if (!Bank.isBankingDay(LocalDate.now())) {
                throw ApiError.badRequest("paymentDate", "Payments can only be carried out on a banking day");
            }
            transfer.date = LocalDate.now();
            transfer.clearing = clearing == null || "Unknown".equals(clearing) ? "Standard" : clearing;
            TransfersApi.execute(call, transfer);
            call.agreement().futurePayments.remove(transfer);
            return Call.statusMessage("The payment has been carried out");
        });
        r.secured("GET", "payment/clearingChoices", 2, call -> {
            // Same-day clearing on banking days until 14:00, instant ("straks") always.
            boolean sameDay = Bank.isBankingDay(LocalDate.now()) && LocalTime.now().isBefore(LocalTime.of(14, 0));
            return Call.obj("straks", true, "sameDay", sameDay);
        });

        // Spending categories and recategorisation.
        r.secured("GET", "spending/categories", 1, call -> {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, String> category : call.bank.categories.entrySet()) {
                List<Object> subs = new ArrayList<>();
                for (Map.Entry<String, String> sub : call.bank.subCategories.get(category.getKey()).entrySet()) {
                    subs.add(Call.obj("id", Integer.parseInt(sub.getKey()), "label", sub.getValue()));
                }
                list.add(Call.obj("id", Integer.parseInt(category.getKey()), "label", category.getValue(), "subcategories", subs,
                        "icon", Call.obj("name", "accounts", "color", COLORS[Integer.parseInt(category.getKey()) % COLORS.length])));
            }
            return list;
        });
        r.secured("POST", "accounts/transactions/category", 1, call -> {
            JsonNode key = call.body().get("transactionEntityKey");
            Bank.Account account = ownAccount(call, key);
            Bank.Movement movement = movementOf(account, key);
            JsonNode sub = call.body().get("subCategoryEntityKey");
            String subId = sub == null ? null : text(sub, "subCategoryId");
            if (subId == null || categoryOf(call.bank, subId) == null) {
                throw ApiError.badRequest("subCategoryEntityKey", "No such category");
            }
            movement.subCategory = subId;
            return Call.obj("subCategoryId", Integer.parseInt(subId));
        });

        // Spending overview of the accounts included in it, per interval; the accounts it includes.
        r.secured("POST", "accounts/spendingoverview", 1, AccountsApi::spendingOverview);
        r.secured("POST", "accounts/spendingoverview/transactionsByCategory", 1, call -> {
            LocalDate from = LocalDate.now().minusDays(days(call.body().get("intervalEntityKey")));
            String subId = text(call.body().get("subCategoryEntityKey"), "subCategoryId");
            List<Object> list = new ArrayList<>();
            for (Bank.Account account : call.agreement().accounts) {
                for (Bank.Movement movement : account.movements) {
                    if (account.enrolled && account.includedInSpending && !movement.date.isBefore(from)
                            && subId != null && subId.equals(movement.subCategory)) {
                        list.add(transaction(call.bank, account, movement));
                    }
                }
            }
            return list;
        });
        r.secured("GET", "accounts", 2, AccountsApi::accountList);
        r.secured("POST", "accounts", 1, call -> {
            for (JsonNode item : call.body()) {
                Bank.Account account = ownAccount(call, item.has("accountKey") ? item.get("accountKey") : item.get("entityKey"));
                account.includedInSpending = item.has("isIncludedInSpending") ? item.get("isIncludedInSpending").asBoolean()
                        : item.path("includedInSpending").asBoolean();
            }
            return Call.statusMessage("The accounts of the spending overview have been saved");
        });
    }

    // ---- accounts

    private static Object accountList(Call call) throws ApiError {
        JsonNode filter = call.body();
        boolean credit = filter.path("includeCreditAccounts").asBoolean(true);
        boolean debit = filter.path("includeDebitAccounts").asBoolean(true);
        boolean onlyFavorites = filter.path("onlyFavorites").asBoolean(false);
        List<Object> list = new ArrayList<>();
        for (Bank.Account account : call.agreement().accounts) {
            // Every account here may be debited and credited; there are no loans.
            if (account.enrolled && (credit || debit) && (!onlyFavorites || account.favorite)) {
                list.add(account(account, list.size()));
            }
        }
        return list;
    }

    /** The app's AccountImpl. */
    static Map<String, Object> account(Bank.Account account, int sortNumber) {
        return Call.obj("id", account.id, "localizedAccountId", localizedId(account), "type", "ACCOUNT",
                "name", account.name, "currency", account.currency, "entityKey", key(account),
                "accountProperties", Call.obj("favorite", account.favorite, "canRename", true, "showAvailableAmount", true,
                        "creditable", true, "debitable", account.debitable, "mayQuery", true, "likvidityZone", false,
                        "includedInSpending", account.includedInSpending, "loan", false),
                "amount", Bank.amount(account.balance, account.currency),
                "availableAmount", Bank.amount(account.available(), account.currency),
                "reservedAmount", Bank.amount(account.reserved(), account.currency),
                "sortNumber", sortNumber);
    }

    static String localizedId(Bank.Account account) {
        return account.regNo + " " + account.accountNo;
    }

    static Map<String, Object> key(Bank.Account account) {
        return Call.obj("accountId", account.id);
    }

    /** The agreement's account this id names, in any of the app's forms ("4711.100011", "47110000100011", ...). */
    static Bank.Account findAccount(Bank.Agreement agreement, String id) {
        String[] wanted = normalize(id);
        List<Bank.Account> all = new ArrayList<>(agreement.accounts);
        all.addAll(agreement.creditCards);
        for (Bank.Account account : all) {
            String[] have = normalize(account.regNo + "." + account.accountNo);
            if (wanted != null && have[0].equals(wanted[0]) && have[1].equals(wanted[1])) {
                return account;
            }
        }
        return null;
    }

    /** {regNo, account number without leading zeros}, or null when the id is not an account number. */
    static String[] normalize(String id) {
        if (id == null) {
            return null;
        }
        String[] parts = id.trim().split("[^0-9]+");
        String reg;
        String number;
        if (parts.length == 2 && !parts[0].isEmpty()) {
            reg = parts[0];
            number = parts[1];
        } else if (parts.length == 1 && parts[0].length() > 4) {
            reg = parts[0].substring(0, 4);
            number = parts[0].substring(4);
        } else {
            return null;
        }
        number = number.replaceFirst("^0+", "");
        if (reg.length() > 4 || number.isEmpty() || number.length() > 10) {
            return null;
        }
        return new String[] {String.format("%4s", reg).replace(' ', '0'), number};
    }

    private static Bank.Account accountOf(Bank.Agreement agreement, JsonNode key) {
        return key == null ? null : findAccount(agreement, text(key, "accountId"));
    }

    /** The agreement's account an entity key ({accountId}) names, else 400. */
    static Bank.Account ownAccount(Call call, JsonNode key) throws ApiError {
        Bank.Account account = accountOf(call.agreement(), key);
        if (account == null) {
            throw ApiError.badRequest("entityKey", "You have no such account");
        }
        return account;
    }

    // ---- movements

    private static Object movements(Call call) throws ApiError {
        JsonNode body = call.body();
        Bank.Account account = ownAccount(call, body);
        LocalDate to = date(body.get("transactionsTo"), LocalDate.now());
        LocalDate from = date(body.get("transactionsFrom"), to.minusDays(30));
        List<Object> transactions = new ArrayList<>();
        for (Bank.Movement movement : account.movements) {
            if (!movement.date.isBefore(from) && !movement.date.isAfter(to)) {
                transactions.add(transaction(call.bank, account, movement));
            }
        }
        List<Object> reservations = new ArrayList<>();
        if (body.path("includeReservations").asBoolean(false)) {
            long calculated = account.balance;
            for (Bank.Movement reservation : account.reservations) {
                calculated += reservation.amount;
                reservations.add(Call.obj("amount", Bank.amount(reservation.amount, account.currency),
                        "calculatedAmount", Bank.amount(calculated, account.currency),
                        "labelValuePair", List.of(lvp("Tekst", reservation.text), lvp("Dato", reservation.date.toString()),
                                lvp("Beløb", Bank.amount(reservation.amount, account.currency).get("localizedValueWithCurrency"))),
                        "description", reservation.text,
                        "createDate", reservation.date.toString()));
            }
        }
        return Call.obj("totalReservationsAmount", Bank.amount(-account.reserved(), account.currency),
                "totalTransactions", account.movements.size(),
                "transactions", transactions, "reservations", reservations);
    }

    /** The app's TransactionImpl. */
    static Map<String, Object> transaction(Bank bank, Bank.Account account, Bank.Movement movement) {
        String[] category = categoryOf(bank, movement.subCategory);
        return Call.obj("entityKey", Call.obj("accountId", account.id, "transactionId", movement.id),
                "paymentDate", movement.date.toString(),
                "amount", Bank.amount(movement.amount, account.currency),
                "balance", Bank.amount(movement.balance, account.currency),
                "label", movement.ownText != null ? movement.ownText : movement.text,
                "originalText", movement.text,
                "categoryLabel", category == null ? null : category[0],
                "subCategoryLabel", category == null ? null : category[1]);
    }

    /** The app's TransactionDetailsImpl. */
    private static Map<String, Object> details(Bank bank, Bank.Account account, Bank.Movement movement) {
        Map<String, Object> details = transaction(bank, account, movement);
        List<Object> rows = new ArrayList<>();
        rows.add(lvp("Dato", movement.date.toString()));
        rows.add(lvp("Tekst", movement.text));
        if (movement.ownText != null) {
            rows.add(lvp("Egen tekst", movement.ownText));
        }
        rows.add(lvp("Beløb", Bank.amount(movement.amount, account.currency).get("localizedValueWithCurrency")));
        rows.add(lvp("Saldo", Bank.amount(movement.balance, account.currency).get("localizedValueWithCurrency")));
        rows.add(lvp("Konto", localizedId(account)));
        details.put("labelValuePair", rows);
        return details;
    }

    private static Bank.Movement movementOf(Bank.Account account, JsonNode key) throws ApiError {
        Bank.Movement movement = account.movement(text(key, "transactionId"));
        if (movement == null) {
            throw ApiError.badRequest("entityKey", "No such movement");
        }
        return movement;
    }

    /** {category label, sub-category label} of a sub-category id, or null. */
    private static String[] categoryOf(Bank bank, String subId) {
        if (subId == null) {
            return null;
        }
        for (Map.Entry<String, Map<String, String>> category : bank.subCategories.entrySet()) {
            String sub = category.getValue().get(subId);
            if (sub != null) {
                return new String[] {bank.categories.get(category.getKey()), sub};
            }
        }
        return null;
    }

    // ---- spending overview

    private static final String[] INTERVALS = {"30", "Seneste 30 dage", "90", "Seneste 3 måneder", "365", "Seneste år"};
    private static final String[] COLORS = {"1E88E5", "43A047", "FB8C00", "8E24AA", "E53935"};

    /** The days an interval key ({days}) spans; the first interval when none is given. */
    private static long days(JsonNode intervalKey) {
        String days = text(intervalKey, "days");
        return Long.parseLong(days == null ? INTERVALS[0] : days);
    }

    /** The app's SpendingOverview: income and expenses by category and sub-category of the included accounts. */
    private static Object spendingOverview(Call call) throws ApiError {
        long days = days(call.body());
        LocalDate from = LocalDate.now().minusDays(days);
        List<Object> actions = new ArrayList<>();
        String intervalLabel = null;
        for (int i = 0; i < INTERVALS.length; i += 2) {
            actions.add(Call.obj("entityKey", Call.obj("days", INTERVALS[i]), "label", INTERVALS[i + 1]));
            intervalLabel = INTERVALS[i].equals(Long.toString(days)) ? INTERVALS[i + 1] : intervalLabel;
        }
        List<Object> perspectives = new ArrayList<>();
        for (int sign : new int[] {1, -1}) {
            // category id -> sub-category id -> sum
            Map<String, Map<String, Long>> sums = new java.util.LinkedHashMap<>();
            long total = 0;
            for (Bank.Account account : call.agreement().accounts) {
                for (Bank.Movement movement : account.movements) {
                    String category = categoryIdOf(call.bank, movement.subCategory);
                    if (account.enrolled && account.includedInSpending && category != null && !movement.date.isBefore(from)
                            && Long.signum(movement.amount) == sign) {
                        sums.computeIfAbsent(category, k -> new java.util.LinkedHashMap<>()).merge(movement.subCategory, movement.amount, Long::sum);
                        total += movement.amount;
                    }
                }
            }
            List<Object> categories = new ArrayList<>();
            for (Map.Entry<String, Map<String, Long>> category : sums.entrySet()) {
                String color = COLORS[Integer.parseInt(category.getKey()) % COLORS.length];
                long sum = category.getValue().values().stream().mapToLong(Long::longValue).sum();
                int percentage = (int) Math.round(100.0 * sum / total);
                List<Object> subs = new ArrayList<>();
                for (Map.Entry<String, Long> sub : category.getValue().entrySet()) {
                    subs.add(Call.obj("categoryId", Integer.parseInt(sub.getKey()),
                            "label", call.bank.subCategories.get(category.getKey()).get(sub.getKey()),
                            "icon", Call.obj("name", "accounts", "color", color), "amount", Bank.amount(sub.getValue(), "DKK"),
                            "barometer", Call.obj("color", color, "percentage", (int) Math.round(100.0 * sub.getValue() / sum)),
                            "entityKey", Call.obj("categoryId", category.getKey(), "subCategoryId", sub.getKey())));
                }
                categories.add(Call.obj("icon", Call.obj("name", "accounts", "color", color),
                        "label", call.bank.categories.get(category.getKey()), "categoryId", Integer.parseInt(category.getKey()),
                        "entityKey", Call.obj("categoryId", category.getKey()), "graphIndex", categories.size(),
                        "subCategories", subs, "amount", Bank.amount(sum, "DKK"),
                        "barometer", Call.obj("color", color, "percentage", percentage),
                        "pieSlice", Call.obj("percentage", percentage, "percentageLabel", percentage + " %",
                                "outerColor", color, "innerColor", "FFFFFF")));
            }
            perspectives.add(Call.obj("amount", Bank.amount(total, "DKK"), "categories", categories,
                    "pieChart", Call.obj("perspectiveLabel", sign > 0 ? "Indtægter" : "Udgifter", "intervalLabel", intervalLabel)));
        }
        return Call.obj("perspectives", perspectives, "indexOfDefaultInterval", 0, "intervalPickerActions", actions);
    }

    private static String categoryIdOf(Bank bank, String subId) {
        for (Map.Entry<String, Map<String, String>> category : bank.subCategories.entrySet()) {
            if (subId != null && category.getValue().containsKey(subId)) {
                return category.getKey();
            }
        }
        return null;
    }

    // ---- future payments

    private static List<Bank.Transfer> sortedFuture(Bank.Agreement agreement) {
        List<Bank.Transfer> list = new ArrayList<>(agreement.futurePayments);
        list.sort((a, b) -> a.date.compareTo(b.date));
        return list;
    }

    /** The amount a transfer moves on this account: negative out, positive in, 0 when it does not touch it. */
    private static long signedAmount(Bank.Account account, Bank.Transfer transfer) {
        String[] self = normalize(account.regNo + "." + account.accountNo);
        String[] debtor = normalize(transfer.debtorId);
        String[] creditor = normalize(transfer.creditorId);
        if (java.util.Arrays.equals(self, debtor)) {
            return -transfer.amount;
        }
        return java.util.Arrays.equals(self, creditor) ? transfer.amount : 0;
    }

    /** The app's FuturePayment fields of a transfer. */
    private static Map<String, Object> futurePayment(Bank.Transfer transfer, Bank.Account account, long balanceAfter) {
        Map<String, Object> json = Call.obj("entityKey", Call.obj("futurePaymentId", transfer.id),
                "amount", Bank.amount(transfer.amount, transfer.currency),
                "creditorResource", TransfersApi.creditorResource(transfer),
                "debtorResource", Call.obj("paymentResourceType", "ACCOUNT", "id", transfer.debtorId, "message", transfer.debtorText),
                "paymentDate", transfer.date.toString(),
                "duplicateConfirmed", false,
                "isDeletable", !transfer.stopped, "isPayNowAvailable", !transfer.stopped, "isResumable", transfer.stopped,
                "isStoppable", !transfer.stopped);
        if (account != null) {
            json.put("calculatedAmount", Bank.amount(balanceAfter, account.currency));
        }
        return json;
    }

    private static Object futurePaymentDetails(Call call) throws ApiError {
        Bank.Transfer transfer = futureOf(call, call.body());
        Bank.Account debtor = findAccount(call.agreement(), transfer.debtorId);
        Map<String, Object> json = futurePayment(transfer, null, 0);
        json.put("label", transfer.debtorText);
        List<Object> rows = new ArrayList<>();
        rows.add(lvp("Fra konto", debtor == null ? transfer.debtorId : localizedId(debtor)));
        rows.add(lvp("Til konto", transfer.creditorId));
        rows.add(lvp("Beløb", Bank.amount(transfer.amount, transfer.currency).get("localizedValueWithCurrency")));
        rows.add(lvp("Dato", transfer.date.toString()));
        rows.add(lvp("Egen tekst", transfer.debtorText));
        rows.add(lvp("Tekst til modtager", transfer.creditorText));
        rows.add(lvp("Status", transfer.stopped ? "Stoppet" : "Afventer"));
        json.put("labelValuePair", rows);
        return json;
    }

    private static Bank.Transfer futureOf(Call call, JsonNode key) throws ApiError {
        String id = key == null ? null : text(key, "futurePaymentId");
        for (Bank.Transfer transfer : call.agreement().futurePayments) {
            if (transfer.id.equals(id)) {
                return transfer;
            }
        }
        throw ApiError.badRequest("entityKey", "No such future payment");
    }

    // ---- helpers

    /** The app's model.LabelValuePair. */
    static Map<String, Object> lvp(String label, Object value) {
        return Call.obj("label", label, "value", value == null ? "" : String.valueOf(value));
    }

    static String text(JsonNode node, String field) {
        return node != null && node.hasNonNull(field) ? node.get(field).asText() : null;
    }

    /** A date as the app sends it: "2024-05-06", [2024,5,6] (Joda LocalDate) or epoch millis. */
    static LocalDate date(JsonNode node, LocalDate otherwise) throws ApiError {
        if (node == null || node.isNull()) {
            return otherwise;
        }
        try {
            if (node.isArray()) {
                return LocalDate.of(node.get(0).asInt(), node.get(1).asInt(), node.get(2).asInt());
            }
            if (node.isNumber()) {
                return java.time.Instant.ofEpochMilli(node.asLong()).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
            }
            String text = node.asText();
            return LocalDate.parse(text.substring(0, Math.min(10, text.length())));
        } catch (Exception e) {
            throw ApiError.badRequest("date", "Not a date: " + node);
        }
    }
}
