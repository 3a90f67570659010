package ru.zenrenix.taxophone.core.order.model;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;

/** What books a finished order's trip again: its draft. */
public class LaunchData {

    private final OrderDraft draft;

    public LaunchData(OrderDraft draft) {
        this.draft = draft;
    }

    public OrderDraft getDraft() {
        return draft;
    }
}
