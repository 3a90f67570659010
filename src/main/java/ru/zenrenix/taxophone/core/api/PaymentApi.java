package ru.zenrenix.taxophone.core.api;

import com.google.gson.JsonObject;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCommand;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

/** The taxi server's payment calls; each answers the order's payment as the server now has it. */
public interface PaymentApi {

    @GET("orders/{id}/payment")
    Single<PaymentOptions> getOptions(@Path("id") long orderId);

    @GET("orders/{id}/payment/command")
    Single<PaymentCommand> getCommand(@Path("id") long orderId);

    /** The type, card and amount of the options; hold says whether the new method holds the sum on a card. */
    @POST("orders/{id}/payment/method")
    Single<PaymentOptions> updateMethod(@Path("id") long orderId, @Query("hold") boolean hold, @Body PaymentOptions options);

    /** {"sessionId": .., "value": ..}: the sum held on the card, as the client read it. */
    @POST("payment/auth")
    Single<PaymentOptions> sendAuthValue(@Body JsonObject value);

    @POST("orders/{id}/payment/gpay")
    Single<PaymentOptions> chargeGpay(@Path("id") long orderId, @Body GpayTransaction transaction);
}
