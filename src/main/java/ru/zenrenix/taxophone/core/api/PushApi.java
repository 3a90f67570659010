package ru.zenrenix.taxophone.core.api;

import java.util.Map;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** The taxi server's pushes to this app: whether it sends a client's order news here. */
public interface PushApi {

    @POST("push/subscribe")
    Single<Boolean> subscribe();

    /** Stops the pushes of {phone}, a phone that was signed in here. */
    @POST("push/unsubscribe")
    Single<Boolean> unsubscribe(@Body Map<String, String> request);
}
