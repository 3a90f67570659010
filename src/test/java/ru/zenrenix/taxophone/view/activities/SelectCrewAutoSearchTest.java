package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;

/** Auto search books the order and follows it; the server's refusals end in their dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewAutoSearchTest {

    @Rule
    public OrderScreenFixture app = new OrderScreenFixture();

    /** Without a crew picked, the select button orders any crew. */
    @Test
    public void anyCrewBooksOneOrderAndFollowsIt() {
        SelectCrewActivity screen = app.openFromMain();
        screen.findViewById(R.id.select_crew_buttons_select).performClick();
        app.advance(3);
        assertEquals(1, app.state().orders.size());
        assertNull(app.state().order(OrderManager.getInstance().getOrderId()).crew);
        assertEquals(screen.getString(R.string.order_status_searching), app.status());
        app.setOrderState("crew_assigned");
        app.advance(2); // "Crew found" shows for 2 s first
        assertEquals(screen.getString(R.string.order_status_crew_assigned), app.status());
    }

    /** Auto search books at once when the company lets no crew be picked. */
    private void assertSearchEndsIn(String message) {
        OrderManager.reset();
        OrderManager.getInstance().setAutoSearchPending(true);
        app.openFromMain();
        assertEquals(message, app.dialogMessage());
    }

    /** The server checks the data, then the zone, then the balance. */
    @Test
    public void refusalsEndInTheirDialogs() {
        Context context = RuntimeEnvironment.getApplication();
        app.state().settings.crewSelectionAllowed = false;
        AppSettings.getInstance().loadCompanySettings().blockingAwait();
        app.state().clients.get(0).balance = 0;
        assertSearchEndsIn(context.getString(R.string.insufficient_funds_dialog_msg));
        app.state().settings.zones = new ArrayList<>();
        assertSearchEndsIn("We don't go to this address yet.");
        app.state().crewTypes.clear();
        assertSearchEndsIn(context.getString(R.string.available_crews_status_create_order_data_error_message));
        assertTrue(app.state().orders.isEmpty());
    }
}
