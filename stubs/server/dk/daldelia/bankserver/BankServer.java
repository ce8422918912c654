// The bank server replacement for tests and the start: a small working stand-in for the bank's
// REST server, on this machine, over the in-memory Bank. Tests call BankServer.start(port); the
// README's start command runs main. The app reaches it through R.array.environmentRootUrl
// (http://localhost:<port>/restapi) and R.string.sdcMobileBankUrlPattern ("%s/%s" with R.string.name),
// so paths look like /restapi/<appId>/logon/challenge; any appId is accepted.
package dk.daldelia.bankserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BankServer {

    static final String SESSION_COOKIE = "BANKSESSION";
    static final long SESSION_IDLE_MILLIS = 10 * 60 * 1000;

    private final Bank bank = Bank.seeded();
    private final Router router = new Router();
    private final Map<String, Session> sessions = new HashMap<>();
    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer http;
    private final ExecutorService executor;

    private BankServer(int port) throws IOException {
        // Each area adds its paths here.
        CoreApi.register(router);
        LoginApi.register(router);
        SigningApi.register(router);
        AccountsApi.register(router);
        SavingsApi.register(router);
        PaymentsApi.register(router); // before TransfersApi, whose miscellaneous/creditor/{id}/{kind}/{paymentId} would take its paths
        TransfersApi.register(router);
        InvestmentApi.register(router, bank);
        PaymentAgreementsApi.register(router);
        WalletApi.register(router);
        MessagesApi.register(router);

        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "bank-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts the server on this port (0 = any free port). */
    public static BankServer start(int port) throws IOException {
        BankServer server = new BankServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        BankServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9997);
        System.out.println("Bank server replacement on http://localhost:" + server.getPort() + "/restapi/<appId>/");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public Bank getBank() {
        return bank;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String language = exchange.getRequestHeaders().getFirst("Accept-Language");
        Call.LANGUAGE.set(language == null ? new Locale("da", "DK") : Locale.forLanguageTag(language.split("[,;]")[0].trim()));
        synchronized (bank) {
            Object result;
            try {
                result = dispatch(exchange, session(exchange), body);
            } catch (ApiError e) {
                result = e;
            } catch (Exception e) {
                e.printStackTrace();
                result = ApiError.internal("The bank server failed: " + e);
            }
            reply(exchange, result);
        }
    }

    private Object dispatch(HttpExchange exchange, Session session, byte[] body) throws Exception {
        String[] path = Router.split(exchange.getRequestURI().getRawPath());
        if (path.length < 2 || !"restapi".equals(path[0])) {
            throw ApiError.notFound("Not a bank server path: " + exchange.getRequestURI().getPath());
        }
        // /restapi/<appId>/<service path>; a path without the appId is tried as well.
        String method = exchange.getRequestMethod();
        Map<String, String> params = new HashMap<>();
        String appId = path[1];
        Router.Route route = router.find(method, Arrays.copyOfRange(path, 2, path.length), params);
        if (route == null) {
            appId = null;
            route = router.find(method, Arrays.copyOfRange(path, 1, path.length), params);
        }
        if (route == null) {
            throw ApiError.notFound("No such path: " + method + " " + exchange.getRequestURI().getPath());
        }
        String version = exchange.getRequestHeaders().getFirst("X-SDC-API-VERSION");
        if (route.apiVersion != 0 && !String.valueOf(route.apiVersion).equals(version)) {
            throw ApiError.badRequest("X-SDC-API-VERSION", "This path speaks API version " + route.apiVersion + ", not " + version);
        }
        if (route.secured && session.customer == null) {
            throw ApiError.unauthorized("You are not logged in or your session has expired");
        }
        Call call = new Call(bank, session, exchange, appId, params, query(exchange), body, json);
        return route.handler.handle(call);
    }

    /** The session named by the request's cookie, or a new one whose cookie is set on the answer. */
    private Session session(HttpExchange exchange) {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> now - s.lastUsed > SESSION_IDLE_MILLIS);
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        for (String header : cookies == null ? List.<String>of() : cookies) {
            for (String cookie : header.split("[;,]")) {
                String[] pair = cookie.trim().split("=", 2);
                Session found = pair.length == 2 && pair[0].equals(SESSION_COOKIE) ? sessions.get(pair[1].replace("\"", "")) : null;
                if (found != null) {
                    found.lastUsed = now;
                    return found;
                }
            }
        }
        Session session = new Session(UUID.randomUUID().toString().replace("-", ""));
        sessions.put(session.id, session);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session.id + "; Path=/");
        return session;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                // The app encodes query values as ISO-8859-1.
                query.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.ISO_8859_1),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.ISO_8859_1) : "");
            }
        }
        return query;
    }

    private void reply(HttpExchange exchange, Object result) throws IOException {
        int status = 200;
        Object body = result;
        if (result instanceof ApiError) {
            ApiError error = (ApiError) result;
            status = error.status;
            body = error.body;
            for (Map.Entry<String, String> header : error.headers.entrySet()) {
                exchange.getResponseHeaders().add(header.getKey(), header.getValue());
            }
            if (error.getMessage() != null) {
                exchange.getResponseHeaders().add("X-SDC-ERROR-MESSAGE-ENCODED",
                        Base64.getEncoder().encodeToString(error.getMessage().getBytes(StandardCharsets.UTF_8)));
            }
            exchange.getResponseHeaders().add("X-SDC-ERROR-IS_CLEAR_CACHE", "false");
            exchange.getResponseHeaders().add("X-SDC-ERROR-IS-RETRY", "false");
        }
        byte[] bytes;
        if (body instanceof Call.Reply) {
            exchange.getResponseHeaders().add("Content-Type", ((Call.Reply) body).contentType);
            bytes = ((Call.Reply) body).bytes;
        } else {
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            bytes = body == null ? new byte[0] : json.writeValueAsBytes(body);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
