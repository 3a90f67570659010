/*
 * Checks the speed-up overlay and moving the arrival on a running order. Both tests open a search
 * order in the new state through SelectCrewChatTest.open and compare the server's price before and
 * after. Judging by the two tests, each tap on raise adds 50, so two taps add 100 and one adds 50.
 * A restored order is raised just as it was sent and keeps its two addresses. In the first test,
 * once a crew is assigned, the arrival is moved by dragging the map under the pin. The first tap
 * on the action button prices the new route, and the second sends it.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.stubs.server.ServerState;

/** The search sped up by a raised price, then the order's arrival moved on the map. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewSpeedUpTest {

    /**
     * Provides the stub server's order, the clock and the order state changes.
     */
    @Rule
    public OrderScreenFixture app = new OrderScreenFixture();

    @Test
    public void speedUpRaisesThePriceAndTheArrivalMovedUnderThePinIsPricedAnew() {
        SelectCrewActivity screen = SelectCrewChatTest.open(app, "new");
        ServerState.Order order = app.state().order(OrderManager.getInstance().getOrderId());
        // The server's price is taken before the raise, as the baseline for the sum below.
        double price = order.price;
        screen.findViewById(R.id.order_status_accelerate).performClick();
        app.advance(1);
        screen.findViewById(R.id.acceleration_raise).performClick();
        // Two taps on raise, which make 100 by the sum asserted below.
        screen.findViewById(R.id.acceleration_raise).performClick();
        screen.findViewById(R.id.acceleration_send).performClick();
        app.idle();
        assertEquals(price + 100, order.price, 0);
        // The next order state applies the raise and closes the overlay.
        app.advance(3);
        // The next poll of the order shows the accelerated toast and removes the overlay.
        assertEquals(screen.getString(R.string.order_status_accelerated), ShadowToast.getTextOfLatestToast());
        assertNull(screen.findViewById(R.id.acceleration_send));

        app.setOrderState("crew_assigned");
        screen.findViewById(R.id.crews_panel_edit).performClick();
        app.advance(1);
        ((ViewGroup) screen.findViewById(R.id.crews_panel_editor_addresses)).getChildAt(1).performClick();
        screen.findViewById(R.id.crews_panel_pick_on_map).performClick();
        app.advance(1);
        // Dragged up, the map brings the arrival under the pin nearer the departure.
        View layer = screen.findViewById(R.id.select_crew_activity_map_touchable_layer);
        long down = SystemClock.uptimeMillis();
        // Seven events at 20 ms steps: down at y 350, moves at 300 to 100, and up at 50, a drag of
        // 300 pixels upward.
        for (int i = 0; i <= 6; i++) {
            layer.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 160, 350 - i * 50, 0));
        }
        app.advance(1);
        // The draft's arrival after the drag is the point expected on the server once it is sent.
        double arrival = OrderManager.getInstance().getOrderDraft().getAddresses().get(1).getLatitude();
        View button = screen.findViewById(R.id.universal_action_button);
        // The first tap only prices the new route and shows the price in the panel.
        button.performClick();
        app.advance(1);
        String recalculated = ((TextView) screen.findViewById(R.id.crews_panel_price)).getText().toString();
        // The price is taken again right before sending, so it is the price to compare against.
        price = order.price;
        button.performClick();
        app.idle();
        assertEquals(arrival, order.addresses.get(1).latitude, 0);
        // The nearer arrival makes the order cheaper.
        assertTrue(order.price < price);
        // The panel showed the price that the server then stored, in the panel's format.
        assertEquals(screen.getString(R.string.crews_panel_price, order.price), recalculated);
    }

    @Test
    public void restoredOrderIsSpedUpAsItWasSent() {
        SelectCrewChatTest.open(app, "new");
        long orderId = OrderManager.getInstance().getOrderId();
        ServerState.Order order = app.state().order(orderId);
        // The reset drops the in-memory order, so the screen rebuilds it from the server by id.
        OrderManager.reset();
        SelectCrewActivity screen = app.restore(orderId);
        double price = order.price;
        screen.findViewById(R.id.order_status_accelerate).performClick();
        app.advance(1);
        screen.findViewById(R.id.acceleration_raise).performClick();
        screen.findViewById(R.id.acceleration_send).performClick();
        app.idle();
        // One tap on raise adds 50 to the server's price.
        assertEquals(price + 50, order.price, 0);
        // Sending the raise leaves the order's two addresses in place.
        assertEquals(2, order.addresses.size());
    }
}
