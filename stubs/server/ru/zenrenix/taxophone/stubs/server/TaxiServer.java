package ru.zenrenix.taxophone.stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stands in for the taxi service's server, which can't be had: HTTP with JSON on this machine.
 * Layout of stubs/server (package ru.zenrenix.taxophone.stubs.server):
 * - TaxiServer: starts the JDK's HttpServer on a port (0 = any), registers each area's endpoints
 *   (one line each, below); main(String[]) is the start command's entry, with the port as its argument.
 * - Router: routes a method and a path pattern ("/orders/{id}/state") to an endpoint (a lambda taking
 *   a Router.Call: path parts, query, JSON body, client); it writes the result as JSON with Gson.
 * - ApiError: a refusal, sent as HTTP 400 {"code": .., "message": ..}; the app reads the code.
 * - ServerState: the memory, seeded from seed.json beside it; one call at a time runs on it.
 * - *Endpoints: one file per area, each with a static register(Router, ServerState).
 */
public final class TaxiServer {

    private final HttpServer http;
    private final ServerState state;

    private TaxiServer(HttpServer http, ServerState state) {
        this.http = http;
        this.state = state;
    }

    public static TaxiServer start(int port) {
        ServerState state = ServerState.seed();
        Router router = new Router(state);
        SettingsEndpoints.register(router, state);
        OrdersEndpoints.register(router, state);
        CrewsEndpoints.register(router, state);
        ChatEndpoints.register(router, state);
        ControlEndpoints.register(router, state);
        PaymentEndpoints.register(router, state);
        RoadEventsEndpoints.register(router, state);
        CallbackEndpoints.register(router, state);
        GeocodingEndpoints.register(router, state);
        AuthEndpoints.register(router, state);
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            http.createContext("/", router);
            http.start();
            return new TaxiServer(http, state);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The base URL that the app's AppSettings takes. */
    public String getUrl() {
        InetSocketAddress address = http.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    public ServerState getState() {
        return state;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        TaxiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Taxi server at " + server.getUrl());
    }
}
