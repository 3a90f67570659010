package ru.zenrenix.taxophone.core.api;

import io.reactivex.Completable;
import retrofit2.http.POST;

/** Asks the taxi company's dispatcher to call the client back. */
public interface CallbackApi {

    @POST("callbacks")
    Completable requestCallback();
}
