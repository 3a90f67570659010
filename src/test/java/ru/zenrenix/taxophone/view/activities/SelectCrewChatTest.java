/*
 * Checks the chat between client and driver on a restored order screen. open() is also used by the
 * payment, road-event and speed-up tests. It stores a two-point draft in the OrderManager
 * singleton, from the fixture's station to a fixed arrival, and turns auto search on. It then
 * creates the order on the stub server, sets the driver's state there directly and restores the
 * screen for that order id. The test follows one message round: a driver's message raises the
 * unread counter, opening the chat shows it under the crew's car. The client then sends a text and
 * a map location, and closing the chat clears the counter.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.stubs.server.ServerState;

/** The chat with the driver, its messages, the client's location and the unread counter. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewChatTest {

    /**
     * Shared stub server, clock and screen helpers for this class and for callers of open().
     */
    @Rule
    public OrderScreenFixture app = new OrderScreenFixture();

    /** An order booked to the station, moved to the state by its driver, as the main screen restores it. */
    static SelectCrewActivity open(OrderScreenFixture app, String state) {
        // OrderManager is a singleton, so the draft, settings and order id set here are the same
        // ones the restored screen and the tests read later.
        OrderManager orders = OrderManager.getInstance();
        // Two points give the order an arrival; later tests treat index 1 of the addresses as the
        // arrival.
        orders.setOrderDraft(new OrderDraft(new ArrayList<>(Arrays.asList(new OrderPoint(OrderScreenFixture.LATITUDE,
                OrderScreenFixture.LONGITUDE), new OrderPoint(55.7760, 37.6550))), null, -1, 0));
        // Auto search is switched on, as SelectCrewDriverStatesTest.restore does when no crew is
        // picked.
        orders.getSearchSettings().setAutoSearchEnabled(true);
        // blockingGet waits for the server's answer, so getOrderId on the next lines returns the
        // new order's id.
        orders.createOrder().blockingGet();
        // The state is written straight into the server stub with no message; the screen only
        // learns it from the restored order.
        app.state().setOrderState(orders.getOrderId(), state, null);
        return app.restore(orders.getOrderId());
    }

    @Test
    public void driversMessageIsReadAndTheClientSendsTextAndLocation() {
        SelectCrewActivity screen = open(app, "crew_assigned");
        ServerState.ChatMessage message = new ServerState.ChatMessage();
        message.text = "At the entrance";
        message.fromDriver = true;
        // The server's chat list is kept; after the exchange, index 0 is the driver's message, 1
        // the client's text and 2 the client's location.
        List<ServerState.ChatMessage> chat = app.state().order(OrderManager.getInstance().getOrderId()).chat;
        app.state().addMessage(OrderManager.getInstance().getOrderId(), message);
        // Three seconds let a poll fetch the new message before the counter is read.
        app.advance(3);
        TextView counter = screen.findViewById(R.id.order_status_msg_count);
        ImageView icon = screen.findViewById(R.id.order_status_chat_icon);
        assertEquals("1", counter.getText().toString());
        // An unread message switches the icon to the drawable with the counter.
        assertEquals(R.drawable.ic_chat_with_counter, shadowOf(icon.getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.order_status_chat).performClick();
        app.advance(1);
        ViewGroup messages = screen.findViewById(R.id.chat_messages);
        // The chat title is the assigned crew's car as stored on the server.
        assertEquals(app.state().order(OrderManager.getInstance().getOrderId()).crew.car,
                ((TextView) screen.findViewById(R.id.chat_title)).getText().toString());
        assertEquals(message.text, ((TextView) messages.getChildAt(0)).getText().toString());
        ((EditText) screen.findViewById(R.id.chat_input)).setText("Coming");
        screen.findViewById(R.id.chat_send).performClick();
        // Location permission is granted only after the text is sent, right before the location
        // button is used.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7531);
        // The simulated GPS fix sets only the latitude, so only latitude is compared below.
        shadowOf(screen.getSystemService(LocationManager.class)).simulateLocation(here);
        screen.findViewById(R.id.chat_my_location).performClick();
        app.idle();
        // The location goes to the server only when the map pick is sent.
        screen.findViewById(R.id.map_pick_send).performClick();
        app.idle();
        assertEquals("Coming", chat.get(1).text);
        assertEquals(55.7531, chat.get(2).latitude, 0);
        // The view shows all three messages: the driver's one and the client's two.
        assertEquals(3, messages.getChildCount());

        screen.findViewById(R.id.chat_close).performClick();
        app.advance(3);
        // Closing the chat marks the messages read, so after the next poll the counter is hidden
        // and the plain icon returns.
        assertEquals(View.INVISIBLE, counter.getVisibility());
        assertEquals(R.drawable.ic_chat_without_counter, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
