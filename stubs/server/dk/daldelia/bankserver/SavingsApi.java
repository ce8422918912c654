// The bank server replacement for tests and the start: the custody deposits of an agreement with
// their holdings valued at the last price (deposit/list, deposit/depositcontent), and the effective
// mortgage loans at the mortgage institute (totalkredit/effectivemortgageloans), in the shapes of the
// app's deposit and totalkredit models.
package dk.daldelia.bankserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Serves the custody deposits, their holdings and the mortgage loans from fixed sample data kept
 * in memory for each agreement: seed gives an agreement the same two deposits and one loan every
 * time it is called, and an agreement that was never seeded gets empty lists. A real bank server
 * would read the customer's own custody and loan records instead.
 */
final class SavingsApi {

    /** A custody deposit and its holdings. */
    static final class Deposit {
        final String number;
        final String name;
        final List<Holding> holdings = new ArrayList<>();

        Deposit(String number, String name) {
            this.number = number;
            this.name = name;
        }

        long marketValue() {
            return holdings.stream().mapToLong(Holding::marketValue).sum();
        }
    }

    /** A security held: quantity times the last price (minor units). */
    static final class Holding {
        final String name;
        final String isin;
        final long quantity;
        final long price;

        Holding(String name, String isin, long quantity, long price) {
            this.name = name;
            this.isin = isin;
            this.quantity = quantity;
            this.price = price;
        }

        long marketValue() {
            return quantity * price;
        }
    }

    /** A mortgage loan: principal left, rate and the years left. */
    static final class MortgageLoan {
        final String number;
        final String property;
        final long debt;
        final String rate;
        final int yearsLeft;

        MortgageLoan(String number, String property, long debt, String rate, int yearsLeft) {
            this.number = number;
            this.property = property;
            this.debt = debt;
            this.rate = rate;
            this.yearsLeft = yearsLeft;
        }
    }

    private static final Map<Bank.Agreement, List<Deposit>> DEPOSITS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Bank.Agreement, List<MortgageLoan>> LOANS = Collections.synchronizedMap(new WeakHashMap<>());

    private SavingsApi() {
    }

    static void seed(Bank.Agreement agreement) {
        Deposit deposit = new Deposit("4711-0012345678", "Frie midler");
        deposit.holdings.add(new Holding("Novo Nordisk B", "DK0062498333", 20, 72_540));
        deposit.holdings.add(new Holding("Danske Invest Globale Aktier", "DK0010263052", 150, 18_275));
        Deposit pension = new Deposit("4711-0012345686", "Ratepension");
        pension.holdings.add(new Holding("Nykredit 1,5% 2053", "DK0009527376", 1_000, 8_512));
        deposits(agreement).add(deposit);
        deposits(agreement).add(pension);
        loans(agreement).add(new MortgageLoan("7423-981245", "Engvej 12, 8000 Aarhus C", 1_842_315_00L, "1,5 %", 24));
    }

    static void register(Router r) {
        r.secured("GET", "deposit/list", 1, call -> {
            List<Object> list = new ArrayList<>();
            for (Deposit deposit : deposits(call.agreement())) {
                list.add(Call.obj("label", deposit.name, "secondaryLabel", deposit.number, "group", false,
                        "entityKey", Call.obj("depositId", deposit.number)));
            }
            return list;
        });
        r.secured("POST", "deposit/depositcontent", 2, call -> {
            Deposit deposit = depositOf(call, AccountsApi.text(call.body(), "depositId"));
            List<Object> content = new ArrayList<>();
            for (Holding holding : deposit.holdings) {
                Map<String, Object> value = Bank.amount(holding.marketValue(), "DKK");
                content.add(Call.obj("label", holding.name, "marketValue", value, "depositDetailsModel", Call.obj(
                        "label", holding.name, "marketValue", value, "labelValuePairs", List.of(
                                AccountsApi.lvp("ISIN", holding.isin), AccountsApi.lvp("Antal", holding.quantity),
                                AccountsApi.lvp("Kurs", Bank.amount(holding.price, "DKK").get("localizedValue")),
                                AccountsApi.lvp("Kursværdi", value.get("localizedValueWithCurrency"))))));
            }
            Map<String, Object> total = Bank.amount(deposit.marketValue(), "DKK");
            return Call.obj("title", deposit.name, "label", deposit.number, "totalMarketValue", total,
                    "tradeAmount", Bank.amount(0, "DKK"), "depositContent", content, "labelValuePairs", List.of(
                            AccountsApi.lvp("Depot", deposit.number), AccountsApi.lvp("Navn", deposit.name),
                            AccountsApi.lvp("Kursværdi", total.get("localizedValueWithCurrency"))));
        });
        r.secured("GET", "totalkredit/effectivemortgageloans", 1, call -> {
            List<Object> list = new ArrayList<>();
            for (MortgageLoan loan : loans(call.agreement())) {
                Map<String, Object> debt = Bank.amount(-loan.debt, "DKK");
                list.add(Call.obj("title", loan.property, "amount", debt, "description", "Lån " + loan.number,
                        "details", List.of(AccountsApi.lvp("Lånenummer", loan.number), AccountsApi.lvp("Ejendom", loan.property),
                                AccountsApi.lvp("Restgæld", debt.get("localizedValueWithCurrency")),
                                AccountsApi.lvp("Rente", loan.rate), AccountsApi.lvp("Restløbetid", loan.yearsLeft + " år"))));
            }
            return list;
        });
    }

    private static Deposit depositOf(Call call, String number) throws ApiError {
        for (Deposit deposit : deposits(call.agreement())) {
            if (deposit.number.equals(number)) {
                return deposit;
            }
        }
        throw ApiError.badRequest("entityKey", "You have no such deposit");
    }

    private static List<Deposit> deposits(Bank.Agreement agreement) {
        return DEPOSITS.computeIfAbsent(agreement, k -> new ArrayList<>());
    }

    private static List<MortgageLoan> loans(Bank.Agreement agreement) {
        return LOANS.computeIfAbsent(agreement, k -> new ArrayList<>());
    }
}
