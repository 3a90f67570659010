package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.stubs.server.ServerState;

/** Job 1: the order screen opens in the mode that the order and the crews call for. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewJobs1Test {

    @Rule
    public OrderScreenFixture app = new OrderScreenFixture();

    @Test
    public void crewSelectionWithCrewsNearElseTheLaunchTypeDialog() {
        assertNotNull(app.openFromMain().findViewById(R.id.select_crew_buttons_select));
        for (ServerState.Crew crew : app.state().crews) {
            crew.online = false;
        }
        assertEquals(app.openFromMain().getString(R.string.launch_type_dialog_msg), app.dialogMessage());
    }

    @Test
    public void autoSearchWhenPendingWithoutSelectionThenRestoringTheOrder() {
        app.state().settings.crewSelectionAllowed = false;
        AppSettings.getInstance().loadCompanySettings().blockingAwait();
        OrderManager.getInstance().setAutoSearchPending(true);
        SelectCrewActivity screen = app.openFromMain();
        assertEquals(screen.getString(R.string.order_status_searching), app.status());
        assertFalse(OrderManager.getInstance().isAutoSearchPending());
        long orderId = OrderManager.getInstance().getOrderId();
        app.state().setOrderState(orderId, "crew_assigned", null);
        OrderManager.reset();
        app.restore(orderId);
        assertEquals(screen.getString(R.string.order_status_crew_assigned), app.status());
    }
}
