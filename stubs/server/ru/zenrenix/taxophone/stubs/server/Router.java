package ru.zenrenix.taxophone.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the taxi server's stand-in: routes each call (a method and a path pattern with {name} parts,
 * e.g. "/orders/{id}/state") to its endpoint, one at a time against the server's memory, and writes
 * the endpoint's result as JSON.
 */
public final class Router implements HttpHandler {

    public interface Endpoint {
        Object handle(Call call);
    }

    static final Gson GSON = new Gson();

    private record Route(String method, Pattern pattern, List<String> names, Endpoint endpoint) {
    }

    private final List<Route> routes = new ArrayList<>();
    private final ServerState state;

    Router(ServerState state) {
        this.state = state;
    }

    public void add(String method, String pattern, Endpoint endpoint) {
        List<String> names = new ArrayList<>();
        Matcher name = Pattern.compile("\\{(\\w+)}").matcher(pattern);
        while (name.find())
            names.add(name.group(1));
        routes.add(new Route(method, Pattern.compile(pattern.replaceAll("\\{\\w+}", "([^/]+)")), names, endpoint));
    }

    /** An endpoint's result goes out as JSON (null as {}); an ApiError as HTTP 400, any other failure as 500. */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object result;
        try {
            result = route(exchange);
        } catch (ApiError e) {
            status = 400;
            result = error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            result = error(500, String.valueOf(e));
        }
        byte[] body = (result == null ? "{}" : GSON.toJson(result)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }

    private Object route(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (!route.method.equals(exchange.getRequestMethod()) || !matcher.matches())
                continue;
            Call call = new Call(exchange, state);
            for (int i = 0; i < route.names.size(); i++)
                call.path.put(route.names.get(i), matcher.group(i + 1));
            synchronized (state) {
                return route.endpoint.handle(call);
            }
        }
        throw new ApiError(404, "no such call: " + exchange.getRequestMethod() + " " + path);
    }

    /** One call: its path parts, query, JSON body and the client that makes it. */
    public static final class Call {

        final Map<String, String> path = new HashMap<>();
        private final Map<String, String> query = new HashMap<>();
        private final HttpExchange exchange;
        private final ServerState state;

        Call(HttpExchange exchange, ServerState state) {
            this.exchange = exchange;
            this.state = state;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null)
                for (String pair : raw.split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
                }
        }

        public String path(String name) {
            return path.get(name);
        }

        public long pathLong(String name) {
            return Long.parseLong(path.get(name));
        }

        /** A query parameter, or null. */
        public String query(String name) {
            return query.get(name);
        }

        public <T> T body(Class<T> type) {
            T body = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), type);
            if (body == null)
                throw new ApiError(400, "no body");
            return body;
        }

        /** The client named by the Client-Phone header; without it, the first client of the seed. */
        public ServerState.Client client() {
            String phone = exchange.getRequestHeaders().getFirst("Client-Phone");
            ServerState.Client client = phone == null ? state.clients.get(0) : state.client(phone);
            if (client == null)
                throw new ApiError(401, "unknown client");
            return client;
        }
    }
}
