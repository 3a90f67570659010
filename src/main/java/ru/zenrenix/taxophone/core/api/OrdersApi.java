/*
 * Retrofit calls on the client's orders: booking, reading, editing, cancelling, asking for a call,
 * pricing a draft and checking whether a crew can take an order. Each returned RxJava type sends
 * its request only when subscribed. Through ApiClient.create, a refused call fails with
 * ServerException.
 */
package ru.zenrenix.taxophone.core.api;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.ActiveOrderInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

/** A draft goes as {addresses, crewTypeId, crewId, acceleration}. */
public interface OrdersApi {

    /**
     * The answer tells whether the order was created and, if it was, carries the order.
     */
    @POST("orders")
    Single<OrderForCreatingResponse> createOrder(@Body Map<String, Object> draft);

    @GET("orders/active")
    Single<List<ActiveOrderInfo>> getActiveOrders();

    /**
     * OrderManager asks for this every few seconds to follow an order.
     */
    @GET("orders/{id}")
    Single<Order> getOrder(@Path("id") long orderId);

    /**
     * The answer's code tells whether the server took the change; OrderManager records the draft
     * as sent only on success.
     */
    @PUT("orders/{id}")
    Single<OrderDraft.UpdateResult> updateOrder(@Path("id") long orderId, @Body Map<String, Object> draft);

    @POST("orders/{id}/cancel")
    Completable cancelOrder(@Path("id") long orderId);

    /**
     * Error code 107 means the server takes no call now.
     */
    @POST("orders/{id}/call")
    Completable requestCall(@Path("id") long orderId);

    @POST("orders/cost")
    Single<OrderPreliminaryInfo> calculateCost(@Body Map<String, Object> draft);

    /** {orderId, crewId}: whether the crew (without one: any crew) can take the order, as {available}. */
    @POST("availability")
    Single<JsonObject> checkAvailability(@Body Map<String, Object> request);
}
