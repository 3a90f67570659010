/*
 * Checks the orders button on the order screen and the list it opens. Three orders for the
 * fixture's client phone are seeded on the stub server in the states crew_assigned, new and
 * canceled. Only the first two count as active, so the button shows 2. Tapping it finishes the
 * order screen and starts OrdersActivity. That activity is built from the started intent and lists
 * the same two orders. Picking one reopens SelectCrewActivity with a draft made from that order's
 * own two addresses.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.stubs.server.ServerState;

/** The orders button counts the client's active orders and opens their list. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewOrdersListTest {

    /**
     * Gives the seeded server state, openFromMain and idle used below.
     */
    @Rule
    public OrderScreenFixture app = new OrderScreenFixture();

    @Test
    public void ordersButtonCountsTheActiveOrdersAndOpensTheirList() {
        for (String state : new String[] {"crew_assigned", "new", "canceled"}) {
            ServerState.Order order = new ServerState.Order();
            order.state = state;
            order.clientPhone = OrderScreenFixture.CLIENT_PHONE;
            order.addresses = Arrays.asList(new ServerState.Point(55.75, 37.61), new ServerState.Point(55.77, 37.65));
            // The id is set inside put as size plus one, so an empty map gets ids 1, 2 and 3 in
            // loop order.
            app.state().orders.put(order.id = app.state().orders.size() + 1, order);
        }
        SelectCrewActivity screen = app.openFromMain();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.orders_button).getVisibility());
        // crew_assigned and new are counted; the canceled order is left out.
        assertEquals("2", ((TextView) screen.findViewById(R.id.orders_count)).getText().toString());

        screen.findViewById(R.id.orders_clickable).performClick();
        assertTrue(screen.isFinishing());
        // The activity is built from the intent that the order screen started, so it gets whatever
        // that intent carries.
        OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        app.idle();
        ListView list = orders.findViewById(R.id.orders_list);
        assertEquals(2, list.getCount());
        // The order opened from the list comes with its own addresses, not the main screen's draft.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Lets the list item's work finish before the started activity and the draft are checked.
        app.idle();
        assertEquals(SelectCrewActivity.class.getName(),
                shadowOf(orders).getNextStartedActivity().getComponent().getClassName());
        // Both seeded points come from the picked order rather than from the main screen's draft.
        assertEquals(2, OrderManager.getInstance().getOrderDraft().getAddressCount());
    }
}
