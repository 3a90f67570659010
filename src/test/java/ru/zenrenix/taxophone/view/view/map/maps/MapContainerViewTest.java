/*
 * Builds the map through MapViewFactory with a listener that logs each callback into calls, lays
 * it out at 600×1000 and gives the manager a three-address draft. The tests check that a display
 * type sets the map state and the order's markers and route, that a point picked under the pin is
 * geocoded by the server into the draft's arrival address, and that a tapped marker reports either
 * a crew or the road event at its point. Rx schedulers are not replaced here, so the geocode runs
 * on real threads and the pick test polls real time.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;
import ru.zenrenix.taxophone.core.roadevents.RoadEventsManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.stubs.TaxiServerRule;
import ru.zenrenix.taxophone.view.view.mapdata.MapMarker;
import ru.zenrenix.taxophone.view.view.mapdata.MapPosition;
import ru.zenrenix.taxophone.view.view.mapdata.MapState;
import ru.zenrenix.taxophone.view.view.mapproviders.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.models.AddressType;
import ru.zenrenix.taxophone.view.view.models.MapPoint;
import ru.zenrenix.taxophone.view.view.models.MarkerInfo;
import ru.zenrenix.taxophone.view.view.models.MarkersDisplayType;

@RunWith(RobolectricTestRunner.class)
public class MapContainerViewTest {

    @Rule
    public final TaxiServerRule server = new TaxiServerRule();

    private final List<String> calls = new ArrayList<>();
    /**
     * Each callback is logged as a short string, so a test can compare both which callbacks ran
     * and their order.
     */
    private final MapContainerView.Listener listener = new MapContainerView.Listener() {
        @Override
        public void onMarkerClicked(MarkerInfo markerInfo) {
            calls.add("marker " + markerInfo.getCrewId() + " " + markerInfo.getRoadEventId());
        }

        @Override
        public void onMapPositionChanged(MapPoint point) {
            calls.add("position " + point.getLatitude());
        }

        @Override
        public void onGeocodeFinished() {
            calls.add("geocoded");
        }

        @Override
        public void onMapCameraIdle() {
            calls.add("idle");
        }

        @Override
        public void onMapCameraMove() {
            calls.add("move");
        }
    };
    private CrewMapView map;
    private OrderDraft draft;

    @Before
    public void setUp() {
        // The cast depends on the factory returning a CrewMapView for this setup.
        map = (CrewMapView) new MapViewFactory().create(RuntimeEnvironment.getApplication(), listener);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        map.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 600, 1000);
        // The third address, index 2, is the arrival that the pick test changes.
        draft = new OrderDraft(new ArrayList<>(Arrays.asList(new OrderPoint(55.75, 37.61), new OrderPoint(55.76, 37.62),
                new OrderPoint(55.77, 37.63))), null, 2, 0);
        OrderManager.getInstance().setOrderDraft(draft);
    }

    @After
    public void tearDown() {
        OrderManager.reset();
    }

    /** The order's addresses become the departure pin, the stop, the final pin and the route. */
    @Test
    public void displayTypeSetsTheMapStateAndTheOrderMarkers() {
        // The ORDER_EDIT type gives the main-screen state and draws the departure (-100), the stop
        // (-103) and the final pin (-101), with the route beneath them at overlay index 0.
        map.setUpdatedOrderWorkCopy(draft);
        map.setMarkersDisplayingType(MarkersDisplayType.ORDER_EDIT);
        map.render();
        assertEquals(MapState.MAIN_SCREEN_CREWS, map.mapState);
        List<String> ids = new ArrayList<>();
        for (Overlay overlay : map.mapView.getOverlays()) {
            if (overlay instanceof Marker) {
                ids.add(((Marker) overlay).getId());
            }
        }
        assertTrue(ids.containsAll(Arrays.asList("-100", "-103", "-101")));
        assertTrue(map.mapView.getOverlays().get(0) instanceof Polyline);

        map.setMarkersDisplayingType(MarkersDisplayType.RIPPLE_ANIMATION);
        map.render();
        assertEquals(MapState.RIPPLE_ANIMATION, map.mapState);
    }

    /** While picking, the point under the pin is geocoded by the server into the edited address. */
    @Test
    public void pickedPointIsGeocodedIntoTheEditedAddress() throws InterruptedException {
        map.setUpdatedOrderWorkCopy(draft);
        map.setMarkersDisplayingType(MarkersDisplayType.ORDER_EDIT);
        map.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
        map.enterPickMode();
        map.setCanGeocodeFromMapPosition(true);
        // A centre change is fed straight to the listener, as a finished map drag would deliver
        // it.
        map.centerChangeListener.onCenterChanged(new MapPosition(55.781234567, 37.64));
        // Polls for up to 50 rounds of 50 ms of real time, and idles the main looper 100 ms each
        // round so results posted there are delivered. It stops as soon as "geocoded" appears.
        for (int i = 0; i < 50 && !calls.contains("geocoded"); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The camera first reports a move, then the picked position, then idle, and the geocode
        // finishes last.
        assertEquals(Arrays.asList("move", "position 55.781234567", "idle", "geocoded"), calls);
        // The arrival at index 2 holds 55.78123, five decimal places of the picked 55.781234567.
        assertEquals(55.78123, OrderManager.getInstance().getOrderDraft().getAddresses().get(2).getLatitude(), 0);
    }

    /** A tapped marker tells its crew, or the road event reported at its point. */
    @Test
    public void markerTapTellsTheCrewOrTheRoadEvent() {
        // Loads the server's road events, so the first event's point can be used for a tapped
        // marker.
        RoadEventsManager.getInstance().loadEvents().blockingGet();
        OrderPoint event = RoadEventsManager.getInstance().getEvents().get(0).getPoint();
        // A plain marker reports its crew 11 and no road event (-1).
        map.markerClickListener.onMarkerClick(new MapMarker(11, null, 1, false, 0));
        map.markerClickListener.onMarkerClick(new MapMarker(MapContainerView.ROAD_EVENT_ID,
                new LatLng(event.getLatitude(), event.getLongitude()), null, false, 0));
        // The second tap reports -105 as its crew id and road event 1, which was found from the
        // marker's point.
        assertEquals(Arrays.asList("marker 11 -1", "marker -105 1"), calls);
    }
}
