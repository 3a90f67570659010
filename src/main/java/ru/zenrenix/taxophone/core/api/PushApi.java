package ru.zenrenix.taxophone.core.api;

import io.reactivex.Single;
import retrofit2.http.Header;
import retrofit2.http.POST;

/** The taxi server's pushes to this app: whether it sends the client's order news here. */
public interface PushApi {

    @POST("push/subscribe")
    Single<Boolean> subscribe(@Header("Client-Phone") String phone);

    @POST("push/unsubscribe")
    Single<Boolean> unsubscribe(@Header("Client-Phone") String phone);
}
