// The bank server replacement for tests and the start: the table of served paths
// (method + path pattern with {name} parts -> handler), to which each area adds its own.
package dk.daldelia.bankserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Router {

    /** Answers one call: a JSON-able value, a {@link Reply}, or null for an empty 200. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    static final class Route {
        final String method;
        final String[] parts;
        final int apiVersion;
        final boolean secured;
        final Handler handler;

        Route(String method, String pattern, int apiVersion, boolean secured, Handler handler) {
            this.method = method;
            this.parts = split(pattern);
            this.apiVersion = apiVersion;
            this.secured = secured;
            this.handler = handler;
        }

        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || parts.length != path.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) {
                    params.put(parts[i].substring(1, parts[i].length() - 1), path[i]);
                } else if (!parts[i].equals(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    /** A path anyone may call; apiVersion is the X-SDC-API-VERSION the app sends (0 = not checked). */
    public void open(String method, String pattern, int apiVersion, Handler handler) {
        routes.add(new Route(method, pattern, apiVersion, false, handler));
    }

    /** A path that needs a logged-in session; without one it answers 401. */
    public void secured(String method, String pattern, int apiVersion, Handler handler) {
        routes.add(new Route(method, pattern, apiVersion, true, handler));
    }

    Route find(String method, String[] path, Map<String, String> params) {
        for (Route route : routes) {
            Map<String, String> found = route.match(method, path);
            if (found != null) {
                params.putAll(found);
                return route;
            }
        }
        return null;
    }

    static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }
}
