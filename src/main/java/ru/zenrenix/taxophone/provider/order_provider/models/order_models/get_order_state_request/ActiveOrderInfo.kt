/*
 * Holds an order's id and its server state string, defaulting to 0 and null.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request

class ActiveOrderInfo(
    val id: Long = 0,
    val state: String? = null
)
