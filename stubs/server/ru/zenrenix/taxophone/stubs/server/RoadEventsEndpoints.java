package ru.zenrenix.taxophone.stubs.server;

/** Part of the taxi server's stand-in: road events, which clients report at a point. */
final class RoadEventsEndpoints {

    static void register(Router router, ServerState state) {
        router.add("GET", "/road_events", call -> state.roadEvents);
        router.add("POST", "/road_events", call -> {
            ServerState.RoadEvent event = call.body(ServerState.RoadEvent.class);
            if (event.type == null || event.type.isEmpty() || event.point == null)
                throw new ApiError(400, "a road event needs a type and a point");
            long id = 0;
            for (ServerState.RoadEvent known : state.roadEvents)
                id = Math.max(id, known.id);
            event.id = id + 1;
            state.roadEvents.add(event);
            return event;
        });
    }
}
