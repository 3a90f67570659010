package ru.zenrenix.taxophone.provider.order_provider.models.order_models

import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew

class Order(
    val id: Long = 0,
    val crew: Crew? = null,
    /** Where the search for a crew runs: the departure address. */
    val searchPoint: OrderPoint? = null,
    val addresses: Array<OrderPoint>? = null
)
