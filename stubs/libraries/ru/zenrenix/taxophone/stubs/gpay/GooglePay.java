package ru.zenrenix.taxophone.stubs.gpay;

import java.util.UUID;

/**
 * Stands in for Google Pay, the billing service that can't be had here: it is not ready and pays
 * nothing. Only a test's own call to setReady makes it otherwise.
 */
public final class GooglePay {

    private static volatile boolean ready;

    private GooglePay() {
    }

    public static void setReady(boolean ready) {
        GooglePay.ready = ready;
    }

    public static boolean isReadyToPay() {
        return ready;
    }

    /** The token of a payment of the amount, for the taxi server to charge. */
    public static String loadPaymentData(double amount) {
        if (!ready)
            throw new IllegalStateException("Google Pay is not ready");
        return UUID.randomUUID().toString();
    }
}
