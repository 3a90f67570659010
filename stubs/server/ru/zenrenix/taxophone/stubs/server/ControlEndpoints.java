package ru.zenrenix.taxophone.stubs.server;

import ru.zenrenix.taxophone.stubs.server.ServerState.ChatMessage;

/**
 * Part of the taxi server's stand-in: the outside world that the app can't be. A run acts here as the
 * driver: moves an order to a server state, moves a crew, writes in an order's chat. Tests call the same
 * ServerState methods in-process.
 */
final class ControlEndpoints {

    static final class StateChange {
        String state;
        String stateText;
    }

    static final class Position {
        double latitude;
        double longitude;
        float course = -1;
    }

    static void register(Router router, ServerState state) {
        router.add("POST", "/control/orders/{id}/state", call -> {
            StateChange change = call.body(StateChange.class);
            state.setOrderState(call.pathLong("id"), change.state, change.stateText);
            return state.order(call.pathLong("id"));
        });
        router.add("POST", "/control/crews/{id}/position", call -> {
            Position position = call.body(Position.class);
            state.moveCrew(Integer.parseInt(call.path("id")), position.latitude, position.longitude, position.course);
            return state.crew(Integer.parseInt(call.path("id")));
        });
        router.add("POST", "/control/orders/{id}/chat", call -> {
            ChatMessage message = call.body(ChatMessage.class);
            message.fromDriver = true;
            return state.addMessage(call.pathLong("id"), message);
        });
    }
}
