/*
 * Retrofit calls for the crews at work and for the crews offered for one order. Each sends the
 * limit as a query parameter.
 */
package ru.zenrenix.taxophone.core.api;

import java.util.List;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

public interface CrewsApi {

    @GET("crews/online")
    Single<List<Crew>> getOnlineCrews(@Query("limit") int limit);

    @GET("orders/{id}/crews")
    Single<List<Crew>> getCrewsForOrder(@Path("id") long orderId, @Query("limit") int limit);
}
