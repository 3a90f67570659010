/*
 * Checks which mode the order screen opens in. With crews nearby, opening from the main screen
 * shows the crew selection buttons. With every crew offline, it asks for the launch type instead,
 * and choosing the search moves to a searching screen that sends ripple markers around the
 * station. With crew selection disallowed and an auto search pending, the screen starts the search
 * at once. An order restored by id after OrderManager.reset shows its server state.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.stubs.server.ServerState;
import ru.zenrenix.taxophone.view.view.overlays.RippleMarker;

/** The order screen opens in the mode that the order and the crews call for. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewScreenModeTest {

    /**
     * Provides the stub server, the screens opened from main, dialogs, status text and map
     * overlays.
     */
    @Rule
    public OrderScreenFixture app = new OrderScreenFixture();

    @Test
    public void crewSelectionWithCrewsNearElseTheLaunchTypeDialog() {
        // The stub server's crews are online here, so the screen offers crew selection.
        assertNotNull(app.openFromMain().findViewById(R.id.select_crew_buttons_select));
        for (ServerState.Crew crew : app.state().crews) {
            crew.online = false;
        }
        // Each openFromMain opens a new screen; with no crew online this one shows the launch type
        // dialog.
        assertEquals(app.openFromMain().getString(R.string.launch_type_dialog_msg), app.dialogMessage());
        app.press(AlertDialog.BUTTON_POSITIVE); // the service searches for a car
        // The screen started by the dialog's choice is followed, and its status is checked next.
        SelectCrewActivity screen = app.follow(app.screen);
        assertEquals(screen.getString(R.string.order_status_searching), app.status());
        ServerState.Order order = app.state().order(OrderManager.getInstance().getOrderId());
        // The search is centred on the station; 1e-4 degrees of latitude allows for rounding on
        // the way to the server.
        assertEquals(OrderScreenFixture.LATITUDE, order.searchPoint.latitude, 1e-4);
        // Frames come with the clock from now on, so a ripple takes its 6 s; the order's next poll sends one
        ShadowChoreographer.setPaused(true);
        app.advance(3);
        assertTrue(app.overlays().stream().anyMatch(overlay -> overlay instanceof RippleMarker));
        // Ten seconds in, the first 6-second ripple is gone, so a ripple still present was sent by
        // a later poll.
        app.advance(7); // the first ripple has faded; the search goes on sending them
        assertTrue(app.overlays().stream().anyMatch(overlay -> overlay instanceof RippleMarker));
    }

    @Test
    public void autoSearchWhenPendingWithoutSelectionThenRestoringTheOrder() {
        app.state().settings.crewSelectionAllowed = false;
        // The setting is reloaded from the server so the app sees that crew selection is off.
        AppSettings.getInstance().loadCompanySettings().blockingAwait();
        OrderManager.getInstance().setAutoSearchPending(true);
        SelectCrewActivity screen = app.openFromMain();
        assertEquals(screen.getString(R.string.order_status_searching), app.status());
        // Starting the search consumes the pending flag.
        assertFalse(OrderManager.getInstance().isAutoSearchPending());
        long orderId = OrderManager.getInstance().getOrderId();
        app.state().setOrderState(orderId, "crew_assigned", null);
        // The reset drops the in-memory order, so the restored screen has only the order id to
        // rebuild from.
        OrderManager.reset();
        app.restore(orderId);
        assertEquals(screen.getString(R.string.order_status_crew_assigned), app.status());
    }
}
