package ru.zenrenix.taxophone.core.order;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

public class OrderManager {

    private static OrderManager instance;

    private Order currentOrder;

    public static synchronized OrderManager getInstance() {
        if (instance == null)
            instance = new OrderManager();
        return instance;
    }

    public Order getCurrentOrder() {
        return currentOrder;
    }

    public boolean isCrewAssigned() {
        return currentOrder != null && currentOrder.getCrew() != null;
    }
}
