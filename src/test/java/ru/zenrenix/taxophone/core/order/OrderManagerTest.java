/*
 * Exercises OrderManager against the server started by TaxiServerRule and, after each call, checks
 * the server's recorded order. setUp replaces the computation scheduler with a TestScheduler,
 * loads company settings, resets OrderManager and gives it a draft from CENTRE to STATION with
 * crew type 1; tearDown restores the schedulers. The create helper picks a crew or auto search
 * before each createOrder. Tests then move the server order through its states with setOrderState
 * and advance the virtual clock so the polling streams read each state.
 */
package ru.zenrenix.taxophone.core.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.subscribers.TestSubscriber;
import ru.zenrenix.taxophone.core.order.model.errors.CallUnavailableException;
import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.stubs.TaxiServerRule;
import ru.zenrenix.taxophone.stubs.server.ServerState;

/** The rules the order screen rests on, through OrderManager and the taxi server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderManagerTest {

    /**
     * These are the pickup and destination of the default draft; tests swap in a shorter route, an
     * extra stop or a point far from both.
     */
    private static final OrderPoint CENTRE = new OrderPoint(55.7530, 37.6180);
    private static final OrderPoint STATION = new OrderPoint(55.7760, 37.6550);

    @Rule
    public TaxiServerRule server = new TaxiServerRule();

    /**
     * This virtual clock serves every computation-scheduler timer, and nothing timed runs until
     * triggerActions or advanceTimeBy is called.
     */
    private final TestScheduler time = new TestScheduler();
    private OrderManager orders;
    private ServerState state;

    @Before
    public void setUp() {
        // The handler must be in place before OrderManager builds its timed streams; otherwise
        // they would wait on real time instead of the test clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> time);
        // Company settings feed OrderManager's search settings (see CompanySettingsTest), so they
        // are loaded before the manager is reset and given its draft.
        AppSettings.getInstance().loadCompanySettings().blockingAwait();
        OrderManager.reset();
        orders = OrderManager.getInstance();
        orders.setOrderDraft(draft(1, CENTRE, STATION));
        state = server.state();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private static OrderDraft draft(int crewTypeId, OrderPoint... addresses) {
        // Arrays.asList alone gives a fixed-size list. Copying it into an ArrayList lets the
        // update test add a stop to the draft's own list.
        return new OrderDraft(new ArrayList<>(Arrays.asList(addresses)), new CrewType(crewTypeId, null, false), -1, 0);
    }

    /** Orders as with the crew picked, or with auto search when crewId is 0. */
    private OrderForCreatingResponse create(int crewId) {
        // Crew id 0 means no crew: the selection is cleared and auto search is switched on.
        // Because every call sets both, no earlier choice carries into the next order.
        orders.setSelectedCrew(crewId != 0 ? new Crew(crewId, null, null, 0, 0, 0, -1) : null);
        orders.getSearchSettings().setAutoSearchEnabled(crewId == 0);
        return orders.createOrder().blockingGet();
    }

    private String serverState() {
        // Reads the state string the server keeps for the current order id, such as new or
        // waiting_confirm.
        return state.order(orders.getOrderId()).state;
    }

    @Test
    public void createOrderRefusesWhatTheServerCannotTake() {
        // Each step changes one input. No addresses gives a data error, a route starting at
        // 59.9390, 30.3150 gives a server message, and the offline crew 13 gives an unavailable
        // crew. A second order for crew 11 then finds that crew busy.
        orders.setOrderDraft(draft(1));
        assertTrue(create(0).isDataError());
        orders.setOrderDraft(draft(1, new OrderPoint(59.9390, 30.3150), STATION));
        assertTrue(create(0).hasServerMessage());
        orders.setOrderDraft(draft(1, CENTRE, STATION));
        state.crew(13).online = false;
        assertTrue(create(13).isCrewUnavailable());
        assertTrue(create(11).isCreated());
        assertTrue(create(11).isCrewBusy());
        // With the client's balance cut to 100, the order for crew 12 fails on funds. Of the six
        // attempts, only the first one for crew 11 leaves an order on the server.
        state.clients.get(0).balance = 100;
        assertTrue(create(12).isInsufficientFunds());
        assertEquals(1, state.orders.size());
    }

    @Test
    public void createOrderWithTheCrewPickedOrForTheSearch() {
        OrderForCreatingResponse withCrew = create(12);
        assertTrue(withCrew.isCreated());
        // With a picked crew, the server order waits for that crew's confirmation, and the manager
        // reports the crew as preselected and the order id as in its stack.
        assertEquals("waiting_confirm", serverState());
        assertEquals(12, orders.getCurrentOrder().getCrew().getId());
        assertTrue(orders.isCrewPreselected() && orders.isOrderInStack(String.valueOf(orders.getOrderId())));

        // Ordering again with auto search puts the current server order into new, and the manager
        // reports a search on an existing order that needs no recreating.
        create(0);
        assertEquals("new", serverState());
        assertTrue(orders.isSearching() && orders.hasExistingOrder());
        assertFalse(orders.needsRecreate());
    }

    @Test
    public void stateUpdatesEndOnceTheOrderHasFinishInfo() {
        create(0);
        TestSubscriber<Order> updates = orders.getOrderUpdates().test();
        // triggerActions runs whatever is due at time zero before the server state changes, so the
        // subscription's first read sees the order as created.
        time.triggerActions();
        state.setOrderState(orders.getOrderId(), "crew_assigned", null);
        // Each 3-second step of virtual time lets the stream read the state just set; once a crew
        // is assigned, the chat becomes available.
        time.advanceTimeBy(3, TimeUnit.SECONDS);
        assertTrue(orders.isChatAvailable());
        state.setOrderState(orders.getOrderId(), "calc_completed", null);
        time.advanceTimeBy(3, TimeUnit.SECONDS);
        state.setOrderState(orders.getOrderId(), "finished", null);
        time.advanceTimeBy(9, TimeUnit.SECONDS);

        // The stream completes with three values, the last being calc_completed, so no value is
        // emitted for finished. Afterwards the order is closed with its state locked, and neither
        // an existing order nor the chat remains.
        updates.assertComplete().assertValueCount(3);
        assertEquals("calc_completed", updates.values().get(2).getState());
        assertTrue(orders.isOrderClosed() && orders.isOrderStateLocked());
        assertFalse(orders.hasExistingOrder() || orders.isChatAvailable());
    }

    @Test
    public void cancellingAnOrderTheServerHasLostGives104() {
        create(0);
        // The first cancel moves the server order to canceled. Cancelling the same order again
        // fails with 105 as the error message.
        orders.cancelOrder().blockingAwait();
        assertEquals("canceled", serverState());
        orders.cancelOrder().test().assertError(e -> "105".equals(e.getMessage()));

        create(0);
        // Once the server's orders are cleared, a cancel fails with 104, and an update stream
        // started afterwards ends with the same 104 at its first run.
        state.orders.clear();
        orders.cancelOrder().test().assertError(e -> "104".equals(e.getMessage()));
        TestSubscriber<Order> updates = orders.getOrderUpdates().test();
        time.triggerActions();
        updates.assertError(e -> "104".equals(e.getMessage()));
    }

    @Test
    public void activeOrdersCountLeavesOutTheEndedOnes() {
        assertFalse(orders.isOrdersListEnabled());
        create(0);
        create(11);
        orders.cancelOrder().blockingAwait();
        // The orders list is loaded before the count is read; after the current order is
        // cancelled, one active order remains and the orders list is enabled.
        orders.getActiveOrders().blockingFirst();
        assertEquals(1, orders.getActiveOrdersCount());
        assertTrue(orders.isOrdersListEnabled());
    }

    @Test
    public void crewAvailabilityGivesTheExistingOrderThatCrewOrTheSearch() {
        create(0);
        orders.getSearchSettings().setAutoSearchEnabled(false);
        orders.setSelectedCrew(new Crew(12, null, null, 0, 0, 0, -1));
        // With auto search off and crew 12 picked, the availability check gives crew 12 to the
        // existing order and moves it to waiting_confirm.
        assertTrue(orders.checkCrewAvailability().blockingGet());
        assertEquals("waiting_confirm", serverState());
        assertEquals(12, state.order(orders.getOrderId()).crew.id);

        orders.getSearchSettings().setAutoSearchEnabled(true);
        // With auto search back on, the check returns the order to new. Once every server crew is
        // offline, the check answers false.
        assertTrue(orders.checkCrewAvailability().blockingGet());
        assertEquals("new", serverState());
        for (ServerState.Crew crew : state.crews)
            crew.online = false;
        assertFalse(orders.checkCrewAvailability().blockingGet());
    }

    @Test
    public void updateChangesTheOrderAndSpeedsItUpUntilTheTripStarts() {
        create(0);
        // Right after creation, the draft matches the order, so no change of any type is reported.
        assertFalse(orders.hasChanges(OrderDraft.ChangeType.ALL));
        double price = orders.getCurrentOrder().getPrice();
        // The stop is added straight into the draft's own address list, and hasChanges notices it
        // without any setter being called.
        orders.getOrderDraft().getAddresses().add(new OrderPoint(55.8000, 37.7000));
        assertTrue(orders.hasChanges(OrderDraft.ChangeType.ADDRESSES) && orders.canUpdateOrder());
        assertEquals(OrderDraft.UPDATE_SUCCESS, orders.updateOrder().blockingGet().code);
        assertFalse(orders.hasChanges(OrderDraft.ChangeType.ALL) || orders.isOrderUpdating());
        // The longer route raises the server price above the price the order had at creation.
        double longer = state.order(orders.getOrderId()).price;
        assertTrue(longer > price);

        // An acceleration of 50 adds exactly 50 to the server price, and the preliminary cost of
        // the same draft agrees within 0.001.
        orders.getOrderDraft().setAcceleration(50);
        orders.updateOrder().blockingGet();
        assertEquals(longer + 50, state.order(orders.getOrderId()).price, 0.001);
        assertEquals(longer + 50, orders.calculatePreliminaryCost(orders.getOrderDraft()).blockingGet().getPrice(), 0.001);

        // Once the client is inside the car, an update comes back as UPDATE_FAILED_WITH_MESSAGE,
        // with a message set.
        state.setOrderState(orders.getOrderId(), "client_inside", null);
        OrderDraft.UpdateResult refused = orders.updateOrder().blockingGet();
        assertEquals(OrderDraft.UPDATE_FAILED_WITH_MESSAGE, refused.code);
        assertNotNull(refused.message);
    }

    @Test
    public void preliminaryCostFollowsTheAddressesAndCrewType() {
        // loadPreliminaryInfo supplies what needsPreliminaryInfo asks for. The costs are then
        // compared: crew type 2 on the same route costs more than type 1, and type 1 on the
        // shorter route to 55.7600, 37.6200 costs least.
        assertTrue(orders.needsPreliminaryInfo());
        double economy = orders.loadPreliminaryInfo().blockingGet().getPrice();
        assertFalse(orders.needsPreliminaryInfo());
        double comfort = orders.calculatePreliminaryCost(draft(2, CENTRE, STATION)).blockingGet().getPrice();
        double shorter = orders.calculatePreliminaryCost(draft(1, CENTRE, new OrderPoint(55.7600, 37.6200))).blockingGet().getPrice();
        assertTrue(comfort > economy && economy > shorter);
    }

    @Test
    public void callRequestWithoutACrewOnItsWayIsUnavailable() {
        create(0);
        // While the order is still searching, requestCall fails with CallUnavailableException.
        // After crew_assigned, the server records exactly one call request.
        orders.requestCall().test().assertError(CallUnavailableException.class);
        state.setOrderState(orders.getOrderId(), "crew_assigned", null);
        orders.requestCall().blockingAwait();
        assertEquals(1, state.order(orders.getOrderId()).callRequests);
    }

    @Test
    public void chatLoadsTheDriversMessagesOnceAndSendsTextAndLocation() {
        create(11);
        state.setOrderState(orders.getOrderId(), "crew_assigned", null);
        ServerState.ChatMessage fromDriver = new ServerState.ChatMessage();
        fromDriver.text = "I'm at the entrance";
        fromDriver.fromDriver = true;
        state.addMessage(orders.getOrderId(), fromDriver);
        // refreshCrewInfo picks up the driver's unread message as a buffered count of 1, and
        // loading the chat clears that count.
        orders.refreshCrewInfo().blockingAwait();
        assertEquals(1, orders.getBufferedUnreadCount());

        assertEquals("I'm at the entrance", orders.loadChatMessages().blockingGet().get(0).getText());
        assertEquals(0, orders.getBufferedUnreadCount());
        orders.sendChatMessage("Coming").blockingAwait();
        Location location = new Location("");
        location.setLatitude(55.75);
        location.setLongitude(37.62);
        orders.sendChatLocation(location).blockingAwait();
        List<ru.zenrenix.taxophone.provider.chat_provider.models.ChatMessage> chat = orders.loadChatMessages().blockingGet();
        // The chat holds three messages: the driver's, the sent text and the sent location. The
        // location comes last with latitude 55.75, and the server's unread count for the order is
        // back to 0.
        assertEquals(3, chat.size());
        assertEquals(55.75, chat.get(2).getLatitude(), 0.0001);
        assertEquals(0, state.order(orders.getOrderId()).unreadMessages);
    }
}
