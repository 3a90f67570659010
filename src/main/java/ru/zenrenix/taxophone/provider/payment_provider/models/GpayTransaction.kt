package ru.zenrenix.taxophone.provider.payment_provider.models

/** A Google Pay payment made for an order's price: the token the taxi server charges. */
class GpayTransaction(
    val token: String? = null,
    val amount: Double = 0.0
) {
    companion object {
        /** For orders paid otherwise: no token, nothing to charge. */
        @JvmField
        val EMPTY_TRAN = GpayTransaction()
    }
}
