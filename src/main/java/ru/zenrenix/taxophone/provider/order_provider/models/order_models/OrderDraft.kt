package ru.zenrenix.taxophone.provider.order_provider.models.order_models

import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType

/** The order as the client books or edits it: its addresses, departure first, and crew type. */
class OrderDraft(
    val addresses: MutableList<OrderPoint> = mutableListOf(),
    var crewType: CrewType? = null,
    /** The address being picked on the map; -1 when none. */
    var editedAddressIndex: Int = -1,
    /** What the client adds to the price to speed the order up. */
    var acceleration: Double = 0.0
) {
    fun getAddressCount(): Int = addresses.size

    fun copy(): OrderDraft = OrderDraft(addresses.toMutableList(), crewType, editedAddressIndex, acceleration)

    class UpdateResult(@JvmField val code: Int = UPDATE_SUCCESS, @JvmField val message: String? = null)

    enum class ChangeType {
        ALL,
        ADDRESSES
    }

    companion object {
        const val UPDATE_SUCCESS = 0
        const val UPDATE_FAILED_WITH_MESSAGE = 2
    }
}
