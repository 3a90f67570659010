package ru.zenrenix.taxophone.core.crews;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.processors.PublishProcessor;
import ru.zenrenix.taxophone.core.api.ApiClient;
import ru.zenrenix.taxophone.core.api.CrewsApi;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

public class CrewsManager {

    private static final int CREWS_LIMIT = 20;

    /** Seconds between two loads of the crews. */
    private static final long CREWS_UPDATE_SECONDS = 5;

    private static CrewsManager instance;

    private final PublishProcessor<Long> reloads = PublishProcessor.create();

    /** The crews last loaded; null until then, or after clearCache(). */
    private volatile List<Crew> crews;

    private boolean singleCrewMode;

    public static synchronized CrewsManager getInstance() {
        if (instance == null)
            instance = new CrewsManager();
        return instance;
    }

    /** How many crews the map shows at most. */
    public int getCrewsLimit() {
        return CREWS_LIMIT;
    }

    public boolean isSingleCrewMode() {
        return singleCrewMode;
    }

    public void setSingleCrewMode(boolean singleCrewMode) {
        this.singleCrewMode = singleCrewMode;
    }

    public boolean isCrewSelectionEnabled() {
        return OrderManager.getInstance().getSearchSettings().isCrewSelectionAllowed();
    }

    public boolean hasAvailableCrews() {
        List<Crew> loaded = crews;
        return loaded != null && !loaded.isEmpty();
    }

    /** Other crews are not followed once the order has its own. */
    public boolean isCrewsUpdatesDisabled() {
        return OrderManager.getInstance().isCrewAssigned();
    }

    /** The free crews near the order that suit it, every few seconds. */
    public Flowable<List<Crew>> getCrewsForOrder() {
        return updates(() -> ApiClient.create(CrewsApi.class)
                .getCrewsForOrder(OrderManager.getInstance().getOrderId(), CREWS_LIMIT));
    }

    /** The crews at work, every few seconds. */
    public Flowable<List<Crew>> getOnlineCrews() {
        return updates(() -> ApiClient.create(CrewsApi.class).getOnlineCrews(CREWS_LIMIT));
    }

    /** Loads at once and then every few seconds, and again on reloadCrews(); the crews the order turned down stay out. */
    private Flowable<List<Crew>> updates(Callable<Single<List<Crew>>> request) {
        return Flowable.merge(Flowable.interval(0, CREWS_UPDATE_SECONDS, TimeUnit.SECONDS), reloads)
                .onBackpressureDrop()
                .concatMapSingle(tick -> request.call())
                .map(loaded -> {
                    List<Crew> kept = new ArrayList<>();
                    for (Crew crew : loaded)
                        if (!OrderManager.getInstance().isCrewExcluded(crew))
                            kept.add(crew);
                    crews = kept;
                    return kept;
                });
    }

    /** The crews last loaded, as a list the screen may change; null before the first load. */
    public List<Crew> getCrews() {
        return crews;
    }

    public boolean hasCachedCrews() {
        return crews != null;
    }

    public void clearCache() {
        crews = null;
    }

    /** The crews streams load again at once. */
    public void reloadCrews() {
        reloads.onNext(0L);
    }

    /** The list holds still while the client has a crew picked in it. */
    public boolean isListFrozen() {
        return OrderManager.getInstance().getSelectedCrew() != null;
    }
}
