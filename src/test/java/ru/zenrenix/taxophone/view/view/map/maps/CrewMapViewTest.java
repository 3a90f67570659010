/*
 * Tests CrewMapView, an osmdroid map, against a local taxi server: crew markers and their motion,
 * the special markers, the route and its fitting, the ripple, the slow zoom-out, centre reports,
 * the pin offset and zoom gestures. Rx computation and io schedulers are swapped for one
 * TestScheduler before the map is built. Timed map work therefore moves only when run() steps that
 * scheduler and the main looper together, 10 ms at a time. setUp loads the company settings,
 * initialises the map, lays it out at 600×1000 and centres it. Tests find markers by their string
 * id among mapView's overlays, and the helpers turn route points into pixels through the map's
 * projection.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.location.UserLocationManager;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewPosition;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.stubs.TaxiServerRule;
import ru.zenrenix.taxophone.utils.GeoUtils;
import ru.zenrenix.taxophone.utils.ImageUtils;
import ru.zenrenix.taxophone.view.view.mapdata.MapMarker;
import ru.zenrenix.taxophone.view.view.mapdata.MapPosition;
import ru.zenrenix.taxophone.view.view.mapdata.MapState;
import ru.zenrenix.taxophone.view.view.mapdata.RouteMarker;
import ru.zenrenix.taxophone.view.view.overlays.RippleMarker;

@RunWith(RobolectricTestRunner.class)
public class CrewMapViewTest {

    /**
     * The map's laid-out size; the fitting and pin checks compute their expected pixels from it.
     */
    private static final int WIDTH = 600;
    private static final int HEIGHT = 1000;

    @Rule
    public TaxiServerRule server = new TaxiServerRule();

    /**
     * Virtual time that moves only when run() advances it.
     */
    private final TestScheduler scheduler = new TestScheduler();
    private CrewMapView map;

    @Before
    public void setUp() {
        // Must be set before the map is created so that the timers it starts use the
        // TestScheduler.
        RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
        RxJavaPlugins.setIoSchedulerHandler(s -> scheduler);
        // The manager is a singleton, so an order left by an earlier test would change markers and
        // the ripple.
        OrderManager.reset();
        // Loads the company settings from the server; the zoom limits checked in
        // gesturesZoomWithinLimits come from them.
        AppSettings.getInstance().loadCompanySettings().blockingAwait();
        map = new CrewMapView(RuntimeEnvironment.getApplication());
        map.initMap();
        // Runs the work that initMap posted to the main looper.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The projection needs a real size before any position or pixel can be computed.
        map.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, WIDTH, HEIGHT);
        map.moveTo(new MapPosition(55.75, 37.62), false);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void crewMarkersAreAddedMovedTurnedAndRemoved() {
        MapMarker first = crew(1, true, 0, new LatLng(55.75, 37.62), new LatLng(55.751, 37.622), 45);
        MapMarker second = crew(2, false, 500, new LatLng(55.74, 37.60), new LatLng(55.74, 37.61), -1);
        // The list is given in reverse id order; markers are still matched by id.
        map.updateMarkers(new ArrayList<>(Arrays.asList(second, first)), false);

        Marker firstMarker = marker(1);
        Marker secondMarker = marker(2);
        // The selected crew is drawn opaque and the other crew at 0.65.
        assertEquals(1f, firstMarker.getAlpha(), 0);
        assertEquals(0.65f, secondMarker.getAlpha(), 0);
        run(400);
        assertTrue(firstMarker.getPosition().getLatitude() > 55.75);
        // The second crew's positions came 500 ms later, so it starts 500 ms later.
        assertEquals(0, secondMarker.getPosition().getLatitude(), 0);
        // Total time is now 2000 ms. The first crew finished at 1000 ms and the second at 500 +
        // 1000 = 1500 ms, so both stand at their final positions.
        run(1600);
        assertEquals(55.751, firstMarker.getPosition().getLatitude(), 1e-9);
        assertEquals(37.61, secondMarker.getPosition().getLongitude(), 1e-9);
        // The car turns to the course reported on arrival.
        Bitmap turned = ImageUtils.rotate(CrewType.getIcon(null), 45);
        Bitmap icon = ((BitmapDrawable) firstMarker.getIcon()).getBitmap();
        assertEquals(turned.getWidth() + "x" + turned.getHeight(), icon.getWidth() + "x" + icon.getHeight());

        // The first crew's Marker object is kept and moved rather than rebuilt, and the crew
        // missing from the list loses its marker.
        map.updateMarkers(new ArrayList<>(Arrays.asList(first)), false);
        assertSame(firstMarker, marker(1));
        assertNull(marker(2));
    }

    @Test
    public void bearingIsClockwiseFromNorth() {
        LatLng from = new LatLng(55.75, 37.62);
        // North is 0 and east is 90. West comes out as 270, not -90, so bearings are kept in [0,
        // 360).
        assertEquals(0, new GeoUtils().getBearing(from, new LatLng(55.76, 37.62)), 0.01);
        assertEquals(90, new GeoUtils().getBearing(from, new LatLng(55.75, 37.63)), 0.01);
        assertEquals(270, new GeoUtils().getBearing(from, new LatLng(55.75, 37.61)), 0.01);
    }

    @Test
    public void specialMarkersFollowTheMapState() {
        // mapState is set directly; the test shares the view's package.
        map.mapState = MapState.MAIN_SCREEN_CREWS;
        map.updateMarkers(specialMarkers(-100, -101, -103, -105), false);
        Marker departure = marker(-100);
        Marker arrival = marker(-101);
        Marker location = marker(-105);
        // The same markers in the same state keep their Marker objects.
        map.updateMarkers(specialMarkers(-100, -101, -103, -105), false);
        assertSame(departure, marker(-100));
        assertSame(arrival, marker(-101));
        assertNotNull(marker(-103));

        // After a state change, -100 and -101 are rebuilt, -103 disappears because it is absent
        // from the list, and -105 is kept.
        map.mapState = MapState.PRE_SCREEN_CREWS;
        map.updateMarkers(specialMarkers(-100, -101, -105), false);
        assertNotSame(departure, marker(-100));
        assertNotSame(arrival, marker(-101));
        assertNull(marker(-103));
        assertSame(location, marker(-105));

        // With a fresh location flagged, -105 is rebuilt and the flag is cleared, so each update
        // is used only once.
        UserLocationManager.getInstance().setLocationUpdated(true);
        map.updateMarkers(specialMarkers(-105), false);
        assertNotSame(location, marker(-105));
        assertFalse(UserLocationManager.getInstance().isLocationUpdated());
    }

    @Test
    public void routeIsDrawnBeneathMarkersAndFittedAbovePanel() {
        // A crew marker is added before the route so that their drawing order can be checked.
        map.updateMarkers(new ArrayList<>(Arrays.asList(crew(1, false, 0, new LatLng(55.75, 37.62), new LatLng(55.75, 37.62), -1))), false);
        MapPosition[] wide = {new MapPosition(55.75, 37.60), new MapPosition(55.753, 37.61), new MapPosition(55.751, 37.63)};
        map.showRoute(new RouteMarker(wide, 5, Color.BLUE));
        // The polyline sits at overlay index 0, so it is drawn first, beneath every marker.
        assertTrue(map.mapView.getOverlays().get(0) instanceof Polyline);
        assertTrue(map.mapView.getOverlays().indexOf(marker(1)) > 0);

        // A 400 px panel leaves 600 px of visible map above it.
        map.bottomPanelHeight = 400;
        // From zoom 16 the wide route needs a zoom-out (sign -1), while the short route from the
        // current zoom needs a zoom-in (+1).
        assertFitted(wide, 16, -1);
        MapPosition[] narrow = {new MapPosition(55.75, 37.62), new MapPosition(55.753, 37.621)};
        assertFitted(narrow, map.getCurrentZoom(), 1);

        // Once the user has touched the map, fitRoute leaves the zoom alone.
        map.setUserInteracted(true);
        map.setZoom(16);
        map.fitRoute(wide[0], wide);
        run(500);
        assertEquals(16, map.getCurrentZoom(), 0);
    }

    @Test
    public void rippleGrowsAndFadesAndZoomOutSlowsDown() {
        int overlays = map.mapView.getOverlays().size();
        // Without a current order there is no search point, so no ripple overlay is added.
        map.startRippleAnimation();
        assertEquals(overlays, map.mapView.getOverlays().size());
        order(null);
        map.startRippleAnimation();
        // The ripple is centred on the order's search point.
        RippleMarker ripple = (RippleMarker) map.mapView.getOverlays().get(1);
        OrderPoint orderPoint = OrderManager.getInstance().getCurrentOrder().getSearchPoint();
        assertEquals(orderPoint.getLatitude(), ripple.getPosition().getLatitude(), 0);
        assertEquals(orderPoint.getLongitude(), ripple.getPosition().getLongitude(), 0);
        // After 3 s it has grown past radius 10 and stands at alpha 0.75; by 7 s it has been
        // removed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ripple.getRadius() > 10);
        assertEquals(0.75f, ripple.getAlpha(), 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(map.mapView.getOverlays().contains(ripple));

        MapPosition searchPoint = new MapPosition(55.7, 37.5);
        map.zoomOutTo(searchPoint, false);
        map.zoomOutTo(searchPoint, false); // the second call takes over the first one's loop
        // Ten seconds end with the zoom between 15.9 and 15.99, so the zoom-out moves slowly.
        run(10000);
        float zoom = map.getCurrentZoom();
        assertTrue(zoom < 15.99 && zoom > 15.9);
        // After cancelZoomOut, another 4 s leave the zoom exactly where it stopped.
        map.cancelZoomOut();
        run(4000);
        assertEquals(zoom, map.getCurrentZoom(), 0);

        // At zoom 12, zoomOutTo keeps the zoom and only moves the centre onto the point.
        map.setZoom(12);
        map.zoomOutTo(searchPoint, false);
        run(1000);
        assertEquals(12, map.getCurrentZoom(), 0);
        // Within a pixel at level 12.
        assertEquals(55.7, map.getCurrentPosition().getLatitude(), 5e-4);
        assertEquals(37.5, map.getCurrentPosition().getLongitude(), 5e-4);
    }

    @Test
    public void orderedCrewDimsOnceItsDriverTakesTheOrder() {
        // The order's selected crew has id 12, the same as the marker added below.
        order(new Crew(12, null, null, 0, 0, 0, -1));
        LatLng at = new LatLng(55.76, 37.63);
        map.updateMarkers(new ArrayList<>(Arrays.asList(crew(12, false, 0, at, at, -1))), false);
        // The marker is unselected, yet the ordered crew is drawn opaque.
        assertEquals(1f, marker(12).getAlpha(), 0);
        // The server moves the order to crew_assigned, and refreshCrewInfo brings that into the
        // manager. After that the crew is dimmed to 0.65 like any other crew.
        server.state().setOrderState(OrderManager.getInstance().getOrderId(), "crew_assigned", null);
        OrderManager.getInstance().refreshCrewInfo().blockingAwait();
        map.updateMarkers(new ArrayList<>(Arrays.asList(crew(12, false, 0, at, at, -1))), false);
        assertEquals(0.65f, marker(12).getAlpha(), 0);
    }

    @Test
    public void mapMovesReportTheCentreInZonesWhileTracking() {
        List<MapPosition> reported = new ArrayList<>();
        map.centerChangeListener = reported::add;
        // This move happens before tracking is on, so it is not reported.
        map.moveTo(new MapPosition(55.70, 37.50), false);
        map.centerTrackingEnabled = true;
        long before = System.currentTimeMillis();
        map.moveTo(new MapPosition(55.71, 37.51), false);
        // Of the two moves made while tracking, only the first is reported.
        map.moveTo(new MapPosition(55.50, 37.50), false);
        assertEquals(1, reported.size());
        assertSamePosition(new MapPosition(55.71, 37.51), reported.get(0));
        long timestamp = reported.get(0).getTimestamp();
        // The report is stamped with the wall-clock time at which it was made.
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
    }

    @Test
    public void pinAndPositionsApplyThePinOffset() {
        map.bottomPanelHeight = 400;
        MapPosition center = map.getCurrentPosition();
        MapPosition pin = map.getPinPosition();
        // The pin sits at the middle of the 600 px above the panel (y = 300), 200 px above the
        // centre (y = 500), which is more than 0.002° of latitude here.
        assertTrue(pin.getLatitude() > center.getLatitude() + 0.002);
        int roadOffset = map.getResources().getDimensionPixelSize(R.dimen.map_road_event_offset);
        // getPositionAt takes pixels shifted down by map_road_event_offset. Adding that offset to
        // the pin's pixel (300, 300) gives the pin position, and adding it to (300, 500) gives the
        // centre.
        assertSamePosition(pin, map.getPositionAt(WIDTH / 2.0, (HEIGHT - 400) / 2.0 + roadOffset));
        assertSamePosition(center, map.getPositionAt(WIDTH / 2.0, HEIGHT / 2.0 + roadOffset));

        // With the offset enabled, the current position is reported at the pin.
        map.pinOffsetEnabled = true;
        assertSamePosition(pin, map.getCurrentPosition());
    }

    @Test
    public void gesturesZoomWithinLimits() {
        // A requested zoom of 25 is capped at 16.
        map.setZoom(25);
        assertEquals(16, map.getCurrentZoom(), 0);
        map.bottomPanelHeight = 400;
        MapPosition pin = map.getPinPosition();
        // The span doubles from 100 to 200 px, so the zoom rises by log 2 / log π ≈ 0.6055, about
        // 16.6055. The point under the pin stays put.
        pinch(0, 100, 200);
        assertEquals(16 + Math.log(2) / Math.log(Math.PI), map.getCurrentZoom(), 1e-4);
        assertSamePosition(pin, map.getPinPosition());
        // The company's limits are 8 to 18.
        map.setZoom(17.8f);
        // 17.8 + 0.6055 would pass 18, so the pinch is dropped and the zoom stays at 17.8 rather
        // than being clamped to 18.
        pinch(1000, 100, 200);
        assertEquals(17.8f, map.getCurrentZoom(), 0);

        map.setZoom(16);
        // Read before the taps, since the zoom changes the projection.
        IGeoPoint tapped = map.mapView.getProjection().fromPixels(450, 200);
        // Two taps 100 ms apart at the same point (times 2000/2050 and 2100/2150) make a double
        // tap.
        for (long time = 2000; time < 2200; time += 100) {
            touch(MotionEvent.ACTION_DOWN, time, 450, 200);
            touch(MotionEvent.ACTION_UP, time + 50, 450, 200);
        }
        run(2000);
        // The double tap zooms to between 17.9 and 18 and brings the tapped point under the pin.
        assertTrue(map.getCurrentZoom() >= 17.9 && map.getCurrentZoom() <= 18);
        assertSamePosition(new MapPosition(tapped.getLatitude(), tapped.getLongitude()), map.getPinPosition());
    }

    /** The current order, created through OrderManager at the stand-in, from one address. */
    private static void order(Crew crew) {
        // One address makes the order, and it becomes the current order that the ripple and crew
        // checks read.
        OrderManager.getInstance().setOrderDraft(new OrderDraft(new ArrayList<>(Arrays.asList(new OrderPoint(55.74, 37.61))), null, -1, 0));
        OrderManager.getInstance().setSelectedCrew(crew);
        assertTrue(OrderManager.getInstance().createOrder().blockingGet().isCreated());
    }

    private void assertFitted(MapPosition[] route, float zoomBefore, int zoomChange) {
        map.fitRoute(route[0], route);
        // 3 s of virtual time lets the fitting animation finish.
        run(3000);
        assertEquals(zoomChange, Math.signum(map.getCurrentZoom() - zoomBefore), 0);
        Point north = pixel(route, GeoUtils.Direction.NORTH);
        Point south = pixel(route, GeoUtils.Direction.SOUTH);
        // The route must lie between the top edge and the panel's top at y = 600 and span at most
        // 500 px in height, leaving 100 px to spare.
        assertTrue(north.y > 0 && south.y < HEIGHT - 400 && south.y - north.y <= HEIGHT - 500);
        // Horizontally it must span at most 500 of the 600 px.
        assertTrue(pixel(route, GeoUtils.Direction.EAST).x - pixel(route, GeoUtils.Direction.WEST).x <= WIDTH - 100);
    }

    private Point pixel(MapPosition[] route, GeoUtils.Direction direction) {
        LatLng point = GeoUtils.getExtremePoint(route, direction);
        return map.mapView.getProjection().toPixels(new GeoPoint(point.latitude, point.longitude), null);
    }

    private void assertSamePosition(MapPosition expected, MapPosition actual) {
        assertEquals(expected.getLatitude(), actual.getLatitude(), 2e-5);
        assertEquals(expected.getLongitude(), actual.getLongitude(), 2e-5);
    }

    /**
     * The first finger stays at (200, 500) and the second sits fromSpan px to its right. The move
     * at +100 ms sets the starting span and the one at +200 ms the end span, so the zoom changes
     * by the ratio of the two.
     */
    private void pinch(long time, float fromSpan, float toSpan) {
        touch(MotionEvent.ACTION_DOWN, time, 200, 500);
        // The second finger's pointer index 1 is packed into the action with
        // ACTION_POINTER_INDEX_SHIFT.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), time, 200, 500, 200 + fromSpan, 500);
        touch(MotionEvent.ACTION_MOVE, time + 100, 200, 500, 200 + fromSpan, 500);
        touch(MotionEvent.ACTION_MOVE, time + 200, 200, 500, 200 + toSpan, 500);
        touch(MotionEvent.ACTION_UP, time + 300, 200, 500);
    }

    private void run(long millis) {
        // Steps the Rx clock and the main looper alternately in 10 ms slices, so Rx timers and
        // posted UI work interleave as they would in real time. A duration that is not a multiple
        // of 10 is rounded up.
        for (long t = 0; t < millis; t += 10) {
            scheduler.advanceTimeBy(10, TimeUnit.MILLISECONDS);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private void touch(int action, long time, float... xy) {
        // xy holds x, y pairs, one pair for each pointer; pointer ids are 0 to count − 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Goes through dispatchTouchEvent, so the event reaches the map as a real touch would. All
        // events share down time 0.
        map.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static MapMarker crew(int id, boolean selected, long startMillis, LatLng from, LatLng to, float course) {
        // The marker starts at from, and its queued positions take it to the end point in 1000 ms.
        MapMarker crew = new MapMarker(id, from, null, selected, 0);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startMillis);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(startMillis + 1000);
        crew.setPositions(new ArrayDeque<>(Arrays.asList(new CrewPosition(from, start, -1, 1000),
                new CrewPosition(to, end, course, 0))));
        return crew;
    }

    private static ArrayList<MapMarker> specialMarkers(int... ids) {
        ArrayList<MapMarker> markers = new ArrayList<>();
        for (int id : ids)
            markers.add(new MapMarker(id, new LatLng(55.75 + id / 10000.0, 37.62), 7, false, 60000));
        return markers;
    }

    /**
     * Returns the first Marker whose string id matches, or null if the map has none.
     */
    private Marker marker(int id) {
        for (Overlay overlay : map.mapView.getOverlays()) {
            if (overlay instanceof Marker && String.valueOf(id).equals(((Marker) overlay).getId()))
                return (Marker) overlay;
        }
        return null;
    }
}
