package ru.zenrenix.taxophone.core.roadevents;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.processors.BehaviorProcessor;
import ru.zenrenix.taxophone.core.api.ApiClient;
import ru.zenrenix.taxophone.core.api.RoadEventsApi;
import ru.zenrenix.taxophone.core.roadevents.model.RoadEvent;
import ru.zenrenix.taxophone.core.settings.AppSettings;

public class RoadEventsManager {

    /** How often the events that other clients report are loaded, in seconds. */
    private static final long UPDATE_PERIOD = 60;

    private static RoadEventsManager instance;

    private final BehaviorProcessor<List<RoadEvent>> updates = BehaviorProcessor.create();

    /** True when events came in that the map has not shown yet. */
    private boolean updated;

    public static synchronized RoadEventsManager getInstance() {
        if (instance == null)
            instance = new RoadEventsManager();
        return instance;
    }

    public boolean isEnabled() {
        return AppSettings.getInstance().isRoadEventsEnabled();
    }

    public Single<List<RoadEvent>> loadEvents() {
        return Single.defer(() -> ApiClient.create(RoadEventsApi.class).getEvents())
                .doOnSuccess(updates::onNext);
    }

    /** The last loaded events, then each later load, which runs every UPDATE_PERIOD seconds. */
    public Flowable<List<RoadEvent>> getEventsUpdates() {
        return updates.onBackpressureLatest()
                .mergeWith(Flowable.interval(UPDATE_PERIOD, UPDATE_PERIOD, TimeUnit.SECONDS)
                        .onBackpressureDrop()
                        .concatMapCompletable(tick -> loadEvents().ignoreElement()));
    }

    /** The last loaded events; none before the first load. */
    public List<RoadEvent> getEvents() {
        List<RoadEvent> loaded = updates.getValue();
        return loaded != null ? loaded : Collections.emptyList();
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    /** Reports an event; it shows once the events are loaded again. */
    public Completable addEvent(RoadEvent event) {
        return Completable.defer(() -> ApiClient.create(RoadEventsApi.class).addEvent(event));
    }
}
