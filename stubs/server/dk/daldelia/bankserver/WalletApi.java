// The bank server replacement for tests and the start: the wallet paths (card overview with the
// virtual/tokenised cards of each card, signed block and unblock, deleting a token, Google Pay card
// data for push provisioning) and the find-us paths (branches and ATMs with coordinates), in the
// shapes of the app's wallet.model.Card and findus.model.Atm/Branch. The cards of an agreement are
// kept here, seeded the first time the agreement's cards are asked for.
package dk.daldelia.bankserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class WalletApi {

    /** The cards of each agreement (physical cards, each holding its virtual cards). */
    private static final Map<Bank.Agreement, List<CardState>> CARDS = Collections.synchronizedMap(new WeakHashMap<>());

    private static final String GOOGLE_PAY = "GOOGLEPAY";
    private static final ObjectMapper JSON = new ObjectMapper();

    private WalletApi() {
    }

    static final class CardState {
        final String id;
        final String type;
        final String primaryBrand;
        final String secondaryBrand;
        final String name;
        final String number;
        final String holder;
        final LocalDate expires;
        final Bank.Account account;
        boolean blocked;
        String blockedReason;
        boolean unblockedWithPhysicalCard;
        LocalDate statusDate = LocalDate.now().minusMonths(8);
        /** For a virtual card: its physical card, wallet and token. */
        CardState physical;
        String walletProvider;
        String walletId;
        String tokenReferenceId;
        boolean waiting;
        final List<CardState> virtualCards = new ArrayList<>();

        CardState(String id, String type, String primaryBrand, String secondaryBrand, String name, String number,
                  String holder, LocalDate expires, Bank.Account account) {
            this.id = id;
            this.type = type;
            this.primaryBrand = primaryBrand;
            this.secondaryBrand = secondaryBrand;
            this.name = name;
            this.number = number;
            this.holder = holder;
            this.expires = expires;
            this.account = account;
        }

        String lastDigits() {
            return number.substring(number.length() - 4);
        }

        boolean visa() {
            return "VISA".equals(primaryBrand);
        }
    }

    static void register(Router r) {
        r.secured("GET", "cards", 2, call -> {
            List<Object> list = new ArrayList<>();
            for (CardState card : cards(call)) {
                list.add(card(card));
            }
            return list;
        });
        r.secured("POST", "cards/{cardId}/block", 2, call -> {
            CardState card = cardOf(call);
            throw SigningApi.needed(call, "Spær kortet " + card.name + " (" + card.lastDigits() + ")", () -> {
                boolean done = !card.blocked && isCurrent(call, card);
                if (done) {
                    block(card, "BLOCKED_BY_WALLET_USER");
                    for (CardState virtual : card.virtualCards) {
                        if (!virtual.blocked) {
                            block(virtual, "PHYSICAL_CARD_BLOCKED");
                        }
                    }
                }
                return result(card, done, done ? "The card has been blocked" : "The card could not be blocked");
            });
        });
        r.secured("POST", "cards/{cardId}/unblock", 2, call -> {
            CardState card = cardOf(call);
            throw SigningApi.needed(call, "Ophæv spærring af kortet " + card.name + " (" + card.lastDigits() + ")", () -> {
                // A virtual card can only be opened again while its physical card is open.
                boolean done = card.blocked && isCurrent(call, card) && (card.physical == null || !card.physical.blocked);
                if (done) {
                    unblock(card);
                    card.unblockedWithPhysicalCard = false;
                    for (CardState virtual : card.virtualCards) {
                        if (virtual.blocked && "PHYSICAL_CARD_BLOCKED".equals(virtual.blockedReason)) {
                            unblock(virtual);
                            virtual.unblockedWithPhysicalCard = true;
                        }
                    }
                }
                return result(card, done, done ? "The card has been unblocked" : "The card could not be unblocked");
            });
        });
        r.secured("DELETE", "cards/{cardId}", 2, call -> {
            CardState card = cardOf(call);
            // Only a token (virtual card) can be deleted; the physical card stays.
            boolean done = card.physical != null;
            if (done) {
                card.physical.virtualCards.remove(card);
            }
            return result(card, done, done ? "The virtual card has been deleted" : "A physical card cannot be deleted");
        });
        r.secured("POST", "wallets/googlepay/cards", 1, WalletApi::googlePayCardData);

        // Find us: the bank's branches and ATMs (anyone may look them up).
        r.open("GET", "miscellaneous/branches", 1, call -> branches());
        r.open("GET", "miscellaneous/atms", 1, call -> atms());
    }

    /** The agreement's cards, seeded on first use: a debit card on each agreement, tokens and a Mastercard for the first. */
    private static List<CardState> cards(Call call) throws ApiError {
        Bank.Agreement agreement = call.agreement();
        List<CardState> cards = CARDS.get(agreement);
        if (cards == null) {
            cards = new ArrayList<>();
            Bank.Customer customer = call.customer();
            Bank bank = call.bank;
            LocalDate expires = LocalDate.now().plusYears(3).withDayOfMonth(1).plusMonths(1).minusDays(1);
            if (!agreement.accounts.isEmpty()) {
                Bank.Account first = agreement.accounts.get(0);
                CardState visa = new CardState("C" + bank.nextId(), "VISA_DANKORT", "VISA", "DANKORT", "Visa/Dankort",
                        "457110XXXXXX" + agreement.number, customer.name, expires, first);
                cards.add(visa);
                if (agreement.accounts.size() > 1) {
                    Bank.Account second = agreement.accounts.get(1);
                    cards.add(new CardState("C" + bank.nextId(), "MASTERCARD", "MASTER_CARD", null, "Mastercard Debit",
                            "522012XXXXXX" + second.accountNo.substring(second.accountNo.length() - 4), customer.name,
                            expires.plusYears(1), second));
                    addVirtual(bank, visa, "Google Pay", GOOGLE_PAY, "GPAY-" + customer.userId + "-PIXEL7", "9021");
                    addVirtual(bank, visa, "Garmin Pay", "GARMINPAY", "GARMIN-" + customer.userId, "6630");
                }
            }
            CARDS.put(agreement, cards);
        }
        return cards;
    }

    private static CardState addVirtual(Bank bank, CardState physical, String name, String provider, String walletId, String digits) {
        CardState virtual = new CardState("V" + bank.nextId(), "TOKENIZED_CARD", physical.primaryBrand, physical.secondaryBrand,
                name, "XXXXXXXXXXXX" + digits, physical.holder, physical.expires, physical.account);
        virtual.physical = physical;
        virtual.walletProvider = provider;
        virtual.walletId = walletId;
        virtual.tokenReferenceId = "DNITHE" + bank.nextId();
        physical.virtualCards.add(virtual);
        return virtual;
    }

    /** The card (physical or virtual) the path names, else 400. */
    private static CardState cardOf(Call call) throws ApiError {
        String id = call.param("cardId");
        for (CardState card : cards(call)) {
            if (card.id.equalsIgnoreCase(id)) {
                return card;
            }
            for (CardState virtual : card.virtualCards) {
                if (virtual.id.equalsIgnoreCase(id)) {
                    return virtual;
                }
            }
        }
        throw ApiError.badRequest("cardId", "You have no such card");
    }

    /** Still one of the agreement's cards when the signed change is carried out. */
    private static boolean isCurrent(Call call, CardState card) throws ApiError {
        List<CardState> cards = cards(call);
        return card.physical == null ? cards.contains(card) : cards.contains(card.physical) && card.physical.virtualCards.contains(card);
    }

    private static void block(CardState card, String reason) {
        card.blocked = true;
        card.blockedReason = reason;
        card.unblockedWithPhysicalCard = false;
        card.statusDate = LocalDate.now();
    }

    private static void unblock(CardState card) {
        card.blocked = false;
        card.blockedReason = null;
        card.statusDate = LocalDate.now();
    }

    /** A StatusMessage whose executionOutputObject carries {data: [{status, id}]} (the app's OutputObjectOTP). */
    private static Map<String, Object> result(CardState card, boolean success, String text) {
        Map<String, Object> status = Call.statusMessage(text);
        status.put("executionOutputObject", Call.obj("outputObject",
                Call.obj("data", List.of(Call.obj("status", success ? "SUCCESS" : "FAIL", "id", card.id)))));
        return status;
    }

    /** The app's wallet.model.Card. */
    private static Map<String, Object> card(CardState card) {
        boolean virtual = card.physical != null;
        String status = virtual ? (card.waiting ? "VIRTUAL_WAIT" : "VIRTUAL_ACTIVE") : card.blocked ? "BLOCKED" : "ISSUED";
        String masked = virtual ? "•••• " + card.lastDigits()
                : card.number.substring(0, 4) + " " + card.number.substring(4, 8) + " XXXX " + card.lastDigits();
        Map<String, Object> json = Call.obj("id", card.id, "isBlocked", card.blocked,
                "isUnblockedWithPhysicalCard", card.unblockedWithPhysicalCard,
                "cardNumber", masked, "primaryBrand", card.primaryBrand, "secondaryBrand", card.secondaryBrand,
                "cardName", card.name, "expiresDate", timestamp(card.expires, card.expires.format(DateTimeFormatter.ofPattern("MM/yy"))),
                "cardHolderName", card.holder, "cardType", card.type,
                "cardStatusType", status,
                "cardStatusLocalized", card.blocked ? "Spærret" : card.waiting ? "Afventer" : "Aktiv",
                "subtitle", virtual ? card.walletProvider : masked,
                "statusEffectiveDate", timestamp(card.statusDate, card.statusDate.toString()),
                "blockedReason", card.blockedReason,
                "phoneNumberDefault", "+4570101011", "phoneNumberDomestic", "70101011");
        if (virtual) {
            json.put("walletProvider", card.walletProvider);
            json.put("tokenBrand", card.primaryBrand);
            json.put("tokenReferenceId", card.tokenReferenceId);
            json.put("virtualCardNumber", masked);
            json.put("walletId", card.walletId);
            json.put("physicalCardId", card.physical.id);
            json.put("physicalCardType", card.physical.type);
            json.put("actions", Call.obj("isBlock", !card.blocked, "isUnblock", card.blocked && !card.physical.blocked,
                    "isDelete", true));
        } else {
            List<Object> virtualCards = new ArrayList<>();
            for (CardState token : card.virtualCards) {
                virtualCards.add(card(token));
            }
            json.put("virtualCards", virtualCards);
            json.put("walletEnrollable", card.blocked ? List.of() : List.of(Call.obj(
                    "walletId", GOOGLE_PAY + "-" + card.primaryBrand,
                    "tokenElementId", card.visa() ? "TOKEN_PROVIDER_VISA" : "TOKEN_PROVIDER_MASTERCARD",
                    "tokenBrand", card.primaryBrand, "cardReferenceId", card.id, "walletProvider", GOOGLE_PAY)));
            json.put("labelValuePairs", List.of(
                    AccountsApi.lvp("Kortnummer", masked),
                    AccountsApi.lvp("Kortholder", card.holder),
                    AccountsApi.lvp("Udløbsdato", card.expires.format(DateTimeFormatter.ofPattern("MM/yy"))),
                    AccountsApi.lvp("Konto", AccountsApi.localizedId(card.account) + " " + card.account.name),
                    AccountsApi.lvp("Status", card.blocked ? "Spærret" : "Aktiv")));
            json.put("actions", Call.obj("isBlock", !card.blocked, "isUnblock", card.blocked, "isDelete", false));
        }
        return json;
    }

    /** The app's wallet.model.Timestamp. */
    private static Map<String, Object> timestamp(LocalDate date, String display) {
        return Call.obj("timestamp", date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), "displayValue", display);
    }

    /**
     * wallets/googlepay/cards: the card data Google Pay needs to push-provision a physical card
     * (the opaque payment card is the stand-in encoding of the card, as the card scheme would
     * receive it). The token is kept as a waiting virtual card of the card.
     */
    private static Object googlePayCardData(Call call) throws Exception {
        JsonNode body = call.body();
        String cardId = AccountsApi.text(body, "cardId");
        CardState card = null;
        for (CardState candidate : cards(call)) {
            card = candidate.id.equalsIgnoreCase(cardId) ? candidate : card;
        }
        if (card == null) {
            throw ApiError.badRequest("cardId", "You have no such card");
        }
        if (card.blocked) {
            throw ApiError.badRequest("cardId", "A blocked card cannot be added to Google Pay");
        }
        String walletId = AccountsApi.text(body, "clientWalletAccountId") + "-" + AccountsApi.text(body, "clientDeviceId");
        CardState token = null;
        for (CardState virtual : card.virtualCards) {
            token = walletId.equals(virtual.walletId) && virtual.waiting ? virtual : token;
        }
        if (token == null) {
            token = addVirtual(call.bank, card, "Google Pay", GOOGLE_PAY, walletId, card.lastDigits());
            token.waiting = true;
        }
        // The opaque payment card here is only the Base64 of a plain JSON object holding the card
        // number, expiry, holder name and token reference, so it can be read back by decoding it.
        // The opaque payment card an issuer gives Google Pay for push provisioning is instead
        // encrypted for the card network's token service, which Google Pay passes on without
        // reading.
        String opc = Base64.getEncoder().encodeToString(JSON.writeValueAsString(Call.obj(
                "pan", card.number, "expiry", card.expires.format(DateTimeFormatter.ofPattern("MM/yy")),
                "name", card.holder, "tokenReferenceId", token.tokenReferenceId)).getBytes(StandardCharsets.UTF_8));
        Bank.Customer customer = call.customer();
        return Call.obj("cardId", card.id, "opc", opc,
                "cardNetwork", card.visa() ? "CARD_NETWORK_VISA" : "CARD_NETWORK_MASTERCARD",
                "tokenServiceProvider", card.visa() ? "TOKEN_PROVIDER_VISA" : "TOKEN_PROVIDER_MASTERCARD",
                "displayName", card.name, "lastDigits", card.lastDigits(),
                "userAddress", Call.obj("name", customer.name, "address1", "Bankgade 1", "address2", "",
                        "locality", "København K", "administrativeArea", "Hovedstaden", "postalCode", "1050",
                        "countryCode", "DK", "phoneNumber", customer.phone));
    }

    // ---- find us

    private static final String[][] BRANCHES = {
            // id, name, address, zip, city, lat, lon, phone, e-mail, Saturday hours
            {"B1", "Daldelia Bank København", "Bankgade 1", "1050", "København K", "55.6794", "12.5850", "+4570101010", "kbh@daldelia.dk", "10.00-13.00"},
            {"B2", "Daldelia Bank Aarhus", "Søndergade 20", "8000", "Aarhus C", "56.1527", "10.2039", "+4570101020", "aarhus@daldelia.dk", null},
            {"B3", "Daldelia Bank Odense", "Vestergade 45", "5000", "Odense C", "55.3959", "10.3833", "+4570101030", "odense@daldelia.dk", null}};

    private static final String[][] ATMS = {
            {"A1", "Hæveautomat Bankgade", "Bankgade 1, 1050 København K", "55.6795", "12.5852"},
            {"A2", "Hæveautomat Nørreport", "Frederiksborggade 2, 1360 København K", "55.6838", "12.5715"},
            {"A3", "Hæveautomat Søndergade", "Søndergade 20, 8000 Aarhus C", "56.1528", "10.2041"},
            {"A4", "Hæveautomat Odense Banegård", "Østre Stationsvej 27, 5000 Odense C", "55.4016", "10.3869"}};

    private static List<Object> branches() {
        List<Object> list = new ArrayList<>();
        for (String[] b : BRANCHES) {
            String weekday = "09.30-16.00";
            list.add(Call.obj("id", b[0], "name", b[1], "address", b[2], "zipcode", b[3], "city", b[4],
                    "latitude", Float.parseFloat(b[5]), "longitude", Float.parseFloat(b[6]),
                    "telephone", b[7], "telefax", null, "email", b[8],
                    "openingHoursMonday", weekday, "openingHoursTuesday", weekday, "openingHoursWednesday", weekday,
                    "openingHoursThursday", "09.30-17.30", "openingHoursFriday", weekday,
                    "openingHoursSaturday", b[9], "openingHoursSunday", null,
                    "openingHoursMondayForCash", "10.00-15.00", "openingHoursTuesdayForCash", "10.00-15.00",
                    "openingHoursWednesdayForCash", "10.00-15.00", "openingHoursThursdayForCash", "10.00-15.00",
                    "openingHoursFridayForCash", "10.00-15.00", "openingHoursSaturdayForCash", null,
                    "openingHoursSundayForCash", null, "openingHoursHolidayUrl", null));
        }
        return list;
    }

    private static List<Object> atms() {
        List<Object> list = new ArrayList<>();
        for (String[] a : ATMS) {
            list.add(Call.obj("id", a[0], "name", a[1], "address", a[2],
                    "latitude", Float.parseFloat(a[3]), "longitude", Float.parseFloat(a[4])));
        }
        return list;
    }
}
