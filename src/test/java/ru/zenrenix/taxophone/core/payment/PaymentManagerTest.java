/*
 * Checks PaymentManager's card hold and authorisation steps against the server, whose payment
 * control endpoint acts as the bank and the driver through server.payment. setUp places orders 7
 * and 8 in waiting_hold and loads order 7 into a reset OrderManager, so each test starts with
 * order 7 as the current order. A test sets an order's payment JSON, asks PaymentManager for
 * options or a command, then reloads the order to see what the server recorded.
 */
package ru.zenrenix.taxophone.core.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.core.booking.BookingState;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCommand;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.stubs.TaxiServerRule;
import ru.zenrenix.taxophone.stubs.server.ServerState;

@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {

    @Rule
    public TaxiServerRule server = new TaxiServerRule();

    /**
     * PaymentManager is a singleton, so the session and hold state set by one call is what the
     * next call reads.
     */
    private final PaymentManager payments = PaymentManager.getInstance();

    @Before
    public void setUp() {
        // Both orders start in waiting_hold with no payment set; the web form test loads order 8
        // itself.
        for (long id : new long[] {7, 8}) {
            ServerState.Order order = new ServerState.Order();
            order.id = id;
            order.state = "waiting_hold";
            server.state().orders.put(id, order);
        }
        OrderManager.reset();
        OrderManager.getInstance().loadOrder(7).blockingGet();
    }

    @Test
    public void cardAuthByAmountConfirmsTheHoldOnlyWithTheHeldSum() {
        // Before any payment is set on the server, the command for order 7 is inactive.
        assertFalse(payments.requestPaymentCommand(OrderManager.getInstance().getCurrentOrder(), true).blockingGet().isActive());
        // The server now asks for a hold with card authorisation by amount, holding 1.37.
        server.payment(7, "{isHoldRequired: true, isCardAuthRequired: true, command: 'amount', heldSum: 1.37}");
        assertTrue(payments.loadOptions(7).blockingGet().isCardAuthRequired());
        assertTrue(payments.isHoldEnabled());

        PaymentCommand command = payments.requestPaymentCommand(OrderManager.getInstance().getCurrentOrder(), true).blockingGet();
        assertEquals("amount", command.getCommand());
        assertTrue(command.isActive());
        String session = payments.getAuthSessionId(7);
        assertEquals(command.getSessionId(), session);
        try {
            // The held sum is 1.37, so sending 1.73 must fail, and the cause of the error carries
            // 302 as its message.
            payments.sendAuthValue(session, "1.73").blockingGet();
            fail();
        } catch (RuntimeException e) {
            assertEquals("302", e.getCause().getMessage());
        }
        // 1,37 with a comma is accepted as the held sum; this ends the session, so the session id
        // for order 7 becomes null.
        payments.sendAuthValue(session, "1,37").blockingGet();
        assertNull(payments.getAuthSessionId(7));
        // Reloading order 7 shows the hold confirmed, and the options no longer ask for card
        // authorisation.
        OrderManager.getInstance().loadOrder(7).blockingGet();
        assertTrue(OrderManager.getInstance().isHoldConfirmed());
        assertFalse(payments.loadOptions(7).blockingGet().isCardAuthRequired());
    }

    @Test
    public void webFormCommandCarriesItsUrlAndAFailureDropsIt() {
        server.payment(8, "{isCardAuthRequired: true, command: 'web_form', url: 'http://bank.test/3ds'}");
        OrderManager.getInstance().loadOrder(8).blockingGet();
        PaymentCommand command = payments.requestPaymentCommand(OrderManager.getInstance().getCurrentOrder(), true).blockingGet();
        assertEquals("web_form", command.getCommand());
        assertEquals("http://bank.test/3ds", command.getUrl());

        // A failure drops the auth session but leaves a payment pending until BookingState is
        // cleared.
        payments.onPaymentFailed(8);
        assertNull(payments.getAuthSessionId(8));
        assertTrue(payments.isPaymentPending());
        BookingState.getInstance().clear();
        assertFalse(payments.isPaymentPending());
    }

    @Test
    public void aChangedPaymentTypeGoesBackToTheDefaultWithoutHold() {
        server.payment(7, "{isPaymentTypeChanged: true, isHoldRequired: true}");
        PaymentOptions options = payments.loadOptions(7).blockingGet();
        assertTrue(options.isPaymentTypeChanged());
        // A card is chosen and then undone: the card is reset and the type set back to the default
        // with a zero amount before the method is sent.
        options.setPaymentType("card");
        options.setCard("4111");
        options.resetCard();
        options.setPaymentType(options.getDefaultPaymentType());
        options.setAmount(0.0);
        payments.updatePaymentMethod(false).blockingAwait();

        // After the update, the server no longer marks the type as changed or the hold as
        // required, the type is cash, and no card remains.
        options = payments.loadOptions(7).blockingGet();
        assertFalse(options.isPaymentTypeChanged() || options.isHoldRequired() || payments.isHoldEnabled());
        assertEquals(PaymentOptions.CASH, options.getPaymentType());
        assertNull(options.getCard());
    }

    @Test
    public void googlePayIsNotReadyAndPaysNothing() {
        // Google Pay is reported not ready, loading a transaction throws IllegalStateException,
        // and nothing counts as processed.
        assertFalse(payments.checkGpayReady().blockingGet());
        try {
            payments.loadGpayTransaction().blockingGet();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertFalse(payments.isGpayProcessed());
    }
}
