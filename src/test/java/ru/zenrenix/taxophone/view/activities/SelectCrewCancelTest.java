/*
 * Checks that cancelling an order through the cancel view ends it on the stub server, finishes the
 * order screen and starts MainActivity next. Each case restores an order with
 * SelectCrewDriverStatesTest.restore and hands it to cancel(). The flag passed to cancel() says
 * whether the cancel view must be confirmed: a plain search cancels on the first tap, while a crew
 * check or an order with an assigned crew waits for the confirm button. The last test empties the
 * server's orders and expects the cancelled-order warning on the screen's next poll.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.stubs.server.ServerState;

/** Cancelling on the server through the cancel view, and an order that the server has lost. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewCancelTest {

    /**
     * Shared by both tests: the screen is restored, the clock is moved and the stub server's state
     * is read through it.
     */
    @Rule
    public OrderScreenFixture fixture = new OrderScreenFixture();

    /** A search is cancelled at once; a crew check or an order with its crew once the cancel view is confirmed. */
    @Test
    public void cancelledSearchCrewCheckAndOrderEndOnTheServerAndCloseTheScreen() {
        // A search order (no crew) is cancelled by the first tap, so no confirmation is passed.
        cancel(SelectCrewDriverStatesTest.restore(fixture, null), false);
        // With crew 12 picked, the order starts as a crew check, which needs the confirm button.
        cancel(SelectCrewDriverStatesTest.restore(fixture, new Crew(12, null, null, 0, 0, 0, -1)), true);
        SelectCrewActivity screen = SelectCrewDriverStatesTest.restore(fixture, null);
        // The search order is moved to crew_assigned before cancelling, so the confirmation path
        // is also covered for an order with its crew.
        fixture.setOrderState("crew_assigned");
        cancel(screen, true);
    }

    private void cancel(SelectCrewActivity screen, boolean confirmed) {
        // The server's order object is taken before the taps and read again afterwards, so its
        // state change after each click is seen through this reference.
        ServerState.Order order = fixture.state().order(OrderManager.getInstance().getOrderId());
        screen.findViewById(R.id.order_status_cancel).performClick();
        fixture.advance(1);
        if (confirmed) {
            // Checks that the first tap only opened the cancel view and did not cancel yet.
            assertNotEquals("canceled", order.state);
            screen.findViewById(R.id.cancel_order_confirm).performClick();
            fixture.advance(1);
        }
        assertEquals("canceled", order.state);
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void orderLostByTheServerShowsTheCancelledDialog() {
        SelectCrewActivity screen = SelectCrewDriverStatesTest.restore(fixture, null);
        fixture.state().orders.clear();
        // Three seconds cover one poll of the order, which now finds no order on the server.
        fixture.advance(3);
        assertEquals(screen.getString(R.string.finish_order_cancelled_warning_msg), fixture.dialogMessage());
    }
}
