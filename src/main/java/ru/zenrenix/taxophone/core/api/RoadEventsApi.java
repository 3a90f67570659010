/*
 * Reads the list of road events and posts a new one, which goes as a Gson-converted JSON body.
 */
package ru.zenrenix.taxophone.core.api;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import ru.zenrenix.taxophone.core.roadevents.model.RoadEvent;

/** The taxi server's road events, which clients report. */
public interface RoadEventsApi {

    @GET("road_events")
    Single<List<RoadEvent>> getEvents();

    @POST("road_events")
    Completable addEvent(@Body RoadEvent event);
}
