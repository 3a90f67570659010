package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;

/** The screen follows the states that the driver sets on the server. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewDriverStatesTest {

    @Rule
    public OrderScreenFixture fixture = new OrderScreenFixture();

    /** An order made on the server for the crew picked, or for the search (null), restored as the main screen opens it. */
    static SelectCrewActivity restore(OrderScreenFixture fixture, Crew crew) {
        OrderManager orders = OrderManager.getInstance();
        OrderDraft draft = new OrderDraft();
        draft.getAddresses().add(new OrderPoint(OrderScreenFixture.LATITUDE, OrderScreenFixture.LONGITUDE));
        orders.setOrderDraft(draft);
        orders.setSelectedCrew(crew);
        orders.getSearchSettings().setAutoSearchEnabled(crew == null);
        return fixture.restore(orders.createOrder().blockingGet().getOrder().getId());
    }

    /**
     * A crew that drops the order (back to new) brings the crew-declined dialog; a refusal shows the
     * unavailable crew, then the search takes the order again.
     */
    @Test
    public void eachDriverStateShowsItsStatusAndFinishedOpensTheFinishScreen() {
        SelectCrewActivity screen = restore(fixture, null);
        assertEquals(screen.getString(R.string.order_status_searching), fixture.status());
        fixture.setOrderState("crew_assigned");
        fixture.setOrderState("new");
        assertEquals(screen.getString(R.string.order_status_searching), fixture.status());
        assertEquals(screen.getString(R.string.order_state_crew_declined), fixture.dialogMessage());
        fixture.press(AlertDialog.BUTTON_POSITIVE);
        String[][] states = {
                {"crew_assigned", screen.getString(R.string.order_status_crew_assigned)},
                {"moving_to_source_address", screen.getString(R.string.order_status_moving_to_source)},
                {"crew_at_place", screen.getString(R.string.order_status_crew_at_place)},
                {"client_inside", screen.getString(R.string.order_status_on_the_way)},
                {"in_queue", screen.getString(R.string.order_status_in_queue)},
                {"driver_refused", screen.getString(R.string.order_status_crew_unavailable)}};
        for (String[] state : states) {
            fixture.setOrderState(state[0]);
            assertEquals(state[0], state[1], fixture.status());
        }
        fixture.advance(3);
        assertEquals(screen.getString(R.string.order_status_searching), fixture.status());
        assertNull(fixture.dialog());
        fixture.setOrderState("finished");
        assertEquals(FinishOrderActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** The network drops the crews' update and the order's poll for a moment: both go on once it is back. */
    @Test
    public void crewsAndStatesAreFollowedAgainAfterTheNetworkDropsThem() throws IOException {
        SelectCrewActivity screen = restore(fixture, null);
        fixture.advance(4); // the crews' next update (each 5 s) now falls due before the order's poll (each 3 s)
        fixture.dropRequestsUntil("GET /orders/" + OrderManager.getInstance().getOrderId() + " ");
        fixture.advance(2);
        fixture.state().crew(12).online = false;
        fixture.setOrderState("crew_assigned");
        assertEquals(screen.getString(R.string.order_status_crew_assigned), fixture.status());
        fixture.setOrderState("driver_refused"); // the crews are asked for anew
        ViewGroup list = screen.findViewById(R.id.crews_panel_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertNotEquals(fixture.state().crew(12).car, ((TextView) list.getChildAt(i)).getText());
        }
    }

    /** Aborted: the cancelled dialog; its OK closes the finished order and drops the booking's draft. */
    @Test
    public void abortedShowsTheCancelledDialog() {
        SelectCrewActivity screen = restore(fixture, null);
        fixture.setOrderState("crew_assigned");
        fixture.state().setOrderState(OrderManager.getInstance().getOrderId(), "aborted", "The driver had an accident");
        fixture.advance(3);
        assertEquals(screen.getString(R.string.order_status_aborted), fixture.status());
        assertEquals("The driver had an accident", fixture.dialogMessage());
        fixture.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertNull(OrderManager.getInstance().getOrderDraft());
    }
}
