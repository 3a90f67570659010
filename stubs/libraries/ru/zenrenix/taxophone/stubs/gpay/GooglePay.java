package ru.zenrenix.taxophone.stubs.gpay;

/**
 * Stands in for Google Pay, the billing service that can't be had here: it is not ready and pays
 * nothing.
 */
public final class GooglePay {

    private GooglePay() {
    }

    public static boolean isReadyToPay() {
        return false;
    }

    /** The token of a payment of the amount, for the taxi server to charge; there is none here. */
    public static String loadPaymentData(double amount) {
        throw new IllegalStateException("Google Pay is not ready");
    }
}
