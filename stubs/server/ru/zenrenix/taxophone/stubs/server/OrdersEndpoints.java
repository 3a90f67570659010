/*
 * Registers the client's order routes on the router. create and update both pass a Draft through
 * isComplete and crewType, then applyDraft copies it onto the order and prices it with
 * ServerState.price. A crew-less order starts as new, the search; an order with a chosen crew
 * starts as waiting_confirm, which availability can also set or undo. create and update report
 * refusals as flags or codes inside a normal answer, while cost, cancel and call throw ApiError.
 */
package ru.zenrenix.taxophone.stubs.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.zenrenix.taxophone.stubs.server.ServerState.Crew;
import ru.zenrenix.taxophone.stubs.server.ServerState.CrewType;
import ru.zenrenix.taxophone.stubs.server.ServerState.Order;
import ru.zenrenix.taxophone.stubs.server.ServerState.Point;

/**
 * Part of the taxi server's stand-in: the client's orders. It books a draft (or refuses it), checks a
 * crew for an order, tells an order's state, cancels, changes or speeds it up, prices a draft, lists
 * the active orders and takes call requests.
 */
final class OrdersEndpoints {

    static final int CANNOT_CANCEL = 105;
    static final int CALL_UNAVAILABLE = 107;
    static final int UPDATE_SUCCESS = 0;
    static final int UPDATE_FAILED_WITH_MESSAGE = 2;

    /** The states in which the client may still change the order. */
    static final Set<String> EDITABLE_STATES = new HashSet<>(Arrays.asList(
            "new", "waiting_confirm", "crew_assigned", "moving_to_source_address"));
    /** The states in which the crew calls the client on request. */
    static final Set<String> CALL_STATES = new HashSet<>(Arrays.asList(
            "crew_assigned", "moving_to_source_address", "crew_at_place"));

    /** A draft, as the client sends it. */
    static final class Draft {
        /**
         * Index 0 is the departure, which becomes the order's search point.
         */
        List<Point> addresses;
        int crewTypeId;
        /**
         * Null asks for the search; a value asks for that crew.
         */
        Integer crewId;
        double acceleration;
    }

    static final class CreateResponse {
        /**
         * Set for a new order and for an existing search that is returned; left null whenever a
         * refusal flag or serverMessage is set.
         */
        Order order;
        boolean isInsufficientFunds;
        boolean isCrewBusy;
        boolean isCrewUnavailable;
        boolean isDataError;
        String serverMessage;
    }

    static final class AvailabilityRequest {
        Long orderId;
        Integer crewId;
    }

    static void register(Router router, ServerState state) {
        router.add("POST", "/orders", call -> create(state, call.body(Draft.class), call.client()));
        router.add("GET", "/orders/active", call -> {
            List<Order> active = new ArrayList<>();
            for (Order order : state.orders.values())
                if (order.clientPhone.equals(call.client().phone) && ServerState.ACTIVE_STATES.contains(order.state))
                    active.add(order);
            return active;
        });
        router.add("POST", "/orders/cost", call -> {
            Draft draft = call.body(Draft.class);
            CrewType type = state.crewType(draft.crewTypeId);
            // Pricing needs the same complete draft and known crew type that create needs, but it
            // fails with ApiError 400 instead of a flag.
            if (!isComplete(draft) || type == null)
                throw new ApiError(400, "no addresses or crew type");
            JsonObject cost = new JsonObject();
            cost.addProperty("price", ServerState.price(draft.addresses, type, draft.acceleration));
            return cost;
        });
        router.add("POST", "/availability", call -> availability(state, call.body(AvailabilityRequest.class)));
        router.add("GET", "/orders/{id}", call -> state.order(call.pathLong("id")));
        router.add("PUT", "/orders/{id}", call -> update(state, state.order(call.pathLong("id")), call.body(Draft.class)));
        router.add("POST", "/orders/{id}/cancel", call -> {
            Order order = state.order(call.pathLong("id"));
            // Cancellable only while active and before the client is inside; the change goes
            // through setOrderState, as the control route's does.
            if (!ServerState.ACTIVE_STATES.contains(order.state) || order.state.equals("client_inside"))
                throw new ApiError(CANNOT_CANCEL, "the order can't be cancelled now");
            state.setOrderState(order.id, "canceled", null);
            return null;
        });
        router.add("POST", "/orders/{id}/call", call -> {
            Order order = state.order(call.pathLong("id"));
            if (order.crew == null || !CALL_STATES.contains(order.state))
                throw new ApiError(CALL_UNAVAILABLE, "no call requests now");
            // Each accepted request adds one, and nothing here resets the count.
            order.callRequests++;
            return null;
        });
    }

    private static boolean isComplete(Draft draft) {
        if (draft.addresses == null || draft.addresses.isEmpty())
            return false;
        Point departure = draft.addresses.get(0);
        // A departure at exactly (0, 0) counts as unset; (0, 37.6) is complete, because only both
        // coordinates at zero fail.
        return departure.latitude != 0 || departure.longitude != 0;
    }

    /** Refusals in turn: no addresses or crew type, departure out of zones, too low a balance, crew unavailable or busy. */
    private static CreateResponse create(ServerState state, Draft draft, ServerState.Client client) {
        CreateResponse response = new CreateResponse();
        CrewType type = state.crewType(draft.crewTypeId);
        if (!isComplete(draft) || type == null) {
            response.isDataError = true;
            return response;
        }
        // Only the departure is checked against the zones; later addresses may lie outside them.
        if (!SettingsEndpoints.isInZone(state.settings, draft.addresses.get(0))) {
            response.serverMessage = "We don't go to this address yet.";
            return response;
        }
        double price = ServerState.price(draft.addresses, type, draft.acceleration);
        // The full price is checked before any crew check and is not charged here; a balance of
        // 300 with a price of 300 passes.
        if (client.balance < price) {
            response.isInsufficientFunds = true;
            return response;
        }
        Crew crew = draft.crewId != null ? state.crew(draft.crewId) : null;
        // An id that names no crew and an offline crew both give isCrewUnavailable; a busy online
        // crew passes here and is caught just below.
        if (draft.crewId != null && (crew == null || !crew.online)) {
            response.isCrewUnavailable = true;
            return response;
        }
        if (crew != null && state.isBusy(crew)) {
            response.isCrewBusy = true;
            return response;
        }
        // A search already running for the client is not booked twice
        for (Order searching : state.orders.values()) {
            // Only a crew-less draft reuses a new, crew-less order of the same client, and that
            // order comes back unchanged even if this draft's addresses or price differ.
            if (crew == null && searching.crew == null && searching.clientPhone.equals(client.phone) && "new".equals(searching.state)) {
                response.order = searching;
                return response;
            }
        }
        Order order = new Order();
        order.clientPhone = client.phone;
        applyDraft(order, draft, type);
        order.crew = crew;
        order.state = crew != null ? "waiting_confirm" : "new";
        // response.order is whatever addOrder returns.
        response.order = state.addOrder(order);
        return response;
    }

    /** With a crew: it can take the order when at work and free, and gets it; without: the order goes back to the search. */
    private static JsonObject availability(ServerState state, AvailabilityRequest request) {
        Order order = request.orderId != null ? state.order(request.orderId) : null;
        boolean available;
        if (request.crewId != null) {
            Crew crew = state.crew(request.crewId);
            // Example: a crew that is online but busy gives false, and the order keeps its crew
            // and state.
            available = crew != null && crew.online && !state.isBusy(crew);
            if (available && order != null) {
                // Fields are set directly here, not through setOrderState as in the branch below.
                order.crew = crew;
                order.state = "waiting_confirm";
            }
        } else {
            if (order != null)
                state.setOrderState(order.id, "new", null);
            // Without an order it asks freeCrews around (0, 0) with crew type 0, and the answer is
            // only whether that list is empty.
            available = !state.freeCrews(order != null ? order.searchPoint : new Point(0, 0), 0).isEmpty();
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("available", available);
        return answer;
    }

    /** Until the trip starts, the order takes the new addresses, crew type and acceleration, at a new price. */
    private static JsonObject update(ServerState state, Order order, Draft draft) {
        JsonObject result = new JsonObject();
        CrewType type = state.crewType(draft.crewTypeId);
        // All three refusals give the same message, so a draft with no addresses or an unknown
        // crew type also reads as "no longer be changed".
        if (!EDITABLE_STATES.contains(order.state) || !isComplete(draft) || type == null) {
            result.addProperty("code", UPDATE_FAILED_WITH_MESSAGE);
            result.addProperty("message", "The order can no longer be changed.");
            return result;
        }
        // The crew and state stay as they were; only the route, crew type, acceleration and price
        // change.
        applyDraft(order, draft, type);
        result.addProperty("code", UPDATE_SUCCESS);
        return result;
    }

    private static void applyDraft(Order order, Draft draft, CrewType type) {
        // The order keeps the draft's list object itself, not a copy.
        order.addresses = draft.addresses;
        // The search point follows the departure, so the crew routes and availability look around
        // the new start.
        order.searchPoint = draft.addresses.get(0);
        order.crewTypeId = type.id;
        order.acceleration = draft.acceleration;
        order.price = ServerState.price(draft.addresses, type, draft.acceleration);
    }
}
