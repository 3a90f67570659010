package ru.zenrenix.taxophone.core.api;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;

/** The taxi server's geocoder: the address at a point of the map. */
public interface GeocodingApi {

    @GET("geocode")
    Single<OrderPoint> geocode(@Query("latitude") double latitude, @Query("longitude") double longitude);
}
