package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

/** Calling the driver or the dispatcher, asking the driver to call, and asking for a callback. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewCallsTest {

    private static final String DISPATCHER = "+7 900 100-20-30";
    private static final String DRIVER = "+7 900 222-22-22";

    @Rule
    public OrderScreenFixture fixture = new OrderScreenFixture();

    private SelectCrewActivity screen;

    private String call() {
        screen.findViewById(R.id.order_status_call).performClick();
        fixture.idle();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        return dial != null && Intent.ACTION_DIAL.equals(dial.getAction()) ? dial.getData().getSchemeSpecificPart() : null;
    }

    /**
     * A driver without a phone is asked through the server to call, and the button rests 10 s; where the
     * server takes no request, the dispatcher is called. A driver with a phone is called; without a crew,
     * the dispatcher, and the search offers a callback from the dispatcher.
     */
    @Test
    public void callsReachTheDriverOrTheDispatcherAndTheSearchACallback() {
        fixture.state().crew(12).phone = null;
        screen = SelectCrewDriverStatesTest.restore(fixture, new Crew(12, null, null, 0, 0, 0, -1));
        long order = OrderManager.getInstance().getOrderId();
        fixture.setOrderState("crew_assigned");

        assertNull(call());
        assertEquals(1, fixture.state().order(order).callRequests);
        assertEquals(screen.getString(R.string.select_crew_activity_call_request_send), ShadowToast.getTextOfLatestToast());
        View button = screen.findViewById(R.id.order_status_call);
        fixture.advance(9);
        assertFalse(button.isEnabled());
        fixture.advance(1);
        assertTrue(button.isEnabled());

        fixture.setOrderState("client_inside");
        assertEquals(DISPATCHER, call());
        fixture.state().crew(12).phone = DRIVER;
        fixture.advance(3);
        assertEquals(DRIVER, call());
        fixture.setOrderState("new");
        assertEquals(DISPATCHER, call());

        screen.findViewById(R.id.order_status_callback).performClick();
        fixture.idle();
        assertEquals(screen.getString(R.string.order_status_callback_requested), ShadowToast.getTextOfLatestToast());
    }
}
