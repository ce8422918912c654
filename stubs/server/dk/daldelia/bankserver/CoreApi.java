// The bank server replacement for tests and the start: the start paths (operational status,
// launch pages and their images, site information, widget configuration, banking days, overview
// counts, cache invalidation, ping) and the bank's web content (shared session, third-party menu).
package dk.daldelia.bankserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class CoreApi {

    /** An 8x8 solid blue PNG: the launch pages' placeholder image. */
    private static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mOQj+/HihiGlgQAK05DQaNWeAcAAAAASUVORK5CYII=");

    private CoreApi() {
    }

    static void register(Router r) {
        r.open("GET", "status/operational/overview", 1, call -> call.bank.operationalStatus);
        r.open("POST", "launch/launch", 1, call -> Call.obj(
                "welcomePages", new Object[] {
                        page(call, "Velkommen", "<p>Din bank i lommen.</p>", "welcome1.png"),
                        page(call, "Overblik", "<p>Se konti, betal regninger og overfør penge.</p>", "welcome2.png")},
                "newsPages", new Object[] {
                        page(call, "Nyt i denne version", "<p>Log på med fingeraftryk.</p>", "news1.png")}));
        r.open("GET", "launch/images/{name}", 0, call -> new Call.Reply("image/png", PLACEHOLDER_PNG));
        r.open("GET", "miscellaneous/siteInformation", 1, call -> Call.obj(
                "bankRegistrationNumber", "4711",
                "bankConfiguration", Call.obj("ldbId", 47, "jurhreg", 11, "bankId", 4711, "telephone", "+4570101010"),
                "signUpUrl", call.baseUrl() + "signup",
                "requiredMinVersionAndroid", 0,
                "updateLinkAndroid", null,
                "siteId", "4711",
                "enableDisplayClearingChoice", true,
                "enableThirdPartyMenu", false,
                "enableCardBlock", true,
                "phoneNets", "+4570101011",
                "bannerLink", null,
                "phoneHotline", "+4570101012",
                "enableGooglePay", false,
                "bankMarketing", null,
                "country", Call.obj("currencyType", "DKK", "isoCountryCode", "DK", "localizedName", "Danmark"),
                "maxPaymentLimit", Bank.amount(50_000_000, "DKK"),
                "enableDisplayMyAdvisor", true,
                "enableDisplayMyAdvisorPic", false,
                "enableBiometricLogon", true,
                "disabledWidgets", new ArrayList<>(call.bank.disabledWidgets)));
        r.open("GET", "miscellaneous/widget/configuration", 1, call -> Call.obj(
                "deposit", true, "epayments", true, "snapCash", false, "blockCard", true, "paymentAgreement", true,
                "communication", true, "spendingOverview", true, "advisor", true, "currency", true,
                "accountTransactionList", true, "createTransactionList", true, "findUs", true, "outbox", true,
                "favorites", true, "custody", true, "markeds", true, "orders", true, "netmeeting", true,
                "totalkreditLoans", true, "userNotifications", true));
        r.open("GET", "miscellaneous/bankingdays", 1, call -> {
            LocalDate from = date(call.query("from"), LocalDate.now());
            LocalDate to = date(call.query("to"), from.plusYears(1));
            List<String> banking = new ArrayList<>();
            List<String> closed = new ArrayList<>();
            String first = null;
            for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
                if (Bank.isBankingDay(day)) {
                    banking.add(day.toString());
                    first = first == null ? day.toString() : first;
                } else {
                    closed.add(day.toString());
                }
            }
            return Call.obj("noneBankingDays", closed, "bankingDays", banking, "firstAvailableBankingDay", first);
        });
        r.secured("GET", "miscellaneous/overview", 3, call -> {
            Bank.Agreement agreement = call.agreement();
            int unread = count(agreement.threads, "unread");
            int enrollable = 0;
            for (Bank.Account account : agreement.accounts) {
                enrollable += account.enrolled ? 0 : 1;
            }
            return Call.obj("unreadMessageCount", unread, "outBoxCount", agreement.outbox.size(),
                    "eCardCount", agreement.epayments.size(), "newMessagesCount", unread,
                    "activeMeetingCount", MessagesApi.activeMeetings(call.bank, agreement),
                    "investmentActiveOrderCount", count(agreement.orders, "active"),
                    "enrollableAccountsCount", enrollable, "snapcashCount", 0);
        });
        r.open("POST", "cache/invalidate", 1, call -> null);
        // The key lets the bank's web pages (dashboard web widgets) join this app session; the app
        // sends it as a cookie "name=value".
        r.open("POST", "customcontent/sharedsession", 1, call -> {
            webClient(call);
            if (call.session.sharedSessionKey == null) {
                call.session.sharedSessionKey = UUID.randomUUID().toString().replace("-", "");
            }
            return Call.obj("sharedSessionKey", "SHAREDSESSION=" + call.session.sharedSessionKey);
        });
        r.open("POST", "customcontent/menu", 1, call -> {
            boolean danish = "da".equals(webClient(call));
            return new Object[] {
                    Call.obj("title", danish ? "Bolig" : "Housing", "endpoint", "https://www.partner.example/bolig",
                            "imageUrl", call.baseUrl() + "launch/images/menu1.png"),
                    Call.obj("title", danish ? "Forsikring" : "Insurance", "endpoint", "https://www.partner.example/forsikring",
                            "imageUrl", call.baseUrl() + "launch/images/menu2.png")};
        });
        r.open("GET", "ping", 0, call -> Call.obj());
        r.open("GET", "ping.json", 0, call -> Call.obj());
    }

    private static Map<String, Object> page(Call call, String title, String description, String image) {
        return Call.obj("title", title, "description", description,
                "resource", Call.obj("name", image, "url", call.baseUrl() + "launch/images/" + image));
    }

    /** Checks the SharedSessionRequest the web content calls send and answers its language. */
    private static String webClient(Call call) throws ApiError {
        for (String field : new String[] {"lang", "appVersion", "platform", "appVersionType"}) {
            if (call.field(field) == null) {
                throw ApiError.badRequest(field, "Missing " + field);
            }
        }
        return call.field("lang");
    }

    /** Items whose flag is true. */
    private static int count(List<Map<String, Object>> items, String flag) {
        int n = 0;
        for (Map<String, Object> item : items) {
            n += Boolean.TRUE.equals(item.get(flag)) ? 1 : 0;
        }
        return n;
    }

    private static LocalDate date(String iso8601, LocalDate otherwise) throws ApiError {
        try {
            return iso8601 == null ? otherwise : LocalDate.parse(iso8601.substring(0, Math.min(10, iso8601.length())));
        } catch (Exception e) {
            throw ApiError.badRequest("date", "Not an ISO-8601 date: " + iso8601);
        }
    }
}
