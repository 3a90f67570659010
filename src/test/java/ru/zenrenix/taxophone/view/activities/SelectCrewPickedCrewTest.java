/*
 * Checks ordering a chosen crew, picked either in the crews list or by a tap on its map marker,
 * and following that order. Crews 11 and 12 come from the stub server. A crew counts as busy once
 * a seeded order 99 holds it in crew_assigned. The first test orders crew 12 from the list and
 * sees the crew check turn into an assigned crew. The second follows crew 12's marker as it moves,
 * then taps busy crew 11 on the map, gets the unavailable status and returns to selection. The
 * third, with auto search off, picks crew 11 after crew 12 refuses, and sees the check exclude it.
 * marker() finds a crew's map marker by its id string.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.stubs.server.ServerState;
import ru.zenrenix.taxophone.utils.ImageUtils;

/** The crew picked in the list or on the map is ordered, and the order followed. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewPickedCrewTest {

    /**
     * Gives the stub server, clock, status text and map overlays that all three tests read.
     */
    @Rule
    public OrderScreenFixture app = new OrderScreenFixture();

    @Test
    public void crewPickedInTheListIsOrderedAndFollowed() {
        SelectCrewActivity screen = app.openFromMain();
        ViewGroup list = screen.findViewById(R.id.crews_panel_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by the car text the server holds for crew 12, and the matching row
            // is clicked to select it.
            if (((TextView) list.getChildAt(i)).getText().equals(app.state().crew(12).car)) {
                list.getChildAt(i).performClick();
            }
        }
        screen.findViewById(R.id.select_crew_buttons_select).performClick();
        app.idle();
        ServerState.Order order = app.state().order(OrderManager.getInstance().getOrderId());
        assertEquals(12, order.crew.id);
        // While the crew is being checked, the server order waits in waiting_confirm and the
        // screen shows the checking status.
        assertEquals("waiting_confirm", order.state);
        assertEquals(screen.getString(R.string.order_status_checking_crew), app.status());
        app.setOrderState("crew_assigned");
        // Two seconds let the poll bring the new state to the screen.
        app.advance(2);
        assertEquals(screen.getString(R.string.order_status_crew_assigned), app.status());
    }

    @Test
    public void busyCrewPickedOnTheMapBringsCrewSelectionBack() {
        SelectCrewActivity screen = app.openFromMain();
        ServerState.Order other = new ServerState.Order();
        other.crew = app.state().crew(11);
        other.state = "crew_assigned";
        // Order 99 holds crew 11 in crew_assigned, so ordering crew 11 is refused as busy.
        app.state().orders.put(99L, other);
        app.advance(1); // the map builds itself, with the departure and the crews near it
        // The marker is taken before the move so the test can check that the update moves the same
        // object instead of replacing it.
        Marker moving = marker("12");
        app.state().moveCrew(12, 55.7590, 37.6290, 45);
        app.advance(6); // the next crews update moves the car there, turned to its course
        assertSame(moving, marker("12"));
        assertEquals(55.7590, moving.getPosition().getLatitude(), 1e-9);
        assertEquals(37.6290, moving.getPosition().getLongitude(), 1e-9);
        // The expected icon is the default crew type icon turned by the 45-degree course; rotating
        // it changes its width, so width alone shows the turn.
        Bitmap turned = ImageUtils.rotate(CrewType.getIcon(null), 45);
        assertEquals(turned.getWidth(), ((BitmapDrawable) moving.getIcon()).getBitmap().getWidth());
        Marker crew = marker("11");
        MapView map = screen.findViewById(R.id.osm_map_view);
        // Drawing the map once gives it its size, so the projection below can turn the marker's
        // position into pixels.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point at = map.getProjection().toPixels(crew.getPosition(), null);
        // The tap is sent straight to crew 11's marker at its own pixel position, which selects
        // that crew.
        crew.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y, 0), map);
        screen.findViewById(R.id.select_crew_buttons_select).performClick();
        app.idle();
        assertEquals(screen.getString(R.string.order_status_crew_unavailable), app.status());
        app.advance(2);
        // After the refusal the crew selection buttons are shown again.
        assertNotNull(screen.findViewById(R.id.select_crew_buttons_select));
        // Only the seeded order 99 is left on the server.
        assertEquals(1, app.state().orders.size());
    }

    /** A crew picked for the order that its crew turned down is checked; a busy one is turned down as the check answers. */
    @Test
    public void crewPickedAgainForTheOrderIsChecked() {
        app.state().settings.autoSearchAllowed = false;
        // The changed company setting reaches the app only after the settings are reloaded from
        // the server.
        AppSettings.getInstance().loadCompanySettings().blockingAwait();
        SelectCrewActivity screen = SelectCrewDriverStatesTest.restore(app, new Crew(12, null, null, 0, 0, 0, -1));
        // With auto search off, the refusal brings the crews list back; crew 12 is not expected as
        // its first row.
        app.setOrderState("driver_refused");
        ViewGroup list = screen.findViewById(R.id.crews_panel_list);
        assertEquals(app.state().crew(11).car, ((TextView) list.getChildAt(0)).getText());
        list.getChildAt(0).performClick();
        // The selected crew is read right after the tap, before it is ordered, so the exclusion
        // can be checked on the same object.
        Crew picked = OrderManager.getInstance().getSelectedCrew();
        ServerState.Order other = new ServerState.Order();
        other.crew = app.state().crew(11);
        other.state = "crew_assigned";
        // Crew 11 is made busy only after it is picked, so the answer to the check turns it down.
        app.state().orders.put(99L, other);
        screen.findViewById(R.id.crews_panel_order_crew).performClick();
        app.idle();
        assertEquals(screen.getString(R.string.order_status_checking_crew), app.status());
        app.advance(2);
        // Two seconds bring the check's answer, and the refused crew is then excluded from later
        // picks.
        assertTrue(OrderManager.getInstance().isCrewExcluded(picked));
    }

    /**
     * Marker ids are crew ids as text, such as 12; null is returned when no overlay has that id.
     */
    private Marker marker(String id) {
        for (Overlay overlay : app.overlays()) {
            if (overlay instanceof Marker && id.equals(((Marker) overlay).getId())) {
                return (Marker) overlay;
            }
        }
        return null;
    }
}
