package ru.zenrenix.taxophone.stubs.server;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.stubs.server.ServerState.Crew;
import ru.zenrenix.taxophone.stubs.server.ServerState.Order;

/** Part of the taxi server's stand-in: the crews at work, and the free ones near an order. */
final class CrewsEndpoints {

    /** How far from the departure a crew counts as near, in km. */
    static final double NEAR_KM = 5;

    static void register(Router router, ServerState state) {
        router.add("GET", "/crews/online", call -> {
            List<Crew> online = new ArrayList<>();
            for (Crew crew : state.crews)
                if (crew.online)
                    online.add(crew);
            return limit(online, call);
        });
        router.add("GET", "/orders/{id}/crews", call -> {
            Order order = state.order(call.pathLong("id"));
            List<Crew> near = new ArrayList<>();
            for (Crew crew : state.freeCrews(order.searchPoint, order.crewTypeId))
                if (ServerState.distance(order.searchPoint, crew.point()) <= NEAR_KM)
                    near.add(crew);
            return limit(near, call);
        });
    }

    private static List<Crew> limit(List<Crew> crews, Router.Call call) {
        String limit = call.query("limit");
        return limit != null && crews.size() > Integer.parseInt(limit) ? crews.subList(0, Integer.parseInt(limit)) : crews;
    }
}
