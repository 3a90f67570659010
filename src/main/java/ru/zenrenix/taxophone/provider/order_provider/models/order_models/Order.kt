package ru.zenrenix.taxophone.provider.order_provider.models.order_models

import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew

class Order @JvmOverloads constructor(
    val id: Long = 0,
    val crew: Crew? = null,
    /** Where the search for a crew runs: the departure address. */
    var searchPoint: OrderPoint? = null,
    var addresses: Array<OrderPoint>? = null,
    /** The server's state: new, waiting_confirm, crew_assigned, moving_to_source_address, crew_at_place, ... */
    val state: String? = null,
    val stateText: String? = null,
    val price: Double = 0.0,
    val isMarked: Boolean = false,
    val isPaid: Boolean = false,
    val isHoldConfirmed: Boolean = false,
    /** The driver's chat messages that the client has not read yet. */
    val unreadMessages: Int = 0,
    /** Set once the trip is over (calculated, finished or aborted); the order changes no more. */
    val finishInfo: FinishInfo? = null,
    val crewTypeId: Int = 0,
    /** What the client added to the price to speed the order up. */
    val acceleration: Double = 0.0
) {
    class FinishInfo(val price: Double = 0.0)

    companion object {
        private val ACTIVE_STATES = setOf("new", "waiting_confirm", "waiting_hold", "crew_assigned",
            "moving_to_source_address", "crew_at_place", "client_inside", "in_queue", "driver_refused")

        /** The states of an order in progress. */
        @JvmStatic
        fun getActiveStates(): Collection<String> = ACTIVE_STATES
    }
}
