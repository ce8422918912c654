// The bank server replacement for tests and the start: the in-memory bank (customers with PIN,
// agreements, accounts with balances and movements, devices), seeded with a small bank at start.
package dk.daldelia.bankserver;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public final class Bank {

    public static final int MAX_PIN_TRIES = 3;

    public final Map<String, Customer> customers = new LinkedHashMap<>();
    /** What status/operational/overview answers; a priority (e.g. 10 = hard block) makes it non-normal. */
    public final Map<String, Object> operationalStatus = Call.obj("title", null, "message", null, "activeFrom", null, "priority", null);
    /** Configuration names of the dashboard widgets the bank has switched off in the app. */
    public final List<String> disabledWidgets = new ArrayList<>();
    /** The last SMS the bank sent (the SMS gateway is a stand-in that prints it). */
    public String lastSmsCode;
    /** Danish banks by registration number (banks/{regNo}). */
    public final Map<String, String> banks = new LinkedHashMap<>();
    /** Giro/FI creditors by creditor number (miscellaneous/creditor/{id}). */
    public final Map<String, String> giroCreditors = new LinkedHashMap<>();
    /** Exchange rates: DKK per 100 units, by ISO code, with the currency's Danish name. */
    public final Map<String, Double> rates = new LinkedHashMap<>();
    public final Map<String, String> currencyNames = new LinkedHashMap<>();
    /** Spending categories and their sub-categories, by id. */
    public final Map<String, String> categories = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> subCategories = new LinkedHashMap<>();
    private long nextId = 1000;

    /** A new id for anything the bank creates (transfers, creditors, receipts). */
    public synchronized long nextId() {
        return ++nextId;
    }

    public static final class Customer {
        public final String userId;
        public final String name;
        public String pin;
        public final String phone;
        public int pinTries;
        public boolean mustChangePin;
        /** When true, logon/selectagreement wants a device token from an enabled device. */
        public boolean deviceRequired;
        public OffsetDateTime lastLogon;
        public final List<Agreement> agreements = new ArrayList<>();
        /** Keys of devices enabled with devices/pin, by device id. */
        public final Map<String, DeviceKey> devices = new LinkedHashMap<>();
        /** Keys registered with devices/biometric, by sha token. */
        public final Map<String, DeviceKey> biometricKeys = new LinkedHashMap<>();

        Customer(String userId, String name, String pin, String phone) {
            this.userId = userId;
            this.name = name;
            this.pin = pin;
            this.phone = phone;
        }

        public boolean isLocked() {
            return pinTries >= MAX_PIN_TRIES;
        }

        /** Refuses a wrong PIN (401) and locks the PIN after MAX_PIN_TRIES wrong ones (403). */
        public void checkPin(String given) throws ApiError {
            if (isLocked()) {
                throw ApiError.forbidden("Your PIN is locked after " + MAX_PIN_TRIES + " wrong attempts. Please contact your bank.");
            }
            if (!pin.equals(given)) {
                pinTries++;
                if (isLocked()) {
                    throw ApiError.forbidden("Your PIN is locked after " + MAX_PIN_TRIES + " wrong attempts. Please contact your bank.");
                }
                int left = MAX_PIN_TRIES - pinTries;
                throw ApiError.unauthorized("The PIN is wrong. " + left + (left == 1 ? " attempt" : " attempts") + " left.");
            }
            pinTries = 0;
        }
    }

    public static final class Agreement {
        public final String key;
        public final String number;
        public final String name;
        public final boolean own;
        public final String customerNumber;
        public final List<Account> accounts = new ArrayList<>();
        /** Credit card accounts (creditcardprovider/account/list); their movements are searched like accounts'. */
        public final List<Account> creditCards = new ArrayList<>();
        /** Items of the later areas, counted by miscellaneous/overview; each area owns its shape. */
        public final List<Map<String, Object>> outbox = new ArrayList<>();
        public final List<Map<String, Object>> epayments = new ArrayList<>();
        public final List<Map<String, Object>> threads = new ArrayList<>();
        public final List<Map<String, Object>> meetings = new ArrayList<>();
        public final List<Map<String, Object>> orders = new ArrayList<>();
        /** Transfers booked on a later date; executed by their date or by futurepayment/pay. */
        public final List<Transfer> futurePayments = new ArrayList<>();
        /** Saved receivers (creditors with one entry per saved account), names unique per agreement. */
        public final List<Creditor> creditors = new ArrayList<>();
        /** Batches of outbox payments the bank received (outbox/paypayments), newest first. */
        public final List<Receipt> receipts = new ArrayList<>();

        Agreement(String key, String number, String name, boolean own, String customerNumber) {
            this.key = key;
            this.number = number;
            this.name = name;
            this.own = own;
            this.customerNumber = customerNumber;
        }

        /** The account an id names, in any of the app's forms ("4711.100011", "47110000100011", ...). */
        public Account account(String id) {
            Account account = AccountsApi.findAccount(this, id);
            return accounts.contains(account) ? account : null;
        }
    }

    public static final class Account {
        public final String id;
        public final String regNo;
        public final String accountNo;
        public String name;
        public final String currency;
        /** Balance in minor units (øre). */
        public long balance;
        /** Shown in the mobile bank; false = one the customer may still enrol. */
        public boolean enrolled = true;
        public final List<Movement> movements = new ArrayList<>();
        /** Card reservations not yet booked; they lower the available amount. */
        public final List<Movement> reservations = new ArrayList<>();
        public boolean favorite;
        public boolean includedInSpending = true;
        /** Interest a year in per cent on a positive balance and on an overdraft. */
        public double creditRate;
        public double debitRate = 12.5;
        /** May be paid from in the app (a card account may not). */
        public boolean debitable = true;

        Account(String id, String regNo, String accountNo, String name, String currency) {
            this.id = id;
            this.regNo = regNo;
            this.accountNo = accountNo;
            this.name = name;
            this.currency = currency;
        }

        /** Books an amount (minor units, negative = out) and leaves a movement with the new balance. */
        public Movement book(LocalDate date, String text, long amount) {
            balance += amount;
            Movement movement = new Movement(date, text, amount, balance);
            movements.add(0, movement);
            return movement;
        }

        /** Books an amount under a spending category (id of a sub-category). */
        public Movement book(LocalDate date, String text, long amount, String subCategory) {
            Movement movement = book(date, text, amount);
            movement.subCategory = subCategory;
            return movement;
        }

        public long reserved() {
            long sum = 0;
            for (Movement reservation : reservations) {
                sum += -reservation.amount;
            }
            return sum;
        }

        public long available() {
            return balance - reserved();
        }

        public Movement movement(String id) {
            for (Movement movement : movements) {
                if (movement.id.equals(id)) {
                    return movement;
                }
            }
            return null;
        }
    }

    public static final class Movement {
        public final String id = Long.toString(ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_999_999_999L));
        public final LocalDate date;
        public final String text;
        public final long amount;
        public final long balance;
        /** The customer's own text (accounts/transactions/edittransactiontext); null = the bank's text. */
        public String ownText;
        /** Spending sub-category id (accounts/transactions/category), or null. */
        public String subCategory;

        Movement(LocalDate date, String text, long amount, long balance) {
            this.date = date;
            this.text = text;
            this.amount = amount;
            this.balance = balance;
        }
    }

    /** A transfer between accounts: waiting in the outbox, waiting for its date, or done. */
    public static final class Transfer {
        public final String id;
        public String debtorId;
        /** An own account id or "regNo.accountNo" of another bank account. */
        public String creditorId;
        public long amount;
        public String currency = "DKK";
        public LocalDate date;
        /** Text on the sender's account and on the receiver's. */
        public String debtorText;
        public String creditorText;
        public String creditorReference;
        public String endToEndReference;
        public String clearing = "Standard";
        /** Stopped future payments are kept but not executed. */
        public boolean stopped;
        public String status;

        public Transfer(String id) {
            this.id = id;
        }
    }

    public static final class Creditor {
        public final long id;
        public String name;
        public final List<CreditorEntry> entries = new ArrayList<>();

        Creditor(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** One saved receiving account of a creditor. */
    public static final class CreditorEntry {
        public final long id;
        public String description;
        public String accountId;
        public String message;
        /** The paying account, its text and the amount, as saved with the transfer. */
        public String debtorId;
        public String debtorText;
        public long amount;

        CreditorEntry(long id, String description, String accountId, String message) {
            this.id = id;
            this.description = description;
            this.accountId = accountId;
            this.message = message;
        }
    }

    /** A batch of outbox payments received by the bank. */
    public static final class Receipt {
        public final String id;
        public final OffsetDateTime received;
        public final List<Transfer> payments = new ArrayList<>();

        Receipt(String id, OffsetDateTime received) {
            this.id = id;
            this.received = received;
        }
    }

    public Creditor addCreditor(Agreement agreement, String name) {
        Creditor creditor = new Creditor(nextId(), name);
        agreement.creditors.add(creditor);
        return creditor;
    }

    public CreditorEntry addCreditorEntry(Creditor creditor, String description, String accountId, String message) {
        CreditorEntry entry = new CreditorEntry(nextId(), description, accountId, message);
        creditor.entries.add(entry);
        return entry;
    }

    public Receipt addReceipt(Agreement agreement) {
        Receipt receipt = new Receipt(Long.toString(nextId()), OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS));
        agreement.receipts.add(0, receipt);
        return receipt;
    }

    public static final class DeviceKey {
        public final String deviceId;
        public final String publicKey;
        public final String algorithm;

        DeviceKey(String deviceId, String publicKey, String algorithm) {
            this.deviceId = deviceId;
            this.publicKey = publicKey;
            this.algorithm = algorithm;
        }
    }

    /** The small bank every start begins with. */
    public static Bank seeded() {
        Bank bank = new Bank();
        LocalDate today = LocalDate.now();

        bank.banks.put("4711", "Daldelia Bank");
        bank.banks.put("1551", "Nordbanken");
        bank.banks.put("3000", "Vestjysk Andelskasse");
        bank.banks.put("9570", "Sparekassen Syd");
        bank.giroCreditors.put("85123459", "Elselskabet Øst A/S");
        bank.giroCreditors.put("87654311", "Vandværket I/S");
        String[][] rates = {{"DKK", "100.00", "Danske kroner"}, {"EUR", "745.90", "Euro"}, {"USD", "684.10", "Amerikanske dollar"},
                {"GBP", "868.25", "Britiske pund"}, {"SEK", "64.80", "Svenske kroner"}, {"NOK", "63.95", "Norske kroner"},
                {"CHF", "772.40", "Schweiziske franc"}, {"JPY", "4.52", "Japanske yen"}};
        for (String[] rate : rates) {
            bank.rates.put(rate[0], Double.parseDouble(rate[1]));
            bank.currencyNames.put(rate[0], rate[2]);
        }
        String[][] categories = {{"1", "Bolig", "11", "Husleje", "12", "El og vand"},
                {"2", "Mad og dagligvarer", "21", "Supermarked", "22", "Restaurant"},
                {"3", "Indtægter", "31", "Løn", "32", "Andre indtægter"},
                {"4", "Diverse", "41", "Overførsler", "42", "Andet"}};
        for (String[] category : categories) {
            bank.categories.put(category[0], category[1]);
            Map<String, String> subs = new LinkedHashMap<>();
            for (int i = 2; i < category.length; i += 2) {
                subs.put(category[i], category[i + 1]);
            }
            bank.subCategories.put(category[0], subs);
        }

        Customer jens = bank.add(new Customer("10000001", "Jens Hansen", "1234", "+4512345678"));
        jens.lastLogon = OffsetDateTime.now().minusDays(1).truncatedTo(ChronoUnit.MINUTES);
        Agreement a1 = add(jens, new Agreement("A1001", "1001", "Jens Hansen", true, "5000001"));
        Account salary = add(a1, new Account("4711.100011", "4711", "0000100011", "Lønkonto", "DKK"), 1_250_000);
        salary.book(today.minusDays(6), "Løn", 2_850_000, "31");
        salary.book(today.minusDays(4), "Husleje", -950_000, "11");
        salary.book(today.minusDays(1), "Netto", -34_550, "21");
        salary.reservations.add(new Movement(today, "Dankort Føtex", -12_995, 0));
        salary.favorite = true;
        Account savings = add(a1, new Account("4711.100029", "4711", "0000100029", "Opsparing", "DKK"), 5_000_000);
        savings.creditRate = 1.25;
        savings.debitRate = 0;
        a1.threads.add(Call.obj("id", "T1", "subject", "Velkommen til mobilbanken", "unread", true));
        Transfer electricity = new Transfer("O1");
        electricity.debtorId = salary.id;
        electricity.creditorId = "1551.3456789012";
        electricity.amount = 45_000;
        electricity.date = today;
        electricity.debtorText = "Elregning";
        electricity.creditorText = "Kunde 4471";
        a1.outbox.add(Call.obj("id", electricity.id, "transfer", electricity));
        Transfer saving = new Transfer("F1");
        saving.debtorId = salary.id;
        saving.creditorId = savings.id;
        saving.amount = 200_000;
        saving.date = today.plusDays(10);
        saving.debtorText = "Til opsparing";
        saving.creditorText = "Fra lønkonto";
        a1.futurePayments.add(saving);
        Account card = new Account("4711.900017", "4711", "0000900017", "Mastercard", "DKK");
        card.book(today.minusDays(2), "Restaurant Havnen", -125_000);
        card.debitRate = 17.9;
        card.debitable = false;
        a1.creditCards.add(card);
        Creditor landlord = bank.addCreditor(a1, "Udlejer");
        CreditorEntry rent = bank.addCreditorEntry(landlord, "Husleje", "3000.1234567", "Husleje");
        rent.debtorId = salary.id;
        rent.debtorText = "Husleje";
        rent.amount = 950_000;

        Customer karen = bank.add(new Customer("10000002", "Karen Nielsen", "2468", "+4523456789"));
        Agreement a2 = add(karen, new Agreement("A2001", "2001", "Karen Nielsen", true, "5000002"));
        add(a2, new Account("4711.200018", "4711", "0000200018", "Budgetkonto", "DKK"), 850_000);
        Account shared = add(a2, new Account("4711.200026", "4711", "0000200026", "Fælleskonto", "DKK"), 320_000);
        shared.enrolled = false;
        Agreement a3 = add(karen, new Agreement("A2002", "2002", "Nielsen Design ApS", false, "5000003"));
        add(a3, new Account("4711.300014", "4711", "0000300014", "Erhvervskonto", "DKK"), 12_000_000);

        Customer peter = bank.add(new Customer("10000003", "Peter Madsen", "1111", "+4534567890"));
        peter.mustChangePin = true;
        Agreement a4 = add(peter, new Agreement("A3001", "3001", "Peter Madsen", true, "5000004"));
        add(a4, new Account("4711.400010", "4711", "0000400010", "Lønkonto", "DKK"), 100_000);
        PaymentsApi.seed(bank, a1);
        PaymentAgreementsApi.seed(bank, a1);
        SavingsApi.seed(a1);
        return bank;
    }

    private Customer add(Customer customer) {
        customers.put(customer.userId, customer);
        return customer;
    }

    private static Agreement add(Customer customer, Agreement agreement) {
        customer.agreements.add(agreement);
        return agreement;
    }

    private static Account add(Agreement agreement, Account account, long openingBalance) {
        agreement.accounts.add(account);
        account.book(LocalDate.now().minusDays(30), "Primo saldo", openingBalance);
        return account;
    }

    /** The customer's agreement with this key, or null. */
    public static Agreement agreementOf(Customer customer, String key) {
        for (Agreement agreement : customer.agreements) {
            if (agreement.key.equals(key)) {
                return agreement;
            }
        }
        return null;
    }

    /** The device information and push token registered for a device (devices/*), or null. */
    public Map<String, Object> device(String deviceId) {
        return MessagesApi.device(this, deviceId);
    }

    /** Sends an SMS code through the stand-in gateway (printed, and kept in lastSmsCode). */
    public String sendSms(String phone) {
        return sendSms(phone, 6);
    }

    /** Sends an SMS code of this many digits. */
    public String sendSms(String phone, int digits) {
        lastSmsCode = String.format("%0" + digits + "d", ThreadLocalRandom.current().nextInt((int) Math.pow(10, digits)));
        System.out.println("[bank server] SMS to " + phone + ": code " + lastSmsCode);
        return lastSmsCode;
    }

    /** The app's model.Amount: value in minor units with scale 2 and the localized texts. */
    public static Map<String, Object> amount(long minor, String currency) {
        DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Call.LANGUAGE.get()));
        DecimalFormat rounded = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Call.LANGUAGE.get()));
        String text = format.format(minor / 100d);
        return Call.obj("value", minor, "scale", 2, "currency", currency, "localizedValue", text,
                "localizedValueWithCurrency", text + " " + currency,
                "roundedAmountWithCurrencySymbol", rounded.format(Math.round(minor / 100d)) + " kr.");
    }

    public static String dateTime(OffsetDateTime time) {
        return time == null ? null : time.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /** Monday to Friday except the Danish bank holidays. */
    public static boolean isBankingDay(LocalDate day) {
        if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            return false;
        }
        int md = day.getMonthValue() * 100 + day.getDayOfMonth();
        if (md == 101 || md == 605 || md == 1224 || md == 1225 || md == 1226 || md == 1231) {
            return false;
        }
        LocalDate easter = easterSunday(day.getYear());
        for (int offset : new int[] {-3, -2, 1, 39, 40, 50}) {
            if (day.equals(easter.plusDays(offset))) {
                return false;
            }
        }
        return true;
    }

    private static LocalDate easterSunday(int year) {
        int a = year % 19, b = year / 100, c = year % 100, d = b / 4, e = b % 4;
        int g = (8 * b + 13) / 25, h = (19 * a + b - d - g + 15) % 30, j = c / 4, k = c % 4;
        int m = (a + 11 * h) / 319, r = (2 * e + 2 * j - k - h + m + 32) % 7;
        int month = (h - m + r + 90) / 25, dayOfMonth = (h - m + r + month + 19) % 32;
        return LocalDate.of(year, month, dayOfMonth);
    }
}
