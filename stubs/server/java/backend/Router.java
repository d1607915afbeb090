package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps "METHOD /path" to a handler. A path segment written as {name} matches any one segment,
 * whose value the handler reads with req.pathParam("name"). Routes are tried in the order added.
 */
final class Router {

    interface Handler {
        Response handle(Request req) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = split(pattern);
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    Router get(String pattern, Handler h) {
        routes.add(new Route("GET", pattern, h));
        return this;
    }

    Router post(String pattern, Handler h) {
        routes.add(new Route("POST", pattern, h));
        return this;
    }

    /** For a path that the app calls with either method. */
    Router any(String pattern, Handler h) {
        routes.add(new Route("*", pattern, h));
        return this;
    }

    /** Returns the handler and fills the path parameters, or null when no route matches. */
    Handler find(String method, String path, Map<String, String> pathParams) {
        String[] parts = split(path);
        for (Route route : routes) {
            if (!route.method.equals("*") && !route.method.equals(method)) continue;
            if (route.segments.length != parts.length) continue;
            Map<String, String> found = new HashMap<>();
            boolean ok = true;
            for (int i = 0; i < parts.length && ok; i++) {
                String seg = route.segments[i];
                if (seg.startsWith("{") && seg.endsWith("}")) {
                    found.put(seg.substring(1, seg.length() - 1), parts[i]);
                } else {
                    ok = seg.equals(parts[i]);
                }
            }
            if (ok) {
                pathParams.putAll(found);
                return route.handler;
            }
        }
        return null;
    }

    private static String[] split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out.toArray(new String[0]);
    }
}
