/*
 * Checks two kinds of client report against the server: road events through RoadEventsManager and
 * a callback request through CallbackService. The event test loads the server's single existing
 * event, adds one, and then reads the list pushed on getEventsUpdates after the next load. The
 * callback test reads the server's recorded callbacks through the Control interface, which is
 * built by ApiClient like the app's own APIs.
 */
package ru.zenrenix.taxophone.core.roadevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import io.reactivex.Single;
import retrofit2.http.GET;
import ru.zenrenix.taxophone.core.api.ApiClient;
import ru.zenrenix.taxophone.core.callback.CallbackService;
import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;
import ru.zenrenix.taxophone.core.roadevents.model.RoadEvent;
import ru.zenrenix.taxophone.stubs.TaxiServerRule;

/** Road events and callback requests: what a client reports to the taxi server from the order screen. */
@RunWith(RobolectricTestRunner.class)
public class RoadEventsManagerTest {

    /** The dispatcher's side. */
    interface Control {
        /**
         * Lists the callbacks the server has recorded, each as an object with a phone field.
         */
        @GET("control/callbacks")
        Single<JsonArray> callbacks();
    }

    @Rule
    public TaxiServerRule server = new TaxiServerRule();

    @Test
    public void anAddedEventComesWithTheNextLoad() {
        RoadEventsManager manager = RoadEventsManager.getInstance();
        assertTrue(manager.isEnabled());
        manager.loadEvents().blockingGet();
        assertEquals(1, manager.getEvents().size());

        manager.addEvent(new RoadEvent("jam", new OrderPoint(55.76, 37.64), "")).blockingAwait();
        // The next load is awaited before the first value of getEventsUpdates is taken, so the
        // list already holds the new event, with id 2 after the one loaded before.
        List<RoadEvent> events = manager.loadEvents().ignoreElement().andThen(manager.getEventsUpdates()).blockingFirst();
        assertEquals(2, events.size());
        assertEquals(2, events.get(1).getId());
        assertEquals("jam", manager.getEvents().get(1).getType());
        try {
            // An event with an empty type is refused: the server answers 400, which reaches the
            // caller as the message of the error's cause.
            manager.addEvent(new RoadEvent("", new OrderPoint(55.76, 37.64), null)).blockingAwait();
            fail();
        } catch (RuntimeException e) {
            assertEquals("400", e.getCause().getMessage());
        }
    }

    @Test
    public void aCallbackRequestReachesTheDispatcher() {
        CallbackService.getInstance().requestCallback().blockingAwait();
        JsonArray callbacks = ApiClient.create(Control.class).callbacks().blockingGet();
        assertEquals(1, callbacks.size());
        // requestCallback takes no phone, yet the recorded request carries the client's number.
        assertEquals("+79001234567", callbacks.get(0).getAsJsonObject().get("phone").getAsString());
    }
}
