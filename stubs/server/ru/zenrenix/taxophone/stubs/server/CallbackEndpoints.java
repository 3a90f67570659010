package ru.zenrenix.taxophone.stubs.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the taxi server's stand-in: clients' requests for a call back from the dispatcher. The control
 * call lists them, as the dispatcher would see them.
 */
final class CallbackEndpoints {

    static final class Callback {
        String phone;
        long time;
    }

    static void register(Router router, ServerState state) {
        List<Callback> callbacks = new ArrayList<>();
        router.add("POST", "/callbacks", call -> {
            Callback callback = new Callback();
            callback.phone = call.client().phone;
            callback.time = System.currentTimeMillis();
            callbacks.add(callback);
            return callback;
        });
        router.add("GET", "/control/callbacks", call -> callbacks);
    }
}
