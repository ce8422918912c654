// The bank server replacement for tests and the start: one request as a handler sees it
// (path and query values, JSON body, session, bank) plus small JSON helpers.
package dk.daldelia.bankserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.sun.net.httpserver.HttpExchange;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Call {

    /** The language of the request being answered (its Accept-Language): the bank formats numbers in it. */
    static final ThreadLocal<Locale> LANGUAGE = ThreadLocal.withInitial(() -> new Locale("da", "DK"));

    public final Bank bank;
    public final Session session;
    final HttpExchange exchange;
    final String appId;
    private final Map<String, String> params;
    private final Map<String, String> query;
    private final byte[] body;
    private final ObjectMapper json;

    Call(Bank bank, Session session, HttpExchange exchange, String appId, Map<String, String> params,
         Map<String, String> query, byte[] body, ObjectMapper json) {
        this.bank = bank;
        this.session = session;
        this.exchange = exchange;
        this.appId = appId;
        this.params = params;
        this.query = query;
        this.body = body;
        this.json = json;
    }

    /** A {name} part of the path pattern. */
    public String param(String name) {
        return params.get(name);
    }

    /** A query parameter, or null. */
    public String query(String name) {
        return query.get(name);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The raw request body (e.g. multipart form data). */
    public byte[] bytes() {
        return body;
    }

    /** The JSON body as a tree (a NullNode when there is none); malformed JSON answers 400. */
    public JsonNode body() throws ApiError {
        if (body.length == 0) {
            return NullNode.getInstance();
        }
        try {
            return json.readTree(body);
        } catch (Exception e) {
            throw ApiError.badRequest("body", "The request body is not valid JSON");
        }
    }

    /** The text of this field of the JSON body, or null. */
    public String field(String name) throws ApiError {
        JsonNode node = body();
        return node.hasNonNull(name) ? node.get(name).asText() : null;
    }

    /** The logged-in customer (secured paths always have one). */
    public Bank.Customer customer() throws ApiError {
        if (session.customer == null) {
            throw ApiError.unauthorized("You are not logged in");
        }
        return session.customer;
    }

    /** The agreement chosen with logon/selectagreement. */
    public Bank.Agreement agreement() throws ApiError {
        customer();
        if (session.agreement == null) {
            throw ApiError.unauthorized("No agreement is selected");
        }
        return session.agreement;
    }

    /** The service base URL the app called, e.g. http://localhost:9997/restapi/0000/ */
    public String baseUrl() {
        String host = header("Host");
        return "http://" + host + "/restapi/" + (appId == null ? "" : appId + "/");
    }

    public static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The app's model.StatusMessage. */
    public static Map<String, Object> statusMessage(String text) {
        return obj("statusMsg", text);
    }

    /** A non-JSON answer (e.g. an image). */
    public static final class Reply {
        final String contentType;
        final byte[] bytes;

        public Reply(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }
}
