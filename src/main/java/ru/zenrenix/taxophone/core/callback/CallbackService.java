/*
 * A shared, lazily made service that asks the server for the dispatcher's call back.
 */
package ru.zenrenix.taxophone.core.callback;

import io.reactivex.Completable;
import ru.zenrenix.taxophone.core.api.ApiClient;
import ru.zenrenix.taxophone.core.api.CallbackApi;

public class CallbackService {

    private static CallbackService instance;

    public static synchronized CallbackService getInstance() {
        if (instance == null)
            instance = new CallbackService();
        return instance;
    }

    /** The taxi company's dispatcher calls the client back. */
    public Completable requestCallback() {
        // Deferred, so the Retrofit client and the server URL it reads are taken at subscribe
        // time. Each subscription sends a new request.
        return Completable.defer(() -> ApiClient.create(CallbackApi.class).requestCallback());
    }
}
