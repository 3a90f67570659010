package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order

/** The server's answer to a new order: the order when created, otherwise why not. */
class OrderForCreatingResponse(
    val order: Order? = null,
    val isInsufficientFunds: Boolean = false,
    val isCrewBusy: Boolean = false,
    val isCrewUnavailable: Boolean = false,
    val isDataError: Boolean = false,
    val serverMessage: String? = null
) {
    fun isCreated(): Boolean = order != null

    fun hasServerMessage(): Boolean = !serverMessage.isNullOrEmpty()
}
