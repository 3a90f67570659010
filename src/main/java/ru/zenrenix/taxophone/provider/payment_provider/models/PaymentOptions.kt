package ru.zenrenix.taxophone.provider.payment_provider.models

/** How an order is paid, with what the taxi server says about that payment. */
class PaymentOptions(
    var paymentType: String = CASH,
    val defaultPaymentType: String = CASH,
    var card: String? = null,
    var amount: Double = 0.0,
    /** The order is closed on the server's side, without the finish screen. */
    val isExternalFinish: Boolean = false,
    val isPaymentTypeChanged: Boolean = false,
    var isHoldRequired: Boolean = false,
    val isCardAuthRequired: Boolean = false,
    var gpayTransaction: GpayTransaction? = null
) {
    val isGpay: Boolean
        get() = paymentType == GPAY

    fun resetCard() {
        card = null
    }

    companion object {
        const val CASH = "cash"
        const val GPAY = "gpay"
    }
}
