// The bank server replacement for tests and the start: the paths of the contact areas over the
// in-memory Bank: message threads with the bank (list, read, reply, new thread, attachments up and
// down, calendar invites as .ics), notification subscriptions (list, create, update, delete,
// convert to app push, fee account), video meetings (list, join URL) and the device information
// and push token the app registers after log-in, in the shapes of the app's messagethread,
// messageservice, videomeeting and pushmessage models. Threads and meetings are the agreements'
// own lists (miscellaneous/overview counts them); the rest is kept here, seeded on first use.
package dk.daldelia.bankserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

final class MessagesApi {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<Bank, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    static final String BANK_STAFF = "Mette Larsen, Daldelia Bank";
    static final List<String> MIME_TYPES = List.of("application/pdf", "image/jpeg", "image/png", "image/gif",
            "text/plain", "text/calendar", "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    static final int MAX_FILE_SIZE = 10 * 1024 * 1024;
    private static final String[][] CATEGORIES = {{"1", "Generelt"}, {"2", "Lån og kredit"}, {"3", "Kort"},
            {"4", "Pension og opsparing"}};
    /** A meeting can be joined from 15 minutes before its start until its end. */
    private static final long JOIN_MINUTES_BEFORE = 15;
    /** The bank sends meeting times at UTC+2, the offset the app reads them in (videomeeting JSONDateTimeAdapter). */
    private static final java.time.ZoneOffset MEETING_OFFSET = java.time.ZoneOffset.ofHours(2);

    /** What this area keeps of a bank besides the agreements' threads and meetings. */
    static final class State {
        final Map<String, Document> documents = new HashMap<>();
        final Map<String, Document> downloads = new HashMap<>();
        final Map<String, Map<String, Object>> meetingLinks = new HashMap<>();
        final Map<Bank.Agreement, Subscriptions> subscriptions = new HashMap<>();
        /** Device information and push token by device id (devices/{id}, devices/tokens/{id}). */
        final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    }

    static final class Document {
        final String id = UUID.randomUUID().toString();
        final Bank.Agreement agreement;
        final String fileName;
        final String contentType;
        final byte[] bytes;

        Document(Bank.Agreement agreement, String fileName, String contentType, byte[] bytes) {
            this.agreement = agreement;
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    static final class Subscriptions {
        final List<Map<String, Object>> notifications = new ArrayList<>();
        final List<Map<String, Object>> convertable = new ArrayList<>();
        Bank.Account feeAccount;
    }

    private MessagesApi() {
    }

    static void register(Router r) {
        // Message threads.
        r.secured("GET", "communication/thread/list", 1, call -> {
            List<Map<String, Object>> threads = new ArrayList<>(threads(call));
            threads.sort((a, b) -> ((LocalDateTime) b.get("date")).compareTo((LocalDateTime) a.get("date")));
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> thread : threads) {
                list.add(Call.obj("entityKey", Call.obj("threadId", thread.get("id")),
                        "date", thread.get("date").toString(), "subject", thread.get("subject"),
                        "category", thread.get("category"), "read", !Boolean.TRUE.equals(thread.get("unread"))));
            }
            return list;
        });
        r.secured("POST", "communication/message/list", 2, call -> {
            Map<String, Object> thread = thread(call, AccountsApi.text(call.body(), "threadId"));
            // Reading the thread marks it read; the overview's unread count follows.
            thread.put("unread", false);
            List<Object> messages = new ArrayList<>();
            Set<String> attendees = new LinkedHashSet<>();
            for (Map<String, Object> message : messages(thread)) {
                List<Object> attachments = new ArrayList<>();
                for (Document document : documents(state(call.bank), message)) {
                    attachments.add(Call.obj("fileName", document.fileName, "documentId", document.id));
                }
                messages.add(Call.obj("message", message.get("message"), "username", message.get("username"),
                        "customer", message.get("customer"), "date", message.get("date").toString(),
                        "attachments", attachments));
                if (!Boolean.TRUE.equals(message.get("customer"))) {
                    attendees.add((String) message.get("username"));
                }
            }
            if (attendees.isEmpty()) {
                attendees.add(BANK_STAFF);
            }
            return Call.obj("messages", messages, "attendees", attendees);
        });
        r.secured("POST", "communication/message/create", 1, call -> {
            JsonNode key = call.body().get("threadKey");
            addMessage(call, thread(call, AccountsApi.text(key, "threadId")), call.field("message"), List.of());
            return null;
        });
        r.secured("POST", "communication/message/add", 1, call -> {
            Map<String, List<Part>> form = multipart(call);
            Map<String, Object> thread = thread(call, text(form, "threadId"));
            addMessage(call, thread, text(form, "message"), upload(call, form));
            return null;
        });
        r.secured("POST", "communication/thread/create", 1, call -> {
            JsonNode body = call.body();
            createThread(call, AccountsApi.text(body.get("categoryKey"), "categoryId"), call.field("subject"),
                    call.field("message"), List.of());
            return null;
        });
        r.secured("POST", "communication/thread/add", 1, call -> {
            Map<String, List<Part>> form = multipart(call);
            createThread(call, text(form, "categoryId"), text(form, "subject"), text(form, "message"), upload(call, form));
            return null;
        });
        r.secured("GET", "communication/category/list", 1, call -> {
            List<Object> list = new ArrayList<>();
            for (String[] category : CATEGORIES) {
                list.add(Call.obj("entityKey", Call.obj("categoryId", category[0]), "name", category[1]));
            }
            return list;
        });
        r.secured("GET", "communication/attachment/mimetypes", 1, call -> MIME_TYPES);
        r.secured("POST", "communication/attachment/url", 1, call -> {
            State state = state(call.bank);
            Document document = state.documents.get(call.field("documentId"));
            if (document == null || document.agreement != call.agreement()) {
                throw ApiError.badRequest("documentId", "There is no such attachment");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            state.downloads.put(token, document);
            return Call.obj("url", call.baseUrl() + "communication/attachment/download/" + token);
        });
        // The download manager and the calendar reader fetch the URL without the session; the token is the key.
        r.open("GET", "communication/attachment/download/{token}", 0, call -> {
            Document document = state(call.bank).downloads.get(call.param("token"));
            if (document == null) {
                throw ApiError.notFound("No such attachment");
            }
            return new Call.Reply(document.contentType, document.bytes);
        });

        // Notification subscriptions (message service).
        r.secured("GET", "notifications/subscriptions", 1, call -> {
            Subscriptions subs = subscriptions(call);
            return Call.obj("convertable", subs.convertable, "notifications", subs.notifications,
                    "feeAccount", subs.feeAccount == null ? null : accountBase(subs.feeAccount), "actions", actions());
        });
        r.secured("POST", "notifications/subscriptions/create", 1, call -> {
            Map<String, Object> subscription = subscription(call, call.body());
            subscription.put("entityKey", Call.obj("subscriptionId", "S" + call.bank.nextId(),
                    "agreementNumber", call.agreement().number));
            subscription.put("created", LocalDate.now().toString());
            subscription.put("edited", LocalDate.now().toString());
            subscriptions(call).notifications.add(subscription);
            return Call.statusMessage("The notification has been created");
        });
        r.secured("POST", "notifications/subscriptions/update", 1, call -> {
            JsonNode body = call.body();
            Map<String, Object> old = subscriptionOf(call, body.get("entityKey"));
            Map<String, Object> subscription = subscription(call, body);
            subscription.put("entityKey", old.get("entityKey"));
            subscription.put("created", old.get("created"));
            subscription.put("edited", LocalDate.now().toString());
            List<Map<String, Object>> list = subscriptions(call).notifications;
            list.set(list.indexOf(old), subscription);
            return Call.statusMessage("The notification has been changed");
        });
        r.secured("POST", "notifications/subscriptions/delete", 1, call -> {
            subscriptions(call).notifications.remove(subscriptionOf(call, call.body()));
            return Call.statusMessage("The notification has been deleted");
        });
        r.secured("POST", "notifications/subscriptions/convert", 1, call -> {
            JsonNode body = call.body();
            Map<String, Object> contact = contact(body.get("contact"));
            if (!"APP".equals(contact.get("type"))) {
                throw ApiError.badRequest("contact", "Notifications can only be moved to the app");
            }
            Set<String> numbers = new HashSet<>();
            for (JsonNode convertible : body.path("convertibles")) {
                numbers.add(AccountsApi.text(convertible, "agreementNumber"));
            }
            int converted = 0;
            for (Bank.Agreement agreement : call.customer().agreements) {
                Subscriptions subs = subscriptions(call.bank, agreement);
                for (Map<String, Object> subscription : new ArrayList<>(subs.convertable)) {
                    if (numbers.contains(String.valueOf(((Map<?, ?>) subscription.get("entityKey")).get("agreementNumber")))) {
                        subs.convertable.remove(subscription);
                        subscription.put("contact", contact);
                        subscription.put("edited", LocalDate.now().toString());
                        subs.notifications.add(subscription);
                        converted++;
                    }
                }
            }
            if (converted == 0) {
                throw ApiError.badRequest("convertibles", "There are no notifications to move");
            }
            return Call.statusMessage(converted == 1 ? "The notification now comes to the app"
                    : converted + " notifications now come to the app");
        });
        r.secured("POST", "notifications/feeaccount", 1, call -> {
            subscriptions(call).feeAccount = AccountsApi.ownAccount(call, call.body());
            return Call.statusMessage("The fees will be paid from " + subscriptions(call).feeAccount.name);
        });

        // Video meetings.
        r.secured("GET", "meetings", 1, call -> {
            List<Map<String, Object>> meetings = new ArrayList<>(meetings(call.bank, call.agreement()));
            meetings.sort((a, b) -> ((OffsetDateTime) a.get("start")).compareTo((OffsetDateTime) b.get("start")));
            List<Object> list = new ArrayList<>();
            OffsetDateTime now = OffsetDateTime.now();
            for (Map<String, Object> meeting : meetings) {
                if (((OffsetDateTime) meeting.get("end")).isAfter(now)) {
                    list.add(Call.obj("id", meeting.get("id"), "subject", meeting.get("subject"), "host", meeting.get("host"),
                            "time", Call.obj("start", timeValue((OffsetDateTime) meeting.get("start")),
                                    "end", timeValue((OffsetDateTime) meeting.get("end")))));
                }
            }
            return list;
        });
        r.secured("GET", "meetings/{id}/url", 1, call -> {
            Map<String, Object> meeting = null;
            for (Map<String, Object> candidate : meetings(call.bank, call.agreement())) {
                meeting = candidate.get("id").equals(call.param("id")) ? candidate : meeting;
            }
            if (meeting == null) {
                throw ApiError.badRequest("id", "There is no such meeting");
            }
            if (!isActive(meeting, OffsetDateTime.now())) {
                throw ApiError.badRequest("id", "The meeting can be joined from " + JOIN_MINUTES_BEFORE
                        + " minutes before it starts until it ends");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            state(call.bank).meetingLinks.put(token, meeting);
            return Call.obj("meetingUrl", call.baseUrl() + "meetings/" + meeting.get("id") + "/join/" + token);
        });
        r.open("GET", "meetings/{id}/join/{token}", 0, call -> {
            Map<String, Object> meeting = state(call.bank).meetingLinks.get(call.param("token"));
            if (meeting == null || !meeting.get("id").equals(call.param("id")) || !isActive(meeting, OffsetDateTime.now())) {
                throw ApiError.notFound("This meeting link is not valid now");
            }
            String page = "<html><body><h1>" + meeting.get("subject") + "</h1><p>Videomøde med " + meeting.get("host")
                    + "</p></body></html>";
            return new Call.Reply("text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        });

        // Device information and push token (after log-in).
        r.secured("POST", "devices/{deviceId}", 1, call -> {
            device(call).put("information", JSON.convertValue(call.body(), Map.class));
            return null;
        });
        r.secured("POST", "devices/tokens/{deviceId}", 2, call -> {
            String token = call.field("messageServiceToken");
            if (token == null || token.isEmpty()) {
                throw ApiError.badRequest("messageServiceToken", "The push token is missing");
            }
            Map<String, Object> device = device(call);
            device.put("messageService", call.field("messageService"));
            device.put("messageServiceToken", token);
            device.put("label", call.field("label"));
            return null;
        });
    }

    /** miscellaneous/overview's active meetings: those that can be joined now. */
    static int activeMeetings(Bank bank, Bank.Agreement agreement) {
        int active = 0;
        for (Map<String, Object> meeting : meetings(bank, agreement)) {
            active += isActive(meeting, OffsetDateTime.now()) ? 1 : 0;
        }
        return active;
    }

    /** The device information and push token registered for a device. */
    static Map<String, Object> device(Bank bank, String deviceId) {
        return state(bank).devices.get(deviceId);
    }

    // ---- state and seeding

    private static State state(Bank bank) {
        State state = STATES.get(bank);
        if (state == null) {
            state = new State();
            STATES.put(bank, state);
            seed(bank, state);
        }
        return state;
    }

    /** Messages for the seeded threads, an adviser meeting with its calendar invite, and a meeting going on now. */
    private static void seed(Bank bank, State state) {
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        boolean first = true;
        for (Bank.Customer customer : bank.customers.values()) {
            for (Bank.Agreement agreement : customer.agreements) {
                for (Map<String, Object> thread : agreement.threads) {
                    thread.putIfAbsent("category", CATEGORIES[0][1]);
                    thread.putIfAbsent("date", now.minusDays(2));
                    if (!thread.containsKey("messages")) {
                        List<Map<String, Object>> messages = new ArrayList<>();
                        messages.add(message(BANK_STAFF, false, "Velkommen til mobilbanken. Her kan du skrive sikkert med "
                                + "din rådgiver.", (LocalDateTime) thread.get("date"), List.of()));
                        thread.put("messages", messages);
                    }
                }
                if (!agreement.own) {
                    continue;
                }
                OffsetDateTime start = OffsetDateTime.now(MEETING_OFFSET).plusDays(2).withHour(10).withMinute(0).truncatedTo(ChronoUnit.MINUTES);
                Map<String, Object> meeting = Call.obj("id", "M" + bank.nextId(), "subject", "Rådgivning om opsparing",
                        "host", BANK_STAFF, "start", start, "end", start.plusHours(1));
                agreement.meetings.add(meeting);
                Document invite = new Document(agreement, "invitation.ics", "text/calendar", ics(meeting));
                state.documents.put(invite.id, invite);
                Map<String, Object> thread = Call.obj("id", "T" + bank.nextId(), "subject", "Invitation til videomøde",
                        "unread", false, "category", CATEGORIES[3][1], "date", now.minusHours(3));
                List<Map<String, Object>> messages = new ArrayList<>();
                messages.add(message(BANK_STAFF, false, "Du er inviteret til et videomøde om din opsparing. "
                        + "Tryk på invitationen for at sætte mødet i din kalender.", now.minusHours(3), List.of(invite.id)));
                thread.put("messages", messages);
                agreement.threads.add(thread);
                if (first) {
                    OffsetDateTime started = OffsetDateTime.now(MEETING_OFFSET).minusMinutes(5).truncatedTo(ChronoUnit.MINUTES);
                    agreement.meetings.add(Call.obj("id", "M" + bank.nextId(), "subject", "Gennemgang af dit boliglån",
                            "host", BANK_STAFF, "start", started, "end", started.plusMinutes(45)));
                    first = false;
                }
            }
        }
    }

    private static Map<String, Object> message(String username, boolean customer, String text, LocalDateTime date,
                                               List<String> documentIds) {
        return Call.obj("message", text, "username", username, "customer", customer, "date", date,
                "attachments", new ArrayList<>(documentIds));
    }

    /** The meeting as an iCalendar invite (times in UTC). */
    private static byte[] ics(Map<String, Object> meeting) {
        DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");
        String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Daldelia Bank//Mobilbank//DA\r\nMETHOD:REQUEST\r\n"
                + "BEGIN:VEVENT\r\nUID:" + meeting.get("id") + "@daldelia.dk\r\n"
                + "DTSTAMP:" + OffsetDateTime.now(java.time.ZoneOffset.UTC).format(utc) + "\r\n"
                + "DTSTART:" + ((OffsetDateTime) meeting.get("start")).atZoneSameInstant(java.time.ZoneOffset.UTC).format(utc) + "\r\n"
                + "DTEND:" + ((OffsetDateTime) meeting.get("end")).atZoneSameInstant(java.time.ZoneOffset.UTC).format(utc) + "\r\n"
                + "SUMMARY:" + escape(meeting.get("subject")) + "\r\n"
                + "DESCRIPTION:" + escape("Videomøde med " + meeting.get("host") + ". Deltag fra mobilbanken under Videomøder.") + "\r\n"
                + "END:VEVENT\r\nEND:VCALENDAR\r\n";
        return ics.getBytes(StandardCharsets.UTF_8);
    }

    /** An iCalendar TEXT value. */
    private static String escape(Object text) {
        return String.valueOf(text).replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", "\\n");
    }

    private static List<Map<String, Object>> meetings(Bank bank, Bank.Agreement agreement) {
        state(bank);
        return agreement.meetings;
    }

    private static boolean isActive(Map<String, Object> meeting, OffsetDateTime now) {
        return !now.isBefore(((OffsetDateTime) meeting.get("start")).minusMinutes(JOIN_MINUTES_BEFORE))
                && now.isBefore((OffsetDateTime) meeting.get("end"));
    }

    /** The app's videomeeting.model.Meeting.TimeValue (timestamp with milliseconds and offset). */
    private static Map<String, Object> timeValue(OffsetDateTime time) {
        return Call.obj("displayValue", time.format(DateTimeFormatter.ofPattern("d. MMM 'kl.' HH:mm", new Locale("da", "DK"))),
                "timestamp", time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx")));
    }

    // ---- threads

    private static List<Map<String, Object>> threads(Call call) throws ApiError {
        state(call.bank);
        return call.agreement().threads;
    }

    private static Map<String, Object> thread(Call call, String id) throws ApiError {
        for (Map<String, Object> thread : threads(call)) {
            if (thread.get("id").equals(id)) {
                return thread;
            }
        }
        throw ApiError.badRequest("threadId", "There is no such message thread");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> messages(Map<String, Object> thread) {
        return (List<Map<String, Object>>) thread.get("messages");
    }

    @SuppressWarnings("unchecked")
    private static List<Document> documents(State state, Map<String, Object> message) {
        List<Document> documents = new ArrayList<>();
        for (String id : (List<String>) message.get("attachments")) {
            documents.add(state.documents.get(id));
        }
        return documents;
    }

    private static void addMessage(Call call, Map<String, Object> thread, String text, List<String> documentIds) throws ApiError {
        if ((text == null || text.trim().isEmpty()) && documentIds.isEmpty()) {
            throw ApiError.badRequest("message", "Write a message or attach a file");
        }
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        messages(thread).add(message(call.customer().name, true, text == null ? "" : text.trim(), now, documentIds));
        thread.put("date", now);
    }

    private static void createThread(Call call, String categoryId, String subject, String text, List<String> documentIds)
            throws ApiError {
        String category = null;
        for (String[] candidate : CATEGORIES) {
            category = candidate[0].equals(categoryId) ? candidate[1] : category;
        }
        if (categoryId != null && category == null) {
            throw ApiError.badRequest("categoryId", "There is no such category");
        }
        if (subject == null || subject.trim().isEmpty() || subject.trim().length() > 100) {
            throw ApiError.badRequest("subject", "The subject must be 1 to 100 characters");
        }
        Map<String, Object> thread = Call.obj("id", "T" + call.bank.nextId(), "subject", subject.trim(), "unread", false,
                "category", category == null ? CATEGORIES[0][1] : category, "messages", new ArrayList<Map<String, Object>>());
        addMessage(call, thread, text, documentIds);
        call.agreement().threads.add(thread);
    }

    /** Keeps the form's files as documents of the agreement; their ids, for the message. */
    private static List<String> upload(Call call, Map<String, List<Part>> form) throws ApiError {
        List<String> ids = new ArrayList<>();
        State state = state(call.bank);
        for (Part file : form.getOrDefault("file", List.of())) {
            String type = file.contentType == null ? "application/octet-stream" : file.contentType.split(";")[0].trim();
            if (!MIME_TYPES.contains(type)) {
                throw ApiError.badRequest("file", file.fileName + ": files of type " + type + " cannot be sent");
            }
            if (file.bytes.length > MAX_FILE_SIZE) {
                throw ApiError.badRequest("file", file.fileName + " is larger than " + MAX_FILE_SIZE / 1024 / 1024 + " MB");
            }
            Document document = new Document(call.agreement(), file.fileName, type, file.bytes);
            state.documents.put(document.id, document);
            ids.add(document.id);
        }
        return ids;
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        String fileName;
        String contentType;
        byte[] bytes;
    }

    private static Map<String, List<Part>> multipart(Call call) throws ApiError {
        String type = call.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            throw ApiError.badRequest("body", "The request is not multipart/form-data");
        }
        String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] body = call.bytes();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, List<Part>> form = new LinkedHashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break;
            }
            headersStart += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String name = null;
            Part part = new Part();
            for (String header : new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = header.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = parameter(header, "name");
                    part.fileName = parameter(header, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = header.substring(13).trim();
                }
            }
            part.bytes = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            if (name != null) {
                form.computeIfAbsent(name, k -> new ArrayList<>()).add(part);
            }
            start = next;
        }
        return form;
    }

    private static String parameter(String header, String name) {
        for (String item : header.split(";")) {
            String[] kv = item.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equalsIgnoreCase(name)) {
                return kv[1].replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(Map<String, List<Part>> form, String name) {
        List<Part> parts = form.get(name);
        return parts == null || parts.isEmpty() ? null : new String(parts.get(0).bytes, StandardCharsets.UTF_8);
    }

    // ---- notification subscriptions

    private static Subscriptions subscriptions(Call call) throws ApiError {
        return subscriptions(call.bank, call.agreement());
    }

    /** The agreement's subscriptions, seeded on first use: a letter notice in the app, and SMS/e-mail ones to move. */
    private static Subscriptions subscriptions(Bank bank, Bank.Agreement agreement) {
        State state = state(bank);
        Subscriptions subs = state.subscriptions.get(agreement);
        if (subs == null) {
            subs = new Subscriptions();
            state.subscriptions.put(agreement, subs);
            if (!agreement.accounts.isEmpty()) {
                Bank.Account account = agreement.accounts.get(0);
                String created = LocalDate.now().minusMonths(6).toString();
                subs.feeAccount = account;
                subs.notifications.add(Call.obj("entityKey", key(bank, agreement), "frequency", null, "eventType", "LETTER",
                        "contact", Call.obj("type", "APP", "value", null, "name", "MESSAGESERVICETOKEN"),
                        "amount", null, "created", created, "edited", created, "account", null));
                subs.convertable.add(Call.obj("entityKey", key(bank, agreement), "frequency", null,
                        "eventType", "BALANCE_LESS_THAN", "contact", Call.obj("type", "MOBILE", "value", "+4512345678", "name", "Mobil"),
                        "amount", Bank.amount(100_000, account.currency), "created", created, "edited", created,
                        "account", accountBase(account)));
                subs.convertable.add(Call.obj("entityKey", key(bank, agreement), "frequency", null, "eventType", "SECURE_MESSAGE",
                        "contact", Call.obj("type", "EMAIL", "value", "kunde@example.dk", "name", "E-mail"),
                        "amount", null, "created", created, "edited", created, "account", null));
            }
        }
        return subs;
    }

    private static Map<String, Object> key(Bank bank, Bank.Agreement agreement) {
        return Call.obj("subscriptionId", "S" + bank.nextId(), "agreementNumber", agreement.number);
    }

    /** The app's account.model.AccountBase. */
    private static Map<String, Object> accountBase(Bank.Account account) {
        return Call.obj("id", account.id, "localizedAccountId", AccountsApi.localizedId(account), "type", "ACCOUNT",
                "name", account.name, "currency", account.currency, "entityKey", AccountsApi.key(account));
    }

    /** Event types the customer may subscribe to; balance and amount notices cost a fee. */
    private static List<Object> actions() {
        List<Object> actions = new ArrayList<>();
        for (String type : new String[] {"BALANCE", "BALANCE_LESS_THAN", "BALANCE_GRT_THAN", "DEPOSIT_GRT_THAN",
                "PAYMENT_GRT_THAN", "INCOMPLETE_PAYMENT", "LETTER", "SECURE_MESSAGE", "ECARD"}) {
            actions.add(Call.obj("eventType", type, "isChargesApply", charged(type)));
        }
        return actions;
    }

    private static boolean charged(String type) {
        return type.startsWith("BALANCE") || type.endsWith("_GRT_THAN");
    }

    private static Map<String, Object> subscriptionOf(Call call, JsonNode key) throws ApiError {
        String id = AccountsApi.text(key, "subscriptionId");
        for (Map<String, Object> subscription : subscriptions(call).notifications) {
            if (((Map<?, ?>) subscription.get("entityKey")).get("subscriptionId").equals(id)) {
                return subscription;
            }
        }
        throw ApiError.badRequest("entityKey", "There is no such notification");
    }

    /** A subscription checked and stored in the app's MessageServiceSubscription shape (without entityKey and dates). */
    private static Map<String, Object> subscription(Call call, JsonNode body) throws ApiError {
        String eventType = AccountsApi.text(body, "eventType");
        boolean known = false;
        for (Object action : actions()) {
            known |= ((Map<?, ?>) action).get("eventType").equals(eventType);
        }
        if (!known) {
            throw ApiError.badRequest("eventType", "You cannot subscribe to this notification");
        }
        Map<String, Object> subscription = Call.obj("frequency", null, "eventType", eventType,
                "contact", contact(body.get("contact")), "amount", null, "account", null);
        boolean byAmount = eventType.endsWith("_THAN");
        if (eventType.startsWith("BALANCE") || eventType.contains("PAYMENT") || eventType.startsWith("DEPOSIT")) {
            JsonNode account = body.get("account");
            Bank.Account own = account == null ? null : AccountsApi.findAccount(call.agreement(), AccountsApi.text(account, "id"));
            if (own == null && account != null) {
                own = AccountsApi.findAccount(call.agreement(), AccountsApi.text(account.get("entityKey"), "accountId"));
            }
            if (own == null) {
                throw ApiError.badRequest("account", "Choose one of your accounts");
            }
            subscription.put("account", accountBase(own));
            if (byAmount) {
                JsonNode amount = body.get("amount");
                long value = amount == null ? 0 : amount.path("value").asLong();
                int scale = amount == null ? 2 : amount.path("scale").asInt(2);
                long minor = scale <= 2 ? value * (long) Math.pow(10, 2 - scale) : value / (long) Math.pow(10, scale - 2);
                if (minor <= 0) {
                    throw ApiError.badRequest("amount", "Enter an amount above 0");
                }
                subscription.put("amount", Bank.amount(minor, own.currency));
            }
        }
        if ("BALANCE".equals(eventType)) {
            String frequency = AccountsApi.text(body.get("frequency"), "id");
            if (frequency == null) {
                throw ApiError.badRequest("frequency", "Choose when the balance is sent");
            }
            subscription.put("frequency", Call.obj("id", frequency, "dayOfMonth", AccountsApi.text(body.get("frequency"), "dayOfMonth")));
        }
        if (charged(eventType) && subscriptions(call).feeAccount == null) {
            throw ApiError.badRequest("feeAccount", "Choose the account the notification fees are paid from first");
        }
        return subscription;
    }

    private static Map<String, Object> contact(JsonNode contact) throws ApiError {
        String type = AccountsApi.text(contact, "type");
        if (!"APP".equals(type) && !"MOBILE".equals(type) && !"EMAIL".equals(type)) {
            throw ApiError.badRequest("contact", "Choose how the notification is sent");
        }
        return Call.obj("type", type, "value", AccountsApi.text(contact, "value"), "name", AccountsApi.text(contact, "name"));
    }

    // ---- devices

    private static Map<String, Object> device(Call call) throws ApiError {
        Map<String, Object> device = state(call.bank).devices.computeIfAbsent(call.param("deviceId"), id -> new LinkedHashMap<>());
        device.put("userId", call.customer().userId);
        return device;
    }
}
