/*
 * Serves an order's chat through two routes. GET returns the messages whose id is above the
 * optional after id and zeroes the order's unread count. POST marks the body as the client's
 * message and hands it to ServerState.addMessage, after checking it has text or both coordinates.
 */
package ru.zenrenix.taxophone.stubs.server;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.stubs.server.ServerState.ChatMessage;
import ru.zenrenix.taxophone.stubs.server.ServerState.Order;

/** Part of the taxi server's stand-in: the chat of an order between the client and the driver. */
final class ChatEndpoints {

    static void register(Router router, ServerState state) {
        router.add("GET", "/orders/{id}/chat", call -> {
            Order order = state.order(call.pathLong("id"));
            // after is parsed for each message, so a non-numeric value throws
            // NumberFormatException.
            String after = call.query("after");
            List<ChatMessage> messages = new ArrayList<>();
            for (ChatMessage message : order.chat)
                if (after == null || message.id > Long.parseLong(after))
                    messages.add(message);
            // Zeroed even when after filters every message out.
            order.unreadMessages = 0;
            return messages;
        });
        router.add("POST", "/orders/{id}/chat", call -> {
            ChatMessage message = call.body(ChatMessage.class);
            message.fromDriver = false;
            if (message.text == null && (message.latitude == null || message.longitude == null))
                throw new ApiError(400, "no text or location");
            return state.addMessage(call.pathLong("id"), message);
        });
    }
}
