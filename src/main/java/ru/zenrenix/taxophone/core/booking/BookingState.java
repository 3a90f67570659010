package ru.zenrenix.taxophone.core.booking;

import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.payment.PaymentManager;

/** What one booking leaves behind it besides the order itself. */
public class BookingState {

    private static BookingState instance;

    public static synchronized BookingState getInstance() {
        if (instance == null)
            instance = new BookingState();
        return instance;
    }

    /** The booking is over: no payment is pending for it any more, and its draft is dropped. */
    public void clear() {
        PaymentManager.getInstance().setPaymentPending(false);
        OrderManager.getInstance().setOrderDraft(null);
    }
}
