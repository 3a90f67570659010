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

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.stubs.server.ServerState;

/** Job 11: the orders button counts the client's active orders and opens their list. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewJobs11Test {

    @Rule
    public OrderScreenFixture app = new OrderScreenFixture();

    @Test
    public void ordersButtonCountsTheActiveOrdersAndOpensTheirList() {
        for (String state : new String[] {"crew_assigned", "new", "canceled"}) {
            ServerState.Order order = new ServerState.Order();
            order.state = state;
            order.clientPhone = OrderScreenFixture.CLIENT_PHONE;
            app.state().orders.put(order.id = app.state().orders.size() + 1, order);
        }
        SelectCrewActivity screen = app.openFromMain();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.orders_button).getVisibility());
        assertEquals("2", ((TextView) screen.findViewById(R.id.orders_count)).getText().toString());

        screen.findViewById(R.id.orders_clickable).performClick();
        assertTrue(screen.isFinishing());
        OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        app.idle();
        assertEquals(2, ((ListView) orders.findViewById(R.id.orders_list)).getCount());
    }
}
