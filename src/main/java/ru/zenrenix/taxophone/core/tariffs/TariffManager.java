/*
 * Applies a chosen crew type to the crew-type selection and the current order draft, then
 * recalculates the draft's preliminary cost on the io scheduler, keeping each request cancellable
 * by stopUpdates.
 */
package ru.zenrenix.taxophone.core.tariffs;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypesManager;
import ru.zenrenix.taxophone.core.logging.Logger;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;

public class TariffManager {

    private static TariffManager instance;

    private final CompositeDisposable updates = new CompositeDisposable();

    public static synchronized TariffManager getInstance() {
        if (instance == null)
            instance = new TariffManager();
        return instance;
    }

    /** Chooses the crew type for the order; the draft's price is worked out anew for it. */
    public void selectCrewType(CrewType crewType) {
        CrewTypesManager.getInstance().setSelected(crewType);
        OrderManager orderManager = OrderManager.getInstance();
        OrderDraft draft = orderManager.getOrderDraft();
        // Without a draft, only the selection changes and no cost is requested.
        if (draft != null) {
            draft.setCrewType(crewType);
            // The cost result is ignored here, and errors go to the logger; each call adds a
            // subscription, so earlier requests keep running until stopUpdates.
            updates.add(orderManager.calculatePreliminaryCost(draft)
                    .subscribeOn(Schedulers.io())
                    .subscribe(info -> {
                    }, Logger.getInstance()::logError));
        }
    }

    /** Drops the price updates still running. */
    public void stopUpdates() {
        // Unlike dispose, clear leaves the container usable for later selections.
        updates.clear();
    }
}
