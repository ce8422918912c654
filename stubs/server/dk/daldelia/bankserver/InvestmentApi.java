// The bank server replacement for tests and the start: the investment paths (custodies and their
// holdings, movements and orders; market indexes, security search, quotes, details, price history,
// depth, dividends and sheets; buy and sell with prepare, signing and execution against the
// settlement account). Its state lives here, one seeded market per Bank.
package dk.daldelia.bankserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

final class InvestmentApi {

    private static final List<String> ALL_ORDER_TYPES = Arrays.asList("INSTANT", "MARKET", "ORDER", "LIMITORDER");
    private static final Map<String, String> ORDER_TYPE_NAMES = Map.of("INSTANT", "Straks-handel", "MARKET", "Markedsordre",
            "ORDER", "Bedst mulig", "LIMITORDER", "Limitordre");
    private static final String[][] TYPE_NAMES = {{"SHARE", "Aktier"}, {"BOND", "Obligationer"}, {"FUND", "Investeringsforeninger"}};
    /** Commission: 0.1 % of the market value, at least 29 kr. (øre). */
    private static final long MIN_COMMISSION = 2_900;
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final Map<Bank, Market> MARKETS = new WeakHashMap<>();

    static final class Security {
        final String id;
        final String isin;
        final String name;
        final String type;
        final String countryCode;
        final String currency;
        final String source;
        final int delay;
        /** Last price and yesterday's close in minor units of the currency (per 100 nominal for bonds). */
        long price;
        long previousClose;
        final String riskText;
        final String riskColor;
        final String fundTypeName;
        /** DKK per 100 units of the currency. */
        double rate = 100;
        /** Daily closes (minor units), oldest first, ending yesterday. */
        final List<long[]> history = new ArrayList<>();
        /** {epoch day, minor units per share}, newest first. */
        final List<long[]> dividends = new ArrayList<>();

        Security(String id, String isin, String name, String type, String countryCode, String currency, int delay,
                 long price, long previousClose, String riskText, String riskColor, String fundTypeName) {
            this.id = id;
            this.isin = isin;
            this.name = name;
            this.type = type;
            this.countryCode = countryCode;
            this.currency = currency;
            this.source = "SHARE".equals(type) || "BOND".equals(type) ? "XCSE" : "FUND";
            this.delay = delay;
            this.price = price;
            this.previousClose = previousClose;
            this.riskText = riskText;
            this.riskColor = riskColor;
            this.fundTypeName = fundTypeName;
        }

        boolean nominal() {
            return "BOND".equals(type);
        }

        /** The price a buyer pays (ask) or a seller gets (bid): 0.1 % from the last price, at least 1 øre. */
        long instant(boolean buy) {
            long spread = Math.max(1, price / 1000);
            return buy ? price + spread : price - spread;
        }
    }

    static final class Index {
        final String id;
        final String name;
        final String country;
        final String countryName;
        final String currency;
        final long previousClose;
        final List<Security> securities = new ArrayList<>();

        Index(String id, String name, String country, String countryName, String currency, long previousClose) {
            this.id = id;
            this.name = name;
            this.country = country;
            this.countryName = countryName;
            this.currency = currency;
            this.previousClose = previousClose;
        }

        /** Moves with its securities: yesterday's close times their mean change today. */
        long value() {
            double sum = 0;
            for (Security security : securities) {
                sum += (double) security.price / security.previousClose;
            }
            return Math.round(previousClose * sum / securities.size());
        }
    }

    static final class Custody {
        final String id;
        final String displayId;
        final String name;
        final String agreementKey;
        final String yieldAccountId;
        boolean closed;
        /** Quantity held of each security. */
        final Map<Security, Double> holdings = new LinkedHashMap<>();
        /** Executed trades, newest first. */
        final List<Trade> trades = new ArrayList<>();

        Custody(String id, String displayId, String name, String agreementKey, String yieldAccountId) {
            this.id = id;
            this.displayId = displayId;
            this.name = name;
            this.agreementKey = agreementKey;
            this.yieldAccountId = yieldAccountId;
        }
    }

    /** An executed buy or sell in a custody. */
    static final class Trade {
        final String orderNumber;
        final Security security;
        final boolean buy;
        final double quantity;
        final long price;
        final long marketValue;
        final long commission;
        final String accountId;
        final LocalDateTime time;

        Trade(String orderNumber, Security security, boolean buy, double quantity, long price, long marketValue, long commission,
              String accountId, LocalDateTime time) {
            this.orderNumber = orderNumber;
            this.security = security;
            this.buy = buy;
            this.quantity = quantity;
            this.price = price;
            this.marketValue = marketValue;
            this.commission = commission;
            this.accountId = accountId;
            this.time = time;
        }

        /** What the settlement account was booked (DKK øre, signed). */
        long settled() {
            return buy ? -(marketValue + commission) : marketValue - commission;
        }
    }

    static final class Order {
        final String id;
        final Custody custody;
        final Security security;
        final boolean buy;
        String orderType;
        double quantity;
        /** Limit price in minor units of the security's currency; null = best price. */
        Long limit;
        LocalDate expiration;
        String accountId;
        final LocalDateTime created = LocalDateTime.now().withNano(0);
        boolean completed;
        String status = "Aktiv";
        Trade trade;

        Order(String id, Custody custody, Security security, boolean buy) {
            this.id = id;
            this.custody = custody;
            this.security = security;
            this.buy = buy;
        }
    }

    /** The investment state of one Bank. */
    static final class Market {
        final Map<String, Security> securities = new LinkedHashMap<>();
        final Map<String, Index> indexes = new LinkedHashMap<>();
        final Map<String, Custody> custodies = new LinkedHashMap<>();
        final List<Order> orders = new ArrayList<>();
    }

    private InvestmentApi() {
    }

    static void register(Router r, Bank bank) {
        synchronized (MARKETS) {
            MARKETS.put(bank, seeded(bank));
        }
        // ---- custodies
        r.secured("GET", "investment/deposits/overview", 1, call -> {
            List<Object> deposits = new ArrayList<>();
            long total = 0, available = 0, change = 0, yesterday = 0;
            for (Custody custody : custodies(call)) {
                deposits.add(custodyDetails(call, custody));
                total += value(custody, false);
                yesterday += value(custody, true);
                Bank.Account account = call.agreement().account(custody.yieldAccountId);
                available += account == null ? 0 : account.available();
            }
            change = total - yesterday;
            return Call.obj("totalValue", Bank.amount(total, "DKK"), "availableBalance", Bank.amount(available, "DKK"),
                    "intradayChange", change(change, yesterday, "DKK"), "deposits", deposits);
        });
        r.secured("GET", "investment/deposits", 1, call -> {
            List<Object> list = new ArrayList<>();
            for (Custody custody : custodies(call)) {
                list.add(custodyModel(call, custody));
            }
            return list;
        });
        r.secured("GET", "investment/deposits/all", 1, call -> {
            List<Object> list = new ArrayList<>();
            for (Custody custody : custodies(call)) {
                list.add(Call.obj("deposit", custodyDetails(call, custody), "depositContentGroups", contentGroups(custody)));
            }
            return list;
        });
        r.secured("GET", "investment/deposits/accounts", 1, call -> {
            List<Object> list = new ArrayList<>();
            for (Bank.Account account : call.agreement().accounts) {
                if (account.enrolled) {
                    list.add(AccountsApi.account(account, list.size()));
                }
            }
            return list;
        });
        r.secured("GET", "investment/deposits/orders", 1, call -> {
            expire(call);
            List<Object> active = new ArrayList<>();
            List<Object> completed = new ArrayList<>();
            // The active orders, and under "Completed today" those traded today or expired at the end of yesterday.
            for (Order order : orders(call)) {
                if (!order.completed) {
                    active.add(orderListItem(order));
                } else if (LocalDate.now().equals(order.trade != null ? order.trade.time.toLocalDate() : order.expiration.plusDays(1))) {
                    completed.add(orderListItem(order));
                }
            }
            return Call.obj("active", active, "completed", completed);
        });
        r.secured("GET", "investment/deposits/security/{sdcId}", 1, call -> {
            Security security = security(call, decode(call.param("sdcId")));
            List<Object> list = new ArrayList<>();
            for (Custody custody : custodies(call)) {
                Double quantity = custody.holdings.get(security);
                if (quantity != null) {
                    list.add(Call.obj("deposit", custodyModel(call, custody), "quantity", quantity(quantity)));
                }
            }
            return list;
        });
        r.secured("GET", "investment/deposits/{id}", 1, call -> {
            Custody custody = custody(call, call.param("id"));
            return Call.obj("depositDetails", custodyDetails(call, custody), "depositContentGroups", contentGroups(custody));
        });
        r.secured("GET", "investment/deposits/{id}/transactions", 1, call -> {
            Custody custody = custody(call, call.param("id"));
            int start = Math.max(0, number(call.query("startIndex"), 0));
            int count = Math.max(0, number(call.query("count"), custody.trades.size()));
            List<Object> list = new ArrayList<>();
            for (int i = start; i < Math.min(custody.trades.size(), start + count); i++) {
                Trade trade = custody.trades.get(i);
                list.add(Call.obj("orderNumber", trade.orderNumber, "securityName", trade.security.name,
                        "countryCode", trade.security.countryCode, "transactionDate", timestamp(trade.time),
                        "stockPrice", Bank.amount(trade.price, trade.security.currency), "stockAmount", quantity(trade.quantity),
                        "transactionPrice", Bank.amount(-trade.settled(), "DKK"),
                        "transactionType", trade.buy ? "BUY" : "SELL", "transactionTypeText", trade.buy ? "Køb" : "Salg"));
            }
            return list;
        });
        r.secured("GET", "investment/deposits/{id}/transactions/{orderNumber}", 1, call -> {
            Custody custody = custody(call, call.param("id"));
            for (Trade trade : custody.trades) {
                if (trade.orderNumber.equals(call.param("orderNumber"))) {
                    return Call.obj("header", trade.security.name,
                            "subheader", (trade.buy ? "Køb " : "Salg ") + quantityText(trade.quantity) + " den " + trade.time.format(DAY),
                            "details", tradeDetails(call, custody, trade));
                }
            }
            throw ApiError.badRequest("orderNumber", "There is no such transaction in this custody");
        });
        // ---- orders
        r.secured("GET", "investment/deposits/{id}/orders", 1, call -> {
            Custody custody = custody(call, call.param("id"));
            expire(call);
            List<Object> list = new ArrayList<>();
            for (Order order : orders(call)) {
                if (order.custody == custody && !order.completed) {
                    list.add(orderListItem(order));
                }
            }
            return list;
        });
        r.secured("POST", "investment/deposits/{id}/orders/prepare", 1, call -> {
            Order order = order(call, call.body(), null);
            Map<String, Object> prepared = tradeOrder(call, order);
            prepared.put("details", orderDetails(call, order));
            return prepared;
        });
        r.secured("POST", "investment/deposits/{id}/orders", 2, call -> {
            Order order = order(call, call.body(), null);
            throw SigningApi.needed(call, (order.buy ? "Køb " : "Salg ") + quantityText(order.quantity) + " " + order.security.name, () -> {
                Order placed = order(call, call.body(), null);
                market(call).orders.add(0, placed);
                execute(call, placed);
                sync(call);
                return Call.obj("statusMsg", placed.completed ? "The order has been carried out" : "The order has been received",
                        "executionOutputObject", Call.obj("outputObject", tradeOrder(call, placed)));
            });
        });
        r.secured("PUT", "investment/deposits/{id}/orders", 2, call -> {
            Order existing = activeOrder(call, call.param("id"), AccountsApi.text(call.body(), "id"));
            Order changed = order(call, call.body(), existing);
            throw SigningApi.needed(call, "Ret ordre " + existing.id + ": " + existing.security.name, () -> {
                Order now = activeOrder(call, call.param("id"), existing.id);
                Order again = order(call, call.body(), now);
                now.orderType = again.orderType;
                now.quantity = again.quantity;
                now.limit = again.limit;
                now.expiration = again.expiration;
                now.accountId = again.accountId;
                execute(call, now);
                sync(call);
                return Call.obj("statusMsg", now.completed ? "The order has been changed and carried out" : "The order has been changed",
                        "executionOutputObject", Call.obj("outputObject", tradeOrder(call, now)));
            });
        });
        r.secured("GET", "investment/deposits/{depositId}/orders/{orderId}", 1, call -> {
            expire(call);
            Order order = anyOrder(call, call.param("depositId"), call.param("orderId"));
            Map<String, Object> details = tradeOrder(call, order);
            double traded = order.completed && order.trade != null ? order.trade.quantity : 0;
            double remaining = order.completed ? 0 : order.quantity;
            double progress = order.quantity == 0 ? 0 : 100 * traded / order.quantity;
            details.put("tradeStatistics", Call.obj("traded", quantity(traded), "remaining", quantity(remaining),
                    "progress", factor(progress)));
            details.put("details", orderDetails(call, order));
            details.put("deleteAllowed", !order.completed);
            details.put("editAllowed", !order.completed);
            return details;
        });
        r.secured("DELETE", "investment/deposits/{depositId}/orders/{orderId}", 2, call -> {
            Order order = activeOrder(call, call.param("depositId"), call.param("orderId"));
            market(call).orders.remove(order);
            sync(call);
            return Call.statusMessage("The order has been deleted");
        });
        // ---- market
        r.secured("GET", "investment/market/indexes", 1, call -> {
            List<Object> list = new ArrayList<>();
            for (Index index : market(call).indexes.values()) {
                list.add(index(index));
            }
            return list;
        });
        r.secured("GET", "investment/market/indexes/{id}", 1, call -> {
            Index index = market(call).indexes.get(call.param("id"));
            if (index == null) {
                throw ApiError.badRequest("id", "There is no such index");
            }
            List<Object> securities = new ArrayList<>();
            for (Security security : index.securities) {
                securities.add(securityModel(security));
            }
            return Call.obj("index", index(index), "securities", securities);
        });
        r.secured("GET", "investment/market/search/overview", 1, call -> {
            String q = decode(call.query("q"));
            List<Object> groups = new ArrayList<>();
            for (String[] type : TYPE_NAMES) {
                List<Security> found = search(call, type[0], q);
                if (!found.isEmpty()) {
                    groups.add(group(type, found, 3));
                }
            }
            return groups;
        });
        r.secured("GET", "investment/market/search/{type}", 1, call -> {
            for (String[] type : TYPE_NAMES) {
                if (type[0].equals(call.param("type"))) {
                    List<Security> found = search(call, type[0], call.query("q"));
                    return group(type, found, found.size());
                }
            }
            throw ApiError.badRequest("type", "Search one of SHARE, BOND or FUND");
        });
        r.secured("GET", "investment/market/securities/list/{source}/{ids}", 1, call -> {
            List<Object> list = new ArrayList<>();
            for (String id : decode(call.param("ids")).split(",")) {
                Security security = market(call).securities.get(id.trim());
                if (security != null && security.source.equals(call.param("source"))) {
                    list.add(securityModel(security));
                }
            }
            return list;
        });
        r.secured("GET", "investment/market/securities/{sdcId}/details", 2, call -> {
            Security security = security(call, decode(call.param("sdcId")));
            Map<String, Object> details = securityModel(security);
            LocalDateTime now = LocalDateTime.now().withNano(0);
            details.put("lastTraded", timestamp(now.minusSeconds(security.delay)));
            details.put("lastUpdated", timestamp(now));
            details.put("orderDepth", depth(security));
            details.put("properties", Call.obj("autoUpdate", security.delay == 0, "history", true));
            return details;
        });
        r.secured("GET", "investment/market/securities/{sdcId}/extra", 3, call -> {
            Security security = security(call, decode(call.param("sdcId")));
            List<Object> dividends = new ArrayList<>();
            for (long[] dividend : security.dividends) {
                dividends.add(Call.obj("date", timestamp(LocalDate.ofEpochDay(dividend[0]).atStartOfDay()),
                        "amount", Bank.amount(dividend[1], security.currency)));
            }
            List<Object> links = new ArrayList<>();
            links.add(Call.obj("title", "Faktaark", "url", call.baseUrl() + "investment/market/securities/" + security.id + "/sheets/fact"));
            if ("FUND".equals(security.type)) {
                links.add(Call.obj("title", "Central investorinformation", "url",
                        call.baseUrl() + "investment/market/securities/" + security.id + "/sheets/kiid"));
            }
            boolean instant = !"FUND".equals(security.type);
            return Call.obj("risk", Call.obj("description", security.riskText, "colorCode", security.riskColor),
                    "details", Arrays.asList(AccountsApi.lvp("ISIN", security.isin), AccountsApi.lvp("Valuta", security.currency),
                            AccountsApi.lvp("Markedsplads", security.source), AccountsApi.lvp("Gårsdagens luk", money(security.previousClose, security.currency))),
                    "dividends", dividends, "links", links,
                    "instantPrice", instant ? Call.obj("buy", priceLimit(security, true), "sell", priceLimit(security, false)) : null,
                    "information", security.nominal() ? "Kursen er pr. 100 nominelt." : null,
                    "tradeOptions", instant ? ALL_ORDER_TYPES : Arrays.asList("ORDER", "LIMITORDER"),
                    "unitType", security.nominal() ? "PART" : "UNIT", "unitSize", security.nominal() ? 100 : 1,
                    "fundTypeName", security.fundTypeName, "tradable", true);
        });
        r.secured("GET", "investment/market/securities/{id}/history", 1, call -> history(security(call, decode(call.param("id"))),
                number(call.query("period"), 1)));
        r.secured("GET", "investment/market/securities/{id}/sheets/{sheet}", 0, call -> {
            Security security = security(call, decode(call.param("id")));
            String html = "<html><body><h1>" + security.name + "</h1><p>ISIN " + security.isin + ", " + security.type
                    + ", kurs " + money(security.price, security.currency) + " " + security.currency + ", risiko: " + security.riskText
                    + ".</p></body></html>";
            return new Call.Reply("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        });
    }

    // ---- state

    private static Market market(Call call) {
        synchronized (MARKETS) {
            return MARKETS.get(call.bank);
        }
    }

    private static List<Custody> custodies(Call call) throws ApiError {
        String key = call.agreement().key;
        List<Custody> list = new ArrayList<>();
        for (Custody custody : market(call).custodies.values()) {
            if (custody.agreementKey.equals(key)) {
                list.add(custody);
            }
        }
        return list;
    }

    private static Custody custody(Call call, String id) throws ApiError {
        Custody custody = market(call).custodies.get(id);
        if (custody == null || !custody.agreementKey.equals(call.agreement().key)) {
            throw ApiError.badRequest("deposit", "You have no such custody");
        }
        return custody;
    }

    private static Security security(Call call, String id) throws ApiError {
        for (Security security : market(call).securities.values()) {
            if (security.id.equals(id) || security.isin.equals(id)) {
                return security;
            }
        }
        throw ApiError.badRequest("security", "There is no such security: " + id);
    }

    private static List<Order> orders(Call call) throws ApiError {
        String key = call.agreement().key;
        List<Order> list = new ArrayList<>();
        for (Order order : market(call).orders) {
            if (order.custody.agreementKey.equals(key)) {
                list.add(order);
            }
        }
        return list;
    }

    private static Order anyOrder(Call call, String depositId, String orderId) throws ApiError {
        Custody custody = custody(call, depositId);
        for (Order order : market(call).orders) {
            if (order.custody == custody && order.id.equals(orderId)) {
                return order;
            }
        }
        throw ApiError.badRequest("order", "There is no such order");
    }

    private static Order activeOrder(Call call, String depositId, String orderId) throws ApiError {
        Order order = anyOrder(call, depositId, orderId);
        if (order.completed) {
            throw ApiError.badRequest("order", "The order is no longer active (" + order.status + ") and cannot be changed");
        }
        return order;
    }

    /** The overview's investmentActiveOrderCount counts the agreement's active orders. */
    private static void sync(Call call) throws ApiError {
        Bank.Agreement agreement = call.agreement();
        agreement.orders.clear();
        for (Order order : orders(call)) {
            agreement.orders.add(Call.obj("id", order.id, "active", !order.completed));
        }
    }

    /** Active orders past their last day end as expired. */
    private static void expire(Call call) throws ApiError {
        for (Order order : orders(call)) {
            if (!order.completed && order.expiration != null && order.expiration.isBefore(LocalDate.now())) {
                order.completed = true;
                order.status = "Udløbet";
            }
        }
        sync(call);
    }

    // ---- trading

    /** An order from the app's TradeOrder JSON, checked field by field (for an edit: on top of the existing one). */
    private static Order order(Call call, JsonNode body, Order existing) throws ApiError {
        Custody custody = custody(call, existing != null ? existing.custody.id : call.param("id"));
        if (custody.closed) {
            throw ApiError.badRequest("deposit", "The custody is closed for trading");
        }
        Security security = existing != null ? existing.security : security(call, AccountsApi.text(body.path("security"), "id"));
        String tradeType = existing != null ? (existing.buy ? "BUY" : "SELL") : AccountsApi.text(body, "tradeType");
        if (!"BUY".equals(tradeType) && !"SELL".equals(tradeType)) {
            throw ApiError.badRequest("tradeType", "Choose buy or sell");
        }
        Order order = new Order(existing != null ? existing.id : Long.toString(call.bank.nextId()), custody, security, "BUY".equals(tradeType));
        order.orderType = AccountsApi.text(body, "orderType");
        if (!ALL_ORDER_TYPES.contains(order.orderType)) {
            throw ApiError.badRequest("orderType", "Choose an order type");
        }
        if ("INSTANT".equals(order.orderType) && "FUND".equals(security.type)) {
            throw ApiError.badRequest("orderType", security.name + " cannot be traded at an instant price");
        }
        Bank.Account account = AccountsApi.findAccount(call.agreement(), AccountsApi.text(body.path("account"), "id"));
        order.accountId = account != null ? account.id : custody.yieldAccountId;
        JsonNode amounts = body.path("orderAmount");
        Long price = minor(amounts.get("price"));
        if ("INSTANT".equals(order.orderType)) {
            if (price != null && price != security.instant(order.buy)) {
                throw ApiError.action("PRICE_CHANGED", "The price has changed to " + money(security.instant(order.buy), security.currency)
                        + ". Please check the order again.", null);
            }
        } else if (!"ORDER".equals(order.orderType)) {
            if (price == null || price <= 0) {
                throw ApiError.badRequest("price", "Enter a limit price");
            }
            order.limit = price;
            LocalDate expiration = AccountsApi.date(body.path("expiration").get("timestamp"), LocalDate.now().plusDays(30));
            if (expiration.isBefore(LocalDate.now())) {
                throw ApiError.badRequest("expiration", "The order must expire today or later");
            }
            order.expiration = expiration;
        }
        Long amount = minor(amounts.get("amount"));
        JsonNode quantity = amounts.path("quantity").get("quantity");
        if (amount != null && amount > 0) {
            // An amount in DKK buys as many whole units (bonds: whole kroner nominal) as it covers.
            long unitPrice = order.limit != null ? order.limit : security.instant(order.buy);
            order.quantity = Math.floor(amount / (unitPrice * security.rate / 100 / (security.nominal() ? 100 : 1)));
        } else if (quantity != null && quantity.asDouble() > 0) {
            order.quantity = quantity.asDouble();
        } else {
            throw ApiError.badRequest("quantity", "Enter a quantity or an amount");
        }
        if (order.quantity < 1 || (!security.nominal() && order.quantity != Math.floor(order.quantity))) {
            throw ApiError.badRequest("quantity", "The quantity must be a whole number of at least 1");
        }
        if (!order.buy) {
            double free = custody.holdings.getOrDefault(security, 0d);
            for (Order other : market(call).orders) {
                if (other.custody == custody && other.security == security && !other.buy && !other.completed && other != existing
                        && !other.id.equals(order.id)) {
                    free -= other.quantity;
                }
            }
            if (order.quantity > free) {
                throw ApiError.badRequest("quantity", "You can sell at most " + quantityText(Math.max(0, free)) + " " + security.name
                        + " from this custody");
            }
        } else {
            long total = dkk(security, order.limit != null ? order.limit : security.instant(true), order.quantity);
            total += commission(total);
            Bank.Account settlement = call.agreement().account(order.accountId);
            if (settlement.available() < total) {
                throw ApiError.badRequest("account", "There is not enough money on " + settlement.name + " for this order");
            }
        }
        return order;
    }

    /** Trades the order when the market allows: instant and best-price orders at once, limit orders when the limit is reached. */
    private static void execute(Call call, Order order) throws ApiError {
        long market = order.security.instant(order.buy);
        boolean reached = order.limit == null || (order.buy ? order.limit >= market : order.limit <= market);
        if (!reached) {
            return;
        }
        Bank.Account account = call.agreement().account(order.accountId);
        long value = dkk(order.security, market, order.quantity);
        long commission = commission(value);
        if (order.buy && account.available() < value + commission) {
            throw ApiError.badRequest("account", "There is not enough money on " + account.name + " for this order");
        }
        Trade trade = new Trade(order.id, order.security, order.buy, order.quantity, market, value, commission, account.id,
                LocalDateTime.now().withNano(0));
        account.book(LocalDate.now(), (order.buy ? "Køb " : "Salg ") + order.security.name, trade.settled());
        double held = order.custody.holdings.getOrDefault(order.security, 0d) + (order.buy ? order.quantity : -order.quantity);
        if (held > 0) {
            order.custody.holdings.put(order.security, held);
        } else {
            order.custody.holdings.remove(order.security);
        }
        order.custody.trades.add(0, trade);
        order.trade = trade;
        order.completed = true;
        order.status = "Handlet";
    }

    private static long commission(long value) {
        return Math.max(MIN_COMMISSION, Math.round(value * 0.001));
    }

    /** The DKK value (øre) of a quantity at a price in the security's currency. */
    private static long dkk(Security security, long price, double quantity) {
        return Math.round(price * quantity * security.rate / 100 / (security.nominal() ? 100 : 1));
    }

    /** A BaseAmount {value, scale} as minor units (scale 2), or null. */
    private static Long minor(JsonNode amount) {
        if (amount == null || amount.isNull() || !amount.has("value")) {
            return null;
        }
        return new java.math.BigDecimal(java.math.BigInteger.valueOf(amount.get("value").asLong()), amount.path("scale").asInt(0))
                .setScale(2, java.math.RoundingMode.HALF_UP).unscaledValue().longValue();
    }

    // ---- shapes

    /** The app's CustodyModel. */
    private static Map<String, Object> custodyModel(Call call, Custody custody) throws ApiError {
        Bank.Account account = call.agreement().account(custody.yieldAccountId);
        return Call.obj("id", custody.id, "name", custody.name, "displayId", custody.displayId,
                "yieldAccount", account == null ? null : AccountsApi.account(account, 0),
                "properties", Call.obj("closed", custody.closed, "tradeOptions", ALL_ORDER_TYPES));
    }

    /** The app's CustodyDetailsModel. */
    private static Map<String, Object> custodyDetails(Call call, Custody custody) throws ApiError {
        Map<String, Object> details = custodyModel(call, custody);
        Bank.Account account = call.agreement().account(custody.yieldAccountId);
        long value = value(custody, false);
        long yesterday = value(custody, true);
        details.put("availableBalance", Bank.amount(account == null ? 0 : account.available(), "DKK"));
        details.put("depositValue", Bank.amount(value, "DKK"));
        details.put("intradayChange", change(value - yesterday, yesterday, "DKK"));
        return details;
    }

    private static long value(Custody custody, boolean yesterday) {
        long sum = 0;
        for (Map.Entry<Security, Double> holding : custody.holdings.entrySet()) {
            Security security = holding.getKey();
            sum += dkk(security, yesterday ? security.previousClose : security.price, holding.getValue());
        }
        return sum;
    }

    /** The app's CustodyContentGroup[]: holdings by security type. */
    private static List<Object> contentGroups(Custody custody) {
        List<Object> groups = new ArrayList<>();
        for (String[] type : TYPE_NAMES) {
            List<Object> assets = new ArrayList<>();
            for (Map.Entry<Security, Double> holding : custody.holdings.entrySet()) {
                Security security = holding.getKey();
                if (security.type.equals(type[0])) {
                    assets.add(Call.obj("security", securityModel(security), "quantity", quantity(holding.getValue()),
                            "valueDefaultCurrency", Bank.amount(dkk(security, security.price, holding.getValue()), "DKK"),
                            "closingPrice", security.delay < 0));
                }
            }
            if (!assets.isEmpty()) {
                groups.add(Call.obj("securityType", type[0], "securityTypeLocalized", type[1], "depositAssets", assets));
            }
        }
        return groups;
    }

    /** The app's SecurityModel. */
    private static Map<String, Object> securityModel(Security security) {
        return Call.obj("id", security.id, "sdcIdentifier", security.id, "isin", security.isin, "countryCode", security.countryCode,
                "name", security.name, "delay", security.delay, "securityType", security.type, "source", security.source,
                "value", Bank.amount(security.price, security.currency),
                "intradayChange", change(security.price - security.previousClose, security.previousClose, security.currency));
    }

    private static Map<String, Object> index(Index index) {
        long value = index.value();
        return Call.obj("id", index.id, "name", index.name, "value", Bank.amount(value, index.currency),
                "intradayChange", change(value - index.previousClose, index.previousClose, index.currency),
                "countryCode", Call.obj("isoCountryCode", index.country, "localizedCountryName", index.countryName), "delay", 900);
    }

    private static List<Security> search(Call call, String type, String q) {
        String wanted = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        List<Security> found = new ArrayList<>();
        for (Security security : market(call).securities.values()) {
            if (security.type.equals(type) && (security.name.toLowerCase(Locale.ROOT).contains(wanted)
                    || security.isin.toLowerCase(Locale.ROOT).contains(wanted) || security.id.toLowerCase(Locale.ROOT).contains(wanted))) {
                found.add(security);
            }
        }
        return found;
    }

    /** The app's SecurityGroupModel with the first items of the results. */
    private static Map<String, Object> group(String[] type, List<Security> found, int items) {
        List<Object> list = new ArrayList<>();
        for (Security security : found.subList(0, Math.min(items, found.size()))) {
            list.add(securityModel(security));
        }
        return Call.obj("type", type[0], "localizedType", type[1], "results", found.size(), "items", list);
    }

    /** Five levels of bids and asks around the last price. */
    private static List<Object> depth(Security security) {
        List<Object> levels = new ArrayList<>();
        long tick = Math.max(1, security.price / 1000);
        Random random = new Random(security.id.hashCode());
        for (int level = 0; level < 5; level++) {
            double bidQuantity = 50 + random.nextInt(20) * 25;
            double askQuantity = 50 + random.nextInt(20) * 25;
            long bid = security.instant(false) - level * tick;
            long ask = security.instant(true) + level * tick;
            levels.add(Call.obj("bid", orderAmount(security, bidQuantity, bid), "ask", orderAmount(security, askQuantity, ask)));
        }
        return levels;
    }

    private static Map<String, Object> orderAmount(Security security, double quantity, Long price) {
        return Call.obj("quantity", quantity(quantity), "price", price == null ? null : Bank.amount(price, security.currency),
                "amount", price == null ? null : Bank.amount(Math.round(price * quantity / (security.nominal() ? 100 : 1)), security.currency));
    }

    private static Map<String, Object> priceLimit(Security security, boolean buy) {
        return Call.obj("value", Bank.amount(security.instant(buy), security.currency), "minimum", quantity(1),
                "maximum", quantity(security.nominal() ? 1_000_000 : 10_000));
    }

    /** The app's DataPoint[]: today's quarter-hours for period 1 (or less), else one close per banking day of the period. */
    private static List<Object> history(Security security, int period) {
        List<Object> points = new ArrayList<>();
        ZoneId zone = ZoneId.systemDefault();
        if (period <= 1) {
            LocalDateTime open = LocalDate.now().atTime(9, 0);
            LocalDateTime end = LocalDateTime.now().isBefore(open.plusHours(8)) ? LocalDateTime.now() : open.plusHours(8);
            long steps = Math.max(1, java.time.Duration.between(open, end).toMinutes() / 15);
            Random random = new Random(security.id.hashCode() + LocalDate.now().toEpochDay());
            for (int i = 0; i <= steps; i++) {
                double close = security.previousClose + (security.price - security.previousClose) * (double) i / steps
                        + (i == 0 || i == steps ? 0 : (random.nextDouble() - 0.5) * security.price / 400);
                points.add(Call.obj("timestamp", open.plusMinutes(15L * i).atZone(zone).toInstant().toEpochMilli(),
                        "close", Math.round(close) / 100d));
            }
            return points;
        }
        long first = LocalDate.now().minusDays(period).toEpochDay();
        for (long[] day : security.history) {
            if (day[0] >= first) {
                points.add(Call.obj("timestamp", LocalDate.ofEpochDay(day[0]).atTime(17, 0).atZone(zone).toInstant().toEpochMilli(),
                        "close", day[1] / 100d));
            }
        }
        points.add(Call.obj("timestamp", System.currentTimeMillis(), "close", security.price / 100d));
        return points;
    }

    /** The app's TradeOrder (also the start of PreOrderDetails and TradeOrderDetails). */
    private static Map<String, Object> tradeOrder(Call call, Order order) throws ApiError {
        Bank.Account account = call.agreement().account(order.accountId);
        return Call.obj("id", order.id, "security", securityModel(order.security), "orderAmount", orderAmount(order),
                "expiration", order.expiration == null ? null : timestamp(order.expiration.atStartOfDay()),
                "tradeType", order.buy ? "BUY" : "SELL", "deposit", custodyModel(call, order.custody),
                "account", AccountsApi.account(account, 0), "orderType", order.orderType);
    }

    private static Map<String, Object> orderAmount(Order order) {
        long price = order.trade != null ? order.trade.price : order.limit != null ? order.limit : order.security.instant(order.buy);
        Map<String, Object> amount = orderAmount(order.security, order.quantity, "ORDER".equals(order.orderType) && order.trade == null ? null : price);
        amount.put("amount", Bank.amount(dkk(order.security, price, order.quantity), "DKK"));
        return amount;
    }

    /** The app's TradeOrderListItem. */
    private static Map<String, Object> orderListItem(Order order) {
        return Call.obj("id", order.id, "security", securityModel(order.security), "orderAmount", orderAmount(order),
                "expiration", order.expiration == null ? null : timestamp(order.expiration.atStartOfDay()),
                "tradeType", order.buy ? "BUY" : "SELL", "depositId", order.custody.id, "orderType", order.orderType,
                "completed", order.completed);
    }

    private static List<Object> orderDetails(Call call, Order order) throws ApiError {
        long price = order.trade != null ? order.trade.price : order.limit != null ? order.limit : order.security.instant(order.buy);
        long value = order.trade != null ? order.trade.marketValue : dkk(order.security, price, order.quantity);
        long commission = order.trade != null ? order.trade.commission : commission(value);
        Bank.Account account = call.agreement().account(order.accountId);
        List<Object> rows = new ArrayList<>();
        rows.add(AccountsApi.lvp("Værdipapir", order.security.name));
        rows.add(AccountsApi.lvp("Handel", order.buy ? "Køb" : "Salg"));
        rows.add(AccountsApi.lvp("Ordretype", ORDER_TYPE_NAMES.get(order.orderType)));
        rows.add(AccountsApi.lvp("Antal", quantityText(order.quantity)));
        rows.add(AccountsApi.lvp(order.limit != null && order.trade == null ? "Kursgrænse" : "Kurs",
                "ORDER".equals(order.orderType) && order.trade == null ? "Bedst mulig (ca. " + money(price, order.security.currency) + ")"
                        : money(price, order.security.currency) + " " + order.security.currency));
        rows.add(AccountsApi.lvp("Kursværdi", money(value, "DKK") + " DKK"));
        rows.add(AccountsApi.lvp("Kurtage", money(commission, "DKK") + " DKK"));
        rows.add(AccountsApi.lvp("I alt", money(order.buy ? value + commission : value - commission, "DKK") + " DKK"));
        rows.add(AccountsApi.lvp("Depot", order.custody.name + " " + order.custody.displayId));
        rows.add(AccountsApi.lvp("Afregningskonto", account.name + " " + AccountsApi.localizedId(account)));
        if (order.expiration != null) {
            rows.add(AccountsApi.lvp("Gyldig til", order.expiration.format(DAY)));
        }
        rows.add(AccountsApi.lvp("Status", order.status));
        return rows;
    }

    private static List<Object> tradeDetails(Call call, Custody custody, Trade trade) {
        Bank.Account account = call.session.agreement.account(trade.accountId);
        return Arrays.asList(AccountsApi.lvp("Ordrenummer", trade.orderNumber), AccountsApi.lvp("ISIN", trade.security.isin),
                AccountsApi.lvp("Handelsdato", trade.time.format(DAY)), AccountsApi.lvp("Antal", quantityText(trade.quantity)),
                AccountsApi.lvp("Kurs", money(trade.price, trade.security.currency) + " " + trade.security.currency),
                AccountsApi.lvp("Kursværdi", money(trade.marketValue, "DKK") + " DKK"),
                AccountsApi.lvp("Kurtage", money(trade.commission, "DKK") + " DKK"),
                AccountsApi.lvp("Afregnet", money(trade.settled(), "DKK") + " DKK"),
                AccountsApi.lvp("Depot", custody.name + " " + custody.displayId),
                AccountsApi.lvp("Afregningskonto", account == null ? trade.accountId : account.name + " " + AccountsApi.localizedId(account)));
    }

    /** The app's Change: delta plus percentage of the base. */
    private static Map<String, Object> change(long delta, long base, String currency) {
        return Call.obj("delta", Bank.amount(delta, currency), "factor", factor(base == 0 ? 0 : 100d * delta / base));
    }

    private static Map<String, Object> factor(double percent) {
        String text = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Call.LANGUAGE.get())).format(percent);
        return Call.obj("factor", percent, "localized", text, "localizedWithPercent", text + " %");
    }

    private static Map<String, Object> quantity(double quantity) {
        return Call.obj("quantity", quantity, "localizedQuantity", quantityText(quantity));
    }

    private static String quantityText(double quantity) {
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Call.LANGUAGE.get())).format(quantity);
    }

    private static String money(long minor, String currency) {
        return (String) Bank.amount(minor, currency).get("localizedValue");
    }

    /** The app's investment Timestamp: epoch millis and a display text. */
    private static Map<String, Object> timestamp(LocalDateTime time) {
        return Call.obj("timestamp", time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), "displayValue",
                time.toLocalTime().equals(java.time.LocalTime.MIDNIGHT) ? time.format(DAY) : time.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")));
    }

    private static String decode(String raw) {
        return raw == null ? null : URLDecoder.decode(raw, StandardCharsets.UTF_8);
    }

    private static int number(String text, int otherwise) {
        try {
            return text == null ? otherwise : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    // ---- seed

    /** The market every start begins with: securities with five years of closes, indexes, custodies with holdings and orders. */
    private static Market seeded(Bank bank) {
        Market market = new Market();
        Object[][] securities = {
                {"NOVO-B", "DK0062498333", "Novo Nordisk B", "SHARE", "DK", "DKK", 900, 72_450L, 71_980L, "Høj", "FF0000", null},
                {"MAERSK-B", "DK0010244508", "A.P. Møller - Mærsk B", "SHARE", "DK", "DKK", 900, 1_125_000L, 1_131_500L, "Høj", "FF0000", null},
                {"CARL-B", "DK0010181759", "Carlsberg B", "SHARE", "DK", "DKK", 900, 84_620L, 84_100L, "Høj", "FF0000", null},
                {"DSV", "DK0060079531", "DSV", "SHARE", "DK", "DKK", 900, 148_250L, 149_900L, "Høj", "FF0000", null},
                {"VWS", "DK0061539921", "Vestas Wind Systems", "SHARE", "DK", "DKK", 0, 10_840L, 10_610L, "Høj", "FF0000", null},
                {"AAPL", "US0378331005", "Apple Inc.", "SHARE", "US", "USD", 900, 19_455L, 19_310L, "Høj", "FF0000", null},
                {"MSFT", "US5949181045", "Microsoft Corp.", "SHARE", "US", "USD", 900, 41_520L, 41_705L, "Høj", "FF0000", null},
                {"NYK-2053", "DK0009527376", "1,5% Nykredit 2053", "BOND", "DK", "DKK", 900, 8_512L, 8_505L, "Lav", "00A000", null},
                {"RD-2050", "DK0004615903", "1% Realkredit Danmark 2050", "BOND", "DK", "DKK", 900, 8_021L, 8_030L, "Lav", "00A000", null},
                {"SPI-GLOBAL", "DK0010263052", "Sparinvest Globale Aktier", "FUND", "DK", "DKK", -1, 21_340L, 21_190L, "Middel", "FFC000", "Aktiebaseret"},
                {"DI-INDEX", "DK0016306798", "Danske Invest Danmark Indeks", "FUND", "DK", "DKK", -1, 15_875L, 15_760L, "Middel", "FFC000", "Aktiebaseret"},
        };
        for (Object[] s : securities) {
            Security security = new Security((String) s[0], (String) s[1], (String) s[2], (String) s[3], (String) s[4], (String) s[5],
                    (Integer) s[6], (Long) s[7], (Long) s[8], (String) s[9], (String) s[10], (String) s[11]);
            security.rate = bank.rates.getOrDefault(security.currency, 100d);
            // Five years of closes, walked back from yesterday's close.
            Random random = new Random(security.id.hashCode());
            List<long[]> days = new ArrayList<>();
            double close = security.previousClose;
            for (LocalDate day = LocalDate.now().minusDays(1); !day.isBefore(LocalDate.now().minusYears(5)); day = day.minusDays(1)) {
                if (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY) {
                    days.add(new long[] {day.toEpochDay(), Math.max(1, Math.round(close))});
                    close = close / (1 + (random.nextGaussian() * ("BOND".equals(security.type) ? 0.002 : 0.015) + 0.0002));
                }
            }
            Collections.reverse(days);
            security.history.addAll(days);
            if ("SHARE".equals(security.type)) {
                for (int year = 0; year < 3; year++) {
                    security.dividends.add(new long[] {LocalDate.now().minusYears(year).withDayOfYear(80).toEpochDay(),
                            Math.round(security.previousClose * (0.02 - year * 0.002))});
                }
            }
            market.securities.put(security.id, security);
        }
        index(market, "OMXC25", "OMX Copenhagen 25", "DK", "Danmark", "DKK", 181_246L, "NOVO-B", "MAERSK-B", "CARL-B", "DSV", "VWS");
        index(market, "SPX", "S&P 500", "US", "USA", "USD", 605_142L, "AAPL", "MSFT");

        custody(bank, market, "D1001", "4711-0000501001", "Frit depot", "A1001", "4711-0000100011",
                "NOVO-B", 40d, "CARL-B", 15d, "AAPL", 20d, "NYK-2053", 100_000d, "SPI-GLOBAL", 120d);
        custody(bank, market, "D1002", "4711-0000501002", "Aktiesparekonto", "A1001", "4711-0000100029", "VWS", 150d, "DI-INDEX", 60d);
        custody(bank, market, "D2001", "4711-0000502001", "Depot", "A2001", "4711-0000200018", "DSV", 10d);
        custody(bank, market, "D3001", "4711-0000503001", "Virksomhedsdepot", "A2002", "4711-0000300014", "RD-2050", 500_000d);

        // An open limit order waiting below the market, so the orders list, edit and delete have one to work on.
        Order waiting = new Order("900001", market.custodies.get("D1001"), market.securities.get("MAERSK-B"), true);
        waiting.orderType = "LIMITORDER";
        waiting.quantity = 2;
        waiting.limit = 1_050_000L;
        waiting.expiration = LocalDate.now().plusDays(14);
        waiting.accountId = "4711-0000100011";
        market.orders.add(waiting);
        Bank.agreementOf(bank.customers.get("10000001"), "A1001").orders.add(Call.obj("id", waiting.id, "active", true));
        // The completed orders behind the seeded holdings.
        for (Custody custody : market.custodies.values()) {
            for (Trade trade : custody.trades) {
                Order done = new Order(trade.orderNumber, custody, trade.security, true);
                done.orderType = "ORDER";
                done.quantity = trade.quantity;
                done.accountId = trade.accountId;
                done.trade = trade;
                done.completed = true;
                done.status = "Handlet";
                market.orders.add(done);
            }
        }
        return market;
    }

    private static void index(Market market, String id, String name, String country, String countryName, String currency,
                              long previousClose, String... securityIds) {
        Index index = new Index(id, name, country, countryName, currency, previousClose);
        for (String securityId : securityIds) {
            index.securities.add(market.securities.get(securityId));
        }
        market.indexes.put(id, index);
    }

    /** A custody with holdings bought months ago (trades only; the seeded accounts already hold their balances). */
    private static void custody(Bank bank, Market market, String id, String displayId, String name, String agreementKey,
                                String yieldAccountId, Object... holdings) {
        Custody custody = new Custody(id, displayId, name, agreementKey, yieldAccountId);
        for (int i = 0; i < holdings.length; i += 2) {
            Security security = market.securities.get((String) holdings[i]);
            double quantity = (Double) holdings[i + 1];
            custody.holdings.put(security, quantity);
            long[] then = security.history.get(security.history.size() - 120 - i * 10);
            long value = dkk(security, then[1], quantity);
            custody.trades.add(new Trade(Long.toString(800_000 + bank.nextId()), security, true, quantity, then[1], value, commission(value),
                    yieldAccountId, LocalDate.ofEpochDay(then[0]).atTime(10, 30)));
        }
        custody.trades.sort((a, b) -> b.time.compareTo(a.time));
        market.custodies.put(id, custody);
    }
}
