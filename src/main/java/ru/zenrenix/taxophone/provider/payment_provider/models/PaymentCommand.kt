package ru.zenrenix.taxophone.provider.payment_provider.models

/**
 * What the taxi server asks the client to do for an order's payment: "amount" (enter the amount held
 * on the card, in the auth session) or "web_form" (confirm on the bank's page at the URL).
 */
class PaymentCommand(
    val command: String? = null,
    val isActive: Boolean = false,
    val url: String? = null,
    val sessionId: String? = null
)
