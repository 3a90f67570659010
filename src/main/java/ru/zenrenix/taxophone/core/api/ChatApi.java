package ru.zenrenix.taxophone.core.api;

import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.provider.chat_provider.models.ChatMessage;

public interface ChatApi {

    /** The messages after the one with the given id; the driver's count as read. */
    @GET("orders/{id}/chat")
    Single<List<ChatMessage>> getMessages(@Path("id") long orderId, @Query("after") long afterId);

    /** {text} or {latitude, longitude}. */
    @POST("orders/{id}/chat")
    Completable send(@Path("id") long orderId, @Body Map<String, Object> message);
}
