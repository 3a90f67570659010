/*
 * Draws crews, routes, address pins and ripple effects on an osmdroid MapView and implements the
 * BaseMapView hooks for moving, zooming and touch handling. The map is built in initView one
 * second after initMap, so until then mapView is null and most methods return early or give null.
 * updateMarkers matches the incoming MapMarker list against the overlay list, keeping each
 * osmdroid Marker paired with its data in crewMarkers, and animateMarker then plays each crew's
 * position queue leg by leg, with each finished ValueAnimator starting the next. Zoom-to-route,
 * slow zoom-out and double-tap zoom step the zoom level from a Handler or an Rx timer and share
 * targetZoomLevel with the inherited zoomDirection and zoomAnimationRunning.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;

import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.location.UserLocationManager;
import ru.zenrenix.taxophone.core.logging.Logger;
import ru.zenrenix.taxophone.core.map.MapSettings;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;
import ru.zenrenix.taxophone.core.zones.ZoneManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewPosition;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.GeoUtils;
import ru.zenrenix.taxophone.utils.ImageUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.geo.DistanceConverter;
import ru.zenrenix.taxophone.view.view.base.ScaleGestureHandler;
import ru.zenrenix.taxophone.view.view.mapdata.MapMarker;
import ru.zenrenix.taxophone.view.view.mapdata.MapPosition;
import ru.zenrenix.taxophone.view.view.mapdata.MapState;
import ru.zenrenix.taxophone.view.view.mapdata.RouteMarker;
import ru.zenrenix.taxophone.view.view.overlays.RippleMarker;
import ru.zenrenix.taxophone.view.view.overlays.markers.MarkerUtils;

/**
 * Fields such as zoomAnimationRunning, zoomDirection, mapState, pinOffsetEnabled, disposables and
 * runningAnimators are not declared here and come from BaseMapView or its ancestors.
 */
public class CrewMapView extends BaseMapView {

    /**
     * Builds the comma-separated id strings written to the MARKERS log; it holds no per-instance
     * state, only the static counter below.
     */
    private static class OverlayIdFormatter {

        /**
         * Set by each formatOverlayIds call to the number of markers with a non-empty id, and read
         * by updateMarkers for the overlay summary; every later call overwrites it.
         */
        private static int overlayCount;

        /**
         * Lists the getId() string of every marker overlay, with "NO ID" for empty ones. The count of
         * non-empty ones is left in the static overlayCount, which must be read right after this
         * call.
         */
        private static String formatOverlayIds(MapView mapView) {
            // Reset before the null check so that a missing map also reports a count of 0.
            overlayCount = 0;

            if (mapView == null)
                return "";

            StringBuilder sb = new StringBuilder();
            if (mapView.getOverlays() != null) {

                for (Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {

                    if (overlay instanceof Marker) {
                        Marker marker = (Marker) overlay;
                        String id;
                        if (TextUtils.isEmpty(marker.getId())) {
                            id = "NO ID";
                        } else {
                            overlayCount++;
                            id = marker.getId();
                        }
                        // Empty ids are listed but not counted: markers with ids 12, none and -3
                        // give "12,NO ID,-3" after trimming, with overlayCount 2.
                        sb.append(id).append(",");
                    }
                }

                return trimTrailingComma(sb.toString());
            } else {
                return "";
            }
        }

        /**
         * Drops the last character whatever it is; every caller appends "," after each id, so
         * "5,7," becomes "5,7" and an empty builder gives "".
         */
        private static String trimTrailingComma(String text) {
            if (TextUtils.isEmpty(text)) {
                return "";
            } else {
                return text.substring(0, text.length() - 1);
            }
        }
    }

    /**
     * Zoom target shared by the zoom-out loop, which lowers it by 0.01 per step, and by the
     * route-fitting loop, which moves it by 0.05 per step; centerOnTarget applies it to the map.
     */
    private double targetZoomLevel;
    /**
     * Ground distance measured once by startRippleAnimation; 0 means it has not been measured yet.
     */
    private int screenWidthMeters;
    /**
     * zoomHandler and zoomRunnable belong to the running zoom-out loop; cancelZoomOut removes the
     * runnable and sets both to null so the next loop starts fresh.
     */
    private Handler zoomHandler;
    /**
     * Zoom level when the last double-tap zoom began; zoomStep stops once the map reaches 1.125
     * times this value.
     */
    private double lastZoomLevel;
    private Runnable zoomRunnable;
    /**
     * Rx interval that drives zoomStep; it is disposed by a new double tap, by stopAnimations, and
     * by zoomStep itself once the zoom is done.
     */
    private Disposable zoomSubscription;
    /**
     * Route polyline, kept at overlay index 0 so every other overlay is drawn over it.
     */
    private Polyline routeOverlay;
    private MapListener mapEventsListener;
    protected MapView mapView;
    /**
     * Pairs each osmdroid Marker on the map with the MapMarker data it shows; entries are added in
     * updateMarkers and dropped in removeStaleMarkers together with the overlay, and the animation
     * code reads each crew's position queue from here.
     */
    private final HashMap<Marker, MapMarker> crewMarkers = new HashMap<>(CrewsManager.getInstance().getCrewsLimit());
    /**
     * While true, fitRoute returns without zooming and the route-fitting loop finishes on its next
     * step.
     */
    private boolean userInteracted;
    /**
     * Geo point held fixed for the whole pinch: taken from the first accepted scale event and
     * cleared in onScaleEnd.
     */
    private LatLng scaleAnchor;
    /**
     * Centre of the current route, set by showRoute and fitRoute; the route-fitting loop centres
     * on it and ends when it is null.
     */
    private LatLng routeCenterPoint;
    private ScaleGestureHandler multiTouchHandler;
    /**
     * A copy-on-write list lets removeRipples iterate while animator listeners remove finished
     * ripples, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<RippleMarker> rippleOverlays = new CopyOnWriteArrayList<>();

    public CrewMapView(Context context) {
        super(context);

        // osmdroid's global Configuration is set up here, before initView creates the MapView that
        // reads it.
        initOsmdroidConfig();
    }

    /**
     * Every 2 seconds animates the map to center at targetZoomLevel over 250 ms, then lowers the
     * target by 0.01 and posts itself again; starting from 15 it needs about 200 steps, roughly
     * 400 seconds, to reach 13.
     */
    private void startZoomOutLoop(final MapPosition center) {
        // Any earlier loop is cancelled first so two runnables never step the same
        // targetZoomLevel.
        cancelZoomOut();
        zoomHandler = new Handler();
        zoomRunnable = new Runnable() {
            @Override
            public void run() {
                if (mapView != null) {
                    GeoPoint centerGeoPoint = new GeoPoint(center.getLatitude(), center.getLongitude());
                    mapView.getController().animateTo(centerGeoPoint, targetZoomLevel, 250L);
                    // The loop ends once the target is 13 or below or zoom-out has been disabled,
                    // and then clears zoomAnimationRunning.
                    if (targetZoomLevel > 13 && isZoomOutEnabled()) {
                        targetZoomLevel -= 0.01f;
                        zoomHandler.postDelayed(this, 2000);
                    } else {
                        zoomHandler.removeCallbacks(this);
                        zoomAnimationRunning = false;
                    }
                }
            }
        };

        zoomHandler.postDelayed(zoomRunnable, 2000);
    }

    /**
     * With keepZoom the loop starts from the default zoom in MapSettings instead of the current
     * zoom; for example a start of 16 runs the slow zoom-out loop, while a start of 12 just moves
     * the map to position with animation.
     */
    @Override
    public void zoomOutTo(MapPosition position, boolean keepZoom) {
        if (mapView != null) {
            float startZoom;
            if (keepZoom) {
                startZoom = MapSettings.getInstance().getDefaultZoom();
            } else {
                startZoom = (float) mapView.getZoomLevelDouble();
            }

            boolean needZoomAnimation = startZoom > 13;
            if (needZoomAnimation) {
                zoomAnimationRunning = true;
                targetZoomLevel = startZoom;
                startZoomOutLoop(position);
            } else {
                moveTo(position, true);
            }
        }
    }

    /**
     * Clears crew markers and the route, detaches the scroll listener and empties the tile cache;
     * the map view itself stays in place.
     */
    @Override
    public void release() {
        clearMarkers();
        if (mapView != null) {
            mapView.removeMapListener(mapEventsListener);
            mapView.getTileProvider().clearTileCache();

            if (routeOverlay != null && mapView.getOverlays() != null) {
                mapView.getOverlays().remove(routeOverlay);
            }
        }
    }

    /**
     * Converts a view pixel to a map position after shifting it up by the map_road_event_offset
     * dimension; with an offset of 48 px a tap at y = 30 clamps to y = 0, the top edge.
     */
    @Override
    public MapPosition getPositionAt(double mapX, double mapY) {
        if (mapView != null) {
            int additionalOffset = (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
            mapY -= additionalOffset;

            mapY = Math.max(mapY, 0);

            if (mapView != null) {
                IGeoPoint geoPoint = mapView.getProjection().fromPixels((int) mapX, (int) mapY);
                return new MapPosition(geoPoint.getLatitude(), geoPoint.getLongitude());
            }

            return null;
        }

        return null;
    }

    /**
     * Returns -1 while the map is not built yet.
     */
    @Override
    public float getCurrentZoom() {

        if (mapView != null)
            return (float) mapView.getZoomLevelDouble();

        return -1;
    }

    /**
     * Passing false stops the controller animation without jumping to its end, and the
     * zoom-animation flag is cleared with it.
     */
    @Override
    public void stopCameraAnimation() {
        if (mapView != null) {
            mapView.getController().stopAnimation(false);
            zoomAnimationRunning = false;
        }
    }

    /**
     * The double-tap zoom subscription belongs only to this class, so it is disposed here before
     * the base class stops its own animations.
     */
    @Override
    public void stopAnimations() {
        if (zoomSubscription != null && !zoomSubscription.isDisposed())
            zoomSubscription.dispose();
        super.stopAnimations();
    }

    /**
     * The list is emptied even when the map is missing, so no ripple is kept over to the next run.
     */
    @Override
    protected void removeRipples() {
        if (mapView != null && !rippleOverlays.isEmpty()) {
            for (Marker rippleOverlay : rippleOverlays) {
                if (rippleOverlay != null)
                    if (mapView.getOverlays() != null)
                        mapView.getOverlays().remove(rippleOverlay);
            }
        }
        rippleOverlays.clear();
    }

    /**
     * Steps the zoom every 2 ms toward a level where the four extreme points fit: zoomDirection -1
     * adds 0.05 and 1 subtracts 0.05, the map is re-centred on the corrected route centre, and the
     * direction is recomputed for the next step from the new projection. Zooming in from 14.00,
     * the steps give 14.05, 14.10 and so on.
     */
    public void animateZoomToBounds(final LatLng northLatLng, final LatLng southLatLng, final LatLng eastLatLng, final LatLng westLatLng) {
        zoomAnimationRunning = true;
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Auto zoom turned off, a user gesture or a missing map ends the loop at once.
                if (isAutoZoomEnabled() && !userInteracted && mapView != null) {
                    // Each step starts from the map's actual zoom rather than the previous target,
                    // so zoom changes made elsewhere are picked up.
                    targetZoomLevel = mapView.getZoomLevelDouble();

                    double maxZoom = getMaxZoomLevel();
                    double minZoom = getMinZoomLevel();

                    if (zoomDirection == -1 && targetZoomLevel < maxZoom) {
                        targetZoomLevel += 0.05f;
                    } else if (zoomDirection == 1 && targetZoomLevel > minZoom) {
                        targetZoomLevel -= 0.05f;
                    }

                    if (routeCenterPoint != null)
                        centerOnTarget();

                    if (routeCenterPoint == null) {
                        finishZoom(handler, this, false);
                        return;
                    }

                    // The step that reaches a limit has already been applied by centerOnTarget
                    // above before the loop finishes.
                    if (targetZoomLevel >= maxZoom || targetZoomLevel <= minZoom) {
                        finishZoom(handler, this, true);
                        return;
                    }

                    // Recomputed after the step so the next run sees how the route fits at the new
                    // zoom.
                    zoomDirection = computeZoomForBounds(northLatLng, southLatLng, eastLatLng, westLatLng);
                    handler.postDelayed(this, 2);
                } else {
                    finishZoom(handler, this, true);
                }
            }
        };

        handler.post(runnable);
    }

    /**
     * Tiles are drawn at their own pixel size instead of being scaled to screen density; the cache
     * is emptied, its protected tile computers cleared and automatic capacity growth turned off,
     * and it is marked as under memory pressure.
     */
    protected void configureTileProvider() {
        if (mapView != null) {
            mapView.setTilesScaledToDpi(false);
            mapView.getTileProvider().getTileCache().getProtectedTileComputers().clear();

            mapView.getTileProvider().clearTileCache();
            mapView.getTileProvider().getTileCache().setAutoEnsureCapacity(false);
            mapView.getTileProvider().getTileCache().setStressedMemory(true);
        }
    }

    /**
     * Map centre, moved up by the pin offset when pinOffsetEnabled so it names the point under the
     * pin; null before the map exists.
     */
    @Override
    public MapPosition getCurrentPosition() {

        MapPosition position = new MapPosition();

        if (mapView != null) {
            IGeoPoint center = mapView.getMapCenter();

            if (pinOffsetEnabled) {
                position.setLatitude(center.getLatitude());
                position.setLongitude(center.getLongitude());

                return applyPinOffset(position, mapView.getZoomLevelDouble(), true);
            } else {
                position.setLatitude(center.getLatitude());
                position.setLongitude(center.getLongitude());
                return position;
            }
        } else {
            return null;
        }
    }

    @Override
    public void zoomToMaxLevel() {
        if (mapView != null) {
            float maxZoom = MapSettings.getInstance().getMaxZoom();
            mapView.getController().setZoom(maxZoom);
        }
    }

    /**
     * Each scroll reports the point under the pin to centerChangeListener with a timestamp, but
     * only when centre tracking is on and ZoneManager finds the point inside a zone; zoom events
     * are ignored.
     */
    protected void setupMapListener() {

        mapEventsListener = new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {

                if (mapView != null) {
                    MapPosition reportedPosition = new MapPosition();

                    reportedPosition.setLatitude(mapView.getMapCenter().getLatitude());
                    reportedPosition.setLongitude(mapView.getMapCenter().getLongitude());

                    if (pinOffsetEnabled) {
                        reportedPosition = applyPinOffset(reportedPosition, mapView.getZoomLevelDouble(), true);
                    }

                    if (isCenterTrackingEnabled() && reportedPosition != null) {
                        LatLng latLng = new LatLng(reportedPosition.getLatitude(), reportedPosition.getLongitude());

                        if (ZoneManager.getInstance().isInZone(latLng)) {

                            // One clock reading feeds both lastCenterChangeTime and the reported
                            // position, so the two values are equal.
                            lastCenterChangeTime = System.currentTimeMillis();
                            reportedPosition.setTimestamp(lastCenterChangeTime);

                            centerChangeListener.onCenterChanged(reportedPosition);
                        }
                    }
                }

                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }
        };

        if (mapView != null)
            mapView.addMapListener(mapEventsListener);
    }

    /**
     * Limits come from MapSettings when it has them and fall back to 4 and 21; the map then starts
     * at the default zoom.
     */
    protected void setupZoomLimits() {
        if (mapView != null) {
            mapView.setMinZoomLevel(getMinZoomLevel());
            mapView.setMaxZoomLevel(getMaxZoomLevel());

            mapView.getController().setZoom(MapSettings.getInstance().getDefaultZoom());
        }
    }

    /**
     * Unlike getCurrentPosition, the pin offset is applied here whatever pinOffsetEnabled is.
     */
    @Override
    protected MapPosition getPinPosition() {
        if (mapView != null) {
            IGeoPoint center = mapView.getMapCenter();

            MapPosition currentPosition = new MapPosition(center.getLatitude(),
                    center.getLongitude());

            return applyPinOffset(currentPosition, mapView.getZoomLevelDouble(), true);
        } else {
            return null;
        }
    }

    /**
     * The map is built one second later on the calling thread's looper; until initView runs,
     * mapView is null and the map methods do nothing.
     */
    @Override
    public void initMap() {
        new Handler().postDelayed(() -> initView(), 1000);
    }

    /**
     * Replaces the route polyline with one built from route's points, skipping null points, and
     * records the route centre for later centring and zoom fitting.
     */
    public void showRoute(RouteMarker route) {
        if (mapView != null) {
            // The old polyline is removed only when a route has been shown before.
            if (routeOverlay != null && currentRoute != null) {
                if (mapView.getOverlays() != null) {
                    mapView.getOverlays().remove(routeOverlay);
                    mapView.invalidate();
                }
            }

            // A null or empty point list adds no new polyline and keeps the previous
            // routeCenterPoint and currentRoute.
            MapPosition[] points = route.getPoints();

            if (points != null && points.length > 0) {
                if (mapView != null) {
                    final List<GeoPoint> geoPoints = new ArrayList<>(points.length);

                    for (MapPosition p : points) {
                        if (p != null)
                            geoPoints.add(new GeoPoint(p.getLatitude(), p.getLongitude()));
                    }

                    routeOverlay = new Polyline();

                    routeOverlay.setPoints(geoPoints);
                    routeOverlay.getOutlinePaint().setStrokeWidth(route.getLineWidth());
                    routeOverlay.getOutlinePaint().setColor(route.getLineColor());
                    // Without an info window, tapping the line opens no bubble.
                    routeOverlay.setInfoWindow(null);

                    // Index 0 puts the route under the three location overlays and under every
                    // marker.
                    mapView.getOverlays().add(0, routeOverlay);
                    mapView.invalidate();

                    routeCenterPoint = GeoUtils.getCenter(points);
                    currentRoute = route;
                }
            }
        }
    }

    /**
     * Matches the shown markers to crews: stale ones are removed first, the list is sorted,
     * entries that are not markers are drawn as the route, unknown crews get a new Marker and
     * known ones receive their new position queue and keep animating.
     */
    @Override
    protected void updateMarkers(List<MapMarker> crews, boolean clear) {

        Logger.getInstance().log(CrewMapView.class, "MARKERS", "--------------");

        // A null list or the clear flag wipes the markers before anything else; a null list then
        // adds nothing.
        if (crews == null || clear)
            clearMarkers();

        if (mapView != null && crews != null) {

            Calendar lastTime = null;

            StringBuilder addedMarkers = new StringBuilder();
            StringBuilder updatedMarkers = new StringBuilder();

            int markersAddedCount = 0;
            int markersUpdatedCount = 0;

            removeStaleMarkers(crews);

            // The sort order sets the stacking: each new marker is inserted at index 1, so one
            // added later in the loop is drawn beneath those added before it.
            Collections.sort(crews, MarkerUtils.getComparator());

            for (MapMarker crew : crews) {
                if (crew == null || !crew.isMarker()) {
                    // Non-marker entries are cast to RouteMarker, so any such entry has to be one.
                    if (crew != null)
                        showRoute((RouteMarker) crew);
                    continue;
                }

                Marker existingMarker = findMarkerForCrew(crew);

                // Positive-id markers get their alpha refreshed on each update so a change in
                // selection or order state shows at once.
                if (existingMarker != null && crew.getId() > 0)
                    existingMarker.setAlpha(getMarkerAlpha(crew));

                if (existingMarker == null) {
                    Marker marker = createCrewMarker(crew);
                    if (marker != null) {
                        List<Overlay> overlays = mapView.getOverlays();
                        // Index 1 puts the marker just above the route polyline at index 0.
                        if (overlays != null)
                            overlays.add(1, marker);

                        crewMarkers.put(marker, crew);

                        if (crew.getId() > 0)
                            marker.setAlpha(getMarkerAlpha(crew));

                        // Markers are animated with the same delays as their positions were received
                        if (lastTime == null) {
                            scheduleMarkerAnimation(marker, 0);

                            CrewPosition firstPosition = crew.getPositions().peek();

                            if (firstPosition != null)
                                lastTime = firstPosition.getTime();
                        } else {
                            CrewPosition firstPosition = crew.getPositions().peek();

                            if (firstPosition != null) {
                                Calendar firstTime = firstPosition.getTime();
                                long difference = firstTime.getTimeInMillis() - lastTime.getTimeInMillis();
                                // With first positions at 10.0 s, 11.5 s and 11.0 s the new
                                // markers get delays of 0, 1500 and 0 ms; the -500 is clamped, and
                                // since each timer starts now the delays are not summed.
                                scheduleMarkerAnimation(marker, Math.max(difference, 0));
                                lastTime = firstTime;
                            }
                        }

                        addedMarkers.append(marker.getId());
                        addedMarkers.append(",");
                        markersAddedCount++;
                    }
                } else {
                    // For a known marker, its stored data takes the new queue and the next leg
                    // starts from wherever the marker is.
                    transferCrewQueue(existingMarker, crew);
                    animateMarker(existingMarker);

                    updatedMarkers.append(existingMarker.getId());
                    updatedMarkers.append(",");
                    markersUpdatedCount++;
                }
            }

            Logger.getInstance().log(CrewMapView.class, "MARKERS",
                    String.format(Locale.US, "Markers added (%1$d): %2$s", markersAddedCount,
                            OverlayIdFormatter.trimTrailingComma(addedMarkers.toString())));

            Logger.getInstance().log(CrewMapView.class, "MARKERS",
                    String.format(Locale.US, "Markers updated (%1$d): %2$s", markersUpdatedCount,
                            OverlayIdFormatter.trimTrailingComma(updatedMarkers.toString())));

            if (mapView.getOverlays() != null)
                Logger.getInstance().log(CrewMapView.class, "MARKERS",
                        String.format(Locale.US, "Overlay list size %1$d elements", mapView.getOverlays().size()));

            String overlaysLog = OverlayIdFormatter.formatOverlayIds(mapView);
            Logger.getInstance().log(CrewMapView.class, "MARKERS",
                    String.format(Locale.US, "Markers in overlay list (%1$d): %2$s",
                            OverlayIdFormatter.overlayCount, overlaysLog));
        }
    }

    @Override
    protected boolean isMapInitialized() {
        return mapView != null;
    }

    /**
     * Shifts a position north (offsetUp true) or south (false) by the ground distance between the
     * view's vertical middle and the pin's top margin at the given zoom. With height 1000 and a
     * pin margin of 300 px the gap is 200 px; at 1.5 m per pixel that is 300 m, which
     * DistanceConverter turns into degrees.
     */
    protected MapPosition applyPinOffset(MapPosition center, double zoom, boolean offsetUp) {
        double metersPerPixel = TileSystem.GroundResolution(center.getLatitude(), zoom);
        int heightDifference = getHeight() / 2 - getPinViewTopMarginPx();
        double offsetMeters = heightDifference * metersPerPixel;
        // offsetMeters is cut to an int before conversion, so 149.9 is handled as 149.
        double latitudeDelta = DistanceConverter.metersToLatitudeDelta((int) offsetMeters, center.getLatitude());
        MapPosition newPosition = new MapPosition();
        newPosition.setLongitude(center.getLongitude());
        // offsetUp true gives latitude + delta, false gives latitude - delta.
        newPosition.setLatitude(center.getLatitude() - (offsetUp ? -latitudeDelta : latitudeDelta));
        return newPosition;
    }

    /**
     * Starts one ripple at the current order's search point when that point is valid: a 10 px dot
     * in the start colour, inserted just above the route and grown by animateRipple.
     */
    @Override
    protected void startRippleAnimation() {
        if (mapView != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                OrderPoint coordinates = order.getSearchPoint();
                if (coordinates != null && coordinates.isValid()) {
                    GeoPoint orderPoint = new GeoPoint(coordinates.getLatitude(), coordinates.getLongitude());

                    if (screenWidthMeters == 0)
                        screenWidthMeters = (int) getScreenWidthInMeters();

                    RippleMarker rippleOverlay = createRippleOverlay(createRippleDrawable(rippleStartColor, 10), orderPoint);
                    rippleOverlays.add(rippleOverlay);

                    if (mapView.getOverlays() != null)
                        mapView.getOverlays().add(1, rippleOverlay);
                    mapView.invalidate();

                    animateRipple(rippleOverlay);
                }
            }
        }
    }

    /**
     * Counts the fingers that are down and routes events: with two or more, the scale handler gets
     * them and they are consumed; a single finger goes through normal view dispatch. Trace: DOWN
     * (1, single) passes on; POINTER_DOWN (2, multi) goes to the scale handler; POINTER_UP leaves
     * 1 finger with single mode off, so events are swallowed until UP, which passes on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Kept for getClickPoint, which turns the last event's position into a map point.
        lastTouchEvent = ev;

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                pointerCount = 1;

                singleTouchMode = true;
                multiTouchMode = false;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                pointerCount++;

                singleTouchMode = false;
                multiTouchMode = true;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                pointerCount--;
                break;
            }
            // ACTION_UP falls through into ACTION_CANCEL. Both reset the count to 0 and set both
            // modes to true, so the closing event reaches the map below.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                pointerCount = 0;

                singleTouchMode = true;
                multiTouchMode = true;
                break;
            }
        }

        // The gesture detector sees every event first, so double taps are found whichever branch
        // follows.
        if (gestureDetector != null)
            gestureDetector.onTouchEvent(ev);

        if(multiTouchMode && pointerCount > 1) {
            if(multiTouchHandler != null) {
                multiTouchHandler.onTouchEvent(ev);
                return true;
            }
        }

        if (singleTouchMode && pointerCount <= 1)
            return super.dispatchTouchEvent(ev);

        return true;
    }

    /**
     * Centres on newLocation, then zooms to the latitude and longitude span of all positions; the
     * box is measured from the positions alone, so newLocation need not be its middle.
     */
    @Override
    protected void zoomToPositions(MapPosition newLocation, List<MapPosition> positions) {
        if (mapView != null) {

            List<GeoPoint> geoPositions = new ArrayList<>();

            for (MapPosition p : positions)
                geoPositions.add(p.toGeoPoint());

            final BoundingBox bounds = BoundingBox.fromGeoPoints(geoPositions);

            mapView.getController().setCenter(newLocation.toGeoPoint());
            mapView.getController().zoomToSpan(bounds.getLatitudeSpan(), bounds.getLongitudeSpan());
        }
    }

    @Override
    public void moveTo(MapPosition newLocation, boolean animate) {
        // Nothing moves while auto-centring is off, before the map exists, or for a null or
        // invalid position.
        if (autoCenterEnabled && mapView != null && newLocation != null && newLocation.isValid()) {
            // In CREATE_ORDER mode the move is animated only if animateOnCreateOrder is set; a
            // call with animate true in that mode and the flag false becomes a jump.
            animate &= mode != BaseMapView.Mode.CREATE_ORDER || animateOnCreateOrder;
            GeoPoint newCenter;

            // applyPinOffset with false moves the centre south by the pin gap, so the location
            // ends up under the pin instead of the view middle; the ripple and
            // departure-with-crews states use the plain centre.
            if (pinOffsetEnabled && mapState != MapState.RIPPLE_ANIMATION && mapState != MapState.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                double zoomLevel = mapView.getZoomLevelDouble();
                MapPosition calculatedCenter = applyPinOffset(newLocation, zoomLevel, false);
                newCenter = new GeoPoint(calculatedCenter.getLatitude(), calculatedCenter.getLongitude());
            } else {
                newCenter = new GeoPoint(newLocation.getLatitude(), newLocation.getLongitude());
            }

            IMapController controller = mapView.getController();
            if (animate) {
                controller.animateTo(newCenter);
            } else {
                controller.setCenter(newCenter);
            }
        }
    }

    /**
     * Stores the route centre, then starts the zoom loop when the extreme points of positions do
     * not fit; a direction of 0 only logs.
     */
    @Override
    protected void fitRoute(MapPosition newLocation, MapPosition[] positions) {

        // Set before the early returns, so the centre is stored even when no zoom follows.
        routeCenterPoint = GeoUtils.getCenter(positions);

        if (newLocation == null || userInteracted)
            return;

        LatLng northLatLng = GeoUtils.getExtremePoint(positions, GeoUtils.Direction.NORTH);
        LatLng southLatLng = GeoUtils.getExtremePoint(positions, GeoUtils.Direction.SOUTH);
        LatLng eastLatLng = GeoUtils.getExtremePoint(positions, GeoUtils.Direction.EAST);
        LatLng westLatLng = GeoUtils.getExtremePoint(positions, GeoUtils.Direction.WEST);

        if (northLatLng == null || southLatLng == null || eastLatLng == null || westLatLng == null)
            return;

        zoomDirection = computeZoomForBounds(northLatLng, southLatLng, eastLatLng, westLatLng);
        // initialZoomDirection keeps the first direction while zoomDirection changes at every loop
        // step.
        initialZoomDirection = zoomDirection;

        if (zoomDirection != 0) {
            animateZoomToBounds(northLatLng, southLatLng, eastLatLng, westLatLng);
        } else {
            Logger.getInstance().log(CrewMapView.class, "MAP_ZOOM", "zoom ok");
        }
    }

    /**
     * An empty list makes every positive-id marker stale, since no id matches; negative ids are
     * judged by the per-kind rules of removeStaleMarkers against an empty list. The route polyline
     * is removed as well.
     */
    @Override
    public void clearMarkers() {
        if (mapView != null) {
            removeStaleMarkers(new ArrayList<>());

            if (routeOverlay != null) {
                List<Overlay> overlays = mapView.getOverlays();
                if (overlays != null) {
                    overlays.remove(routeOverlay);
                }
            }

            Logger.getInstance().log(CrewMapView.class, "MARKERS", "All markers removed");
        }
    }

    @Override
    protected void correctRouteCenter(MapPosition location) {

        // Moves the point south by the gap from getRouteCenterOffsetPx, so the route center shows
        // in the middle of the area above the bottom panel.
        double latitudeOffset = pixelsToLatitudeOffset(location, getRouteCenterOffsetPx());
        location.setLatitude(location.getLatitude() - latitudeOffset);
    }

    @Override
    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }

    /**
     * Values outside the MapSettings min and max are ignored rather than clamped: with limits 4
     * and 19 a call with 20 leaves the zoom unchanged.
     */
    @Override
    public void setZoom(float zoom) {

        float minZoom = MapSettings.getInstance().getMinZoom();
        float maxZoom = MapSettings.getInstance().getMaxZoom();
        if (mapView != null && zoom <= maxZoom && zoom >= minZoom)
            mapView.getController().setZoom(zoom);
    }

    @Override
    public void cancelZoomOut() {
        if (zoomHandler != null && zoomRunnable != null) {
            zoomHandler.removeCallbacks(zoomRunnable);
            zoomHandler = null;
            zoomRunnable = null;
        }
    }

    /**
     * Builds the map in a fixed order: the three location overlays go into the list first, because
     * the later inserts at index 1 need at least one element, the listeners and gestures are wired
     * after the zoom limits, and onMapInitialized runs only once everything is set. The built-in
     * zoom buttons are hidden since pinch and double tap are handled here.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_osm, this, true);
        mapView = findViewById(R.id.osm_map_view);
        mapView.setMultiTouchControls(true);
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);

        addOverlays();
        centerOnCurrentPosition();
        setupTileSource(mapView);
        setupZoomLimits();
        setupMapListener();
        initScaleGesture();
        initGestureDetector();
        super.initMap();
        onMapInitialized();
    }

    /**
     * Runs animateMarker for marker on the main thread after delayMillis; the timer waits on the
     * io scheduler, its disposable joins the shared disposables, and errors go to the logger.
     */
    private void scheduleMarkerAnimation(Marker marker, long delayMillis) {
        disposables.add(Completable.timer(delayMillis, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(() -> runDelayedMarkerMove(marker), Logger.getInstance()::logError));
    }

    /**
     * Compares boxed ids with equals and skips null entries and null ids.
     */
    private boolean containsCrewId(List<MapMarker> actualCrews, int id) {

        if (actualCrews != null) {

            for (MapMarker s : actualCrews) {
                if (s != null && s.getId() != null && s.getId().equals(id))
                    return true;
            }
        }

        return false;
    }

    /**
     * Invalidates on every call, which happens once per animation frame for a moving marker.
     */
    private void setMarkerPosition(Marker marker, GeoPoint position) {
        if (marker != null && position != null && mapView != null) {
            marker.setPosition(position);
            mapView.invalidate();
        }
    }

    private void centerOnCurrentPosition() {
        if (currentLocation != null && mapView != null) {
            GeoPoint point = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
            mapView.getController().setCenter(point);
        }
    }

    /**
     * Moves to the route centre with animation only when the map is not already there, and moveTo
     * also needs autoCenterEnabled. routeCenterPoint must be non-null, which finishZoom checks
     * before calling.
     */
    private void centerOnRoute() {
        if (mapView != null) {
            MapPosition currentCenter = new MapPosition();
            MapPosition routeCenter = new MapPosition(routeCenterPoint.latitude, routeCenterPoint.longitude);

            currentCenter.setLatitude(mapView.getMapCenter().getLatitude());
            currentCenter.setLongitude(mapView.getMapCenter().getLongitude());

            if (!currentCenter.isSamePosition(routeCenter)) {
                // The route center is used as is, without the pin offset
                boolean pinOffset = pinOffsetEnabled;
                pinOffsetEnabled = false;
                moveTo(routeCenter, true);
                pinOffsetEnabled = pinOffset;
            }
        }
    }

    /**
     * Jumps, without animation, to the corrected route centre and to targetZoomLevel; it runs once
     * per step of the route-fitting loop and needs routeCenterPoint set.
     */
    private void centerOnTarget() {
        if (mapView != null) {
            MapPosition target = new MapPosition(routeCenterPoint.latitude, routeCenterPoint.longitude);
            correctRouteCenter(target);

            GeoPoint targetPoint = new GeoPoint(target.getLatitude(), target.getLongitude());
            mapView.getController().setCenter(targetPoint);
            mapView.getController().setZoom(targetZoomLevel);

            Logger.getInstance().log(CrewMapView.class, "MAP_ZOOM", zoomLogMessage(targetZoomLevel));
        }
    }

    /**
     * The loop stops because run returns without posting itself again; in ORDERS_HISTORY the route
     * is also centred once more.
     */
    private void finishZoom(Handler handler, Runnable runnable, boolean centerRoute) {
        handler.removeCallbacksAndMessages(runnable);
        zoomAnimationRunning = false;

        if (centerRoute && routeCenterPoint != null && mapState == MapState.ORDERS_HISTORY)
            centerOnRoute();

        Logger.getInstance().log(CrewMapView.class, "MAP_ZOOM", "zoom ok");
    }

    /**
     * Starts a smooth zoom toward point: after 100 ms zoomStep runs every 5 ms on the main thread,
     * and ticks that arrive while the main thread is busy are dropped. The start zoom is recorded
     * even when point is null and nothing runs.
     */
    private void zoomToPoint(LatLng latLng, float zoom) {

        if (zoomSubscription != null && !zoomSubscription.isDisposed())
            zoomSubscription.dispose();

        if (mapView != null)
            lastZoomLevel = mapView.getZoomLevelDouble();

        if (latLng == null)
            return;

        zoomSubscription = Flowable.interval(100, 5, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> zoomStep(zoom, latLng, tick));
    }

    /**
     * The stored MapMarker stays the object the animations use; only its position queue is
     * replaced, so running listeners see the new positions. Passing the same object changes
     * nothing.
     */
    private void transferCrewQueue(Marker marker, MapMarker crew) {
        MapMarker storedCrew = crewMarkers.get(marker);

        if (storedCrew != null && storedCrew != crew)
            storedCrew.setPositions(crew.getPositions());
    }

    /**
     * Plays one leg for marker: the start comes from pollLegStart and the end is the head of the
     * queue, peeked but left in place. The icon is turned to the leg's course, a leg with no
     * movement just places the marker, and otherwise a ValueAnimator moves it over the leg's
     * duration while its listener starts the next leg.
     */
    private void animateMarker(Marker marker) {

        CrewPosition legStart = pollLegStart(marker);

        if (legStart == null)
            return;

        MapMarker crewParams = crewMarkers.get(marker);
        if (crewParams == null)
            return;

        final Queue<CrewPosition> positions = crewParams.getPositions();

        if (positions.isEmpty())
            return;

        CrewPosition legEnd = positions.peek();
        if (legEnd != null && legEnd.isValid()) {

            float calculatedCourse = legStart.getCourseTo(legEnd);
            // -1 from getCourseTo means no course is known, so the bearing between the two points
            // is used instead.
            if (calculatedCourse == -1)
                calculatedCourse = new GeoUtils().getBearing(legStart.getLatLng(), legEnd.getLatLng());

            Bitmap rotatedIcon = ImageUtils.rotate(CrewType.getIcon(crewParams.getCrewType(MarkerUtils.getCrewTypes())), calculatedCourse);
            marker.setIcon(new BitmapDrawable(getResources(), rotatedIcon));

            // A leg with no movement places the marker at the stored point and drops the queue
            // head without animating.
            if (legStart.isSameLocation(legEnd)) {
                moveMarker(marker, crewParams.getLatLng());
                positions.poll();
                return;
            }

            // A leg that was cut short resumes with the time left: a 3000 ms leg stopped after
            // 1200 ms stores 1800, and this call animates for 1800 ms.
            long legDuration = legStart.getRemainingDuration() != 0 ? legStart.getRemainingDuration() : legStart.getDuration();
            ValueAnimator latLngAnimator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), legStart.getLatLng(), legEnd.getLatLng());

            if (legStart.isSameLocation(legEnd)) {
                moveMarker(marker, legStart.getLatLng());

                // Only the marker with id 1 writes animation traces to the log.
                if (crewParams.getId() == 1) {
                    Logger.getInstance().log(CrewMapView.class, "MARKERS_ANIM",
                            String.format(Locale.US, "static1 %1$s in %2$d ms", legStart.getLatLng().toString(), legDuration));
                }
                positions.poll();
                scheduleMarkerAnimation(marker, legDuration);
                return;
            }
            else {
                if (crewParams.getId() == 1) {
                    Logger.getInstance().log(CrewMapView.class, "MARKERS_ANIM",
                            String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue",
                                    legStart.getLatLng().toString(), legEnd.getLatLng().toString(),
                                    legDuration, positions.size()));
                }
            }

            latLngAnimator.setDuration(legDuration);
            latLngAnimator.setInterpolator(MARKER_INTERPOLATOR);
            latLngAnimator.addUpdateListener(createUpdateListener(marker, legStart, crewParams));
            latLngAnimator.addListener(createAnimatorListener(marker, legStart, legEnd,
                    legDuration, latLngAnimator, crewParams, positions));

            // Registered in runningAnimators so the base class can reach it; the end listener
            // removes it again.
            runningAnimators.add(latLngAnimator);
            latLngAnimator.start();
        }
    }

    /**
     * Finds the map marker that shows crew, in overlay order. A positive marker id must equal the
     * crew id; for a negative id, pin markers also match by id, while other markers match when
     * their stored data is at the same point as crew, with no id check. Ids that are not numbers
     * are logged and skipped.
     */
    private Marker findMarkerForCrew(MapMarker crew) {
        if (crew == null || mapView == null || mapView.getOverlays() == null)
            return null;

        for (Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {

            if (overlay instanceof Marker) {
                Marker marker = (Marker) overlay;
                if (TextUtils.isEmpty(marker.getId()))
                    continue;

                try {
                    int markerId = Integer.parseInt(marker.getId());

                    MapMarker storedCrew = crewMarkers.get(marker);

                    if (markerId > 0) {
                        if (crew.getId() != null && crew.getId().equals(markerId))
                            return marker;
                    } else if (markerId < 0) {
                        if (isPinMarker(crew)) {
                            if (crew.getId() != null && crew.getId().equals(markerId))
                                return marker;
                        } else {
                            if (markerId == CLIENT_ID) {
                                if (storedCrew != null &&
                                        GeoUtils.isSamePoint(crew.getLatLng(), storedCrew.getLatLng()))
                                    return marker;
                            } else {
                                LatLng latLng = crew.getLatLng();
                                if (storedCrew != null && GeoUtils.isSamePoint(latLng, storedCrew.getLatLng()))
                                    return marker;
                            }
                        }
                    }

                } catch (NumberFormatException e) {
                    Logger.getInstance().logError(e);
                }
            }
        }

        return null;
    }

    /**
     * Builds a flat marker with no info window and the crew's rendered icon. Without an id the
     * marker gets no tap listener and keeps an empty id, so the lookup and stale-marker checks
     * skip it.
     */
    private Marker createCrewMarker(MapMarker crew) {
        if (crew != null && mapView != null) {
            Marker marker = new Marker(mapView);

            marker.setInfoWindow(null);
            marker.setFlat(true);

            if (crew.getId() != null) {
                marker.setId(crew.getId().toString());
                marker.setOnMarkerClickListener((clickedMarker, view) -> onMarkerTap(crew, clickedMarker, view));
            }

            marker.setIcon(createMarkerIcon(crew));

            if (!isPinMarker(crew)) {
                // Crew icons are anchored at their centre; pin icons put the map point three
                // quarters of the way down the icon.
                marker.setAnchor(0.5f, 0.5f);
            } else {
                marker.setAnchor(0.5f, 0.75f);
            }

            return marker;
        } else {
            return null;
        }
    }

    /**
     * Renders the view from createMarkerView, small or normal as useSmallMarker decides, into a
     * bitmap.
     */
    private Drawable createMarkerIcon(MapMarker crew) {
        Bitmap markerIcon = ImageUtils.toBitmap(createMarkerView(crew, useSmallMarker(crew)));
        return new BitmapDrawable(getResources(), markerIcon);
    }

    /**
     * Projects the four extreme points to screen pixels and compares the route's pixel height and
     * width with the free area above the bottom panel; calculateZoomDirection turns these into the
     * value callers read as -1 to zoom in, 1 to zoom out and 0 when it fits. Returns 0 for missing
     * points or map.
     */
    private int computeZoomForBounds(LatLng northLatLng, LatLng southLatLng, LatLng eastLatLng, LatLng westLatLng) {

        if (northLatLng == null || southLatLng == null || eastLatLng == null || westLatLng == null || mapView == null)
            return 0;

        GeoPoint northPoint = new GeoPoint(northLatLng.latitude, northLatLng.longitude);
        GeoPoint southPoint = new GeoPoint(southLatLng.latitude, southLatLng.longitude);
        GeoPoint eastPoint = new GeoPoint(eastLatLng.latitude, eastLatLng.longitude);
        GeoPoint westPoint = new GeoPoint(westLatLng.latitude, westLatLng.longitude);

        Point northPixels = new Point();
        Point southPixels = new Point();
        Point eastPixels = new Point();
        Point westPixels = new Point();

        Projection mapProjection =  mapView.getProjection();

        mapProjection.toPixels(northPoint, northPixels);
        mapProjection.toPixels(southPoint, southPixels);
        mapProjection.toPixels(westPoint, westPixels);
        mapProjection.toPixels(eastPoint, eastPixels);

        // If VERTICAL_PADDING were 50, a 1600 px view with a 400 px panel gives availableV = 1600
        // - 500 = 1100 and requestedV = 1600 - 550 = 1050; every size is clamped at 0.
        double availableV = Math.max(getHeight() - (bottomPanelHeight + VERTICAL_PADDING * 2), 0);
        double availableH = Math.max(getWidth() - HORIZONTAL_PADDING * 2, 0);
        double requestedV = Math.max(getHeight() - (bottomPanelHeight + VERTICAL_PADDING + 100), 0);
        double requestedH = Math.max(getWidth() - HORIZONTAL_PADDING, 0);
        // South pixels lie below north ones, so south.y - north.y is the route's height on screen
        // and east.x - west.x its width.
        double currentV = Math.max(southPixels.y - northPixels.y, 0);
        double currentH = Math.max(eastPixels.x - westPixels.x, 0);

        return calculateZoomDirection(requestedV, availableV, requestedH, availableH, currentV, currentH);
    }

    /**
     * Over 6 seconds the colour moves from rippleStartColor to rippleEndColor with accelerating
     * speed while each frame grows the ripple; when the animation ends or is cancelled the ripple
     * leaves the list and the map. Growth is per frame, so the final size depends on the frame
     * rate. Nothing runs when the overlay has no icon.
     */
    public void animateRipple(final RippleMarker rippleOverlay) {
        Drawable rippleDrawable = rippleOverlay.getIcon();
        rippleOverlay.setRadius(10);

        if (rippleDrawable != null) {
            final ValueAnimator valueAnimator = new ValueAnimator();

            valueAnimator.setInterpolator(new AccelerateInterpolator());
            valueAnimator.setIntValues(rippleStartColor, rippleEndColor);
            valueAnimator.setEvaluator(rippleColorEvaluator);

            valueAnimator.addUpdateListener(animator -> updateRippleFrame(rippleOverlay, animator));

            // Android calls onAnimationEnd after onAnimationCancel, so a cancelled ripple is
            // removed twice and the second remove finds nothing.
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    rippleOverlays.remove(rippleOverlay);
                    if (mapView != null)
                        if (mapView.getOverlays() != null)
                            mapView.getOverlays().remove(rippleOverlay);

                    CrewMapView.this.invalidate();
                    super.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    rippleOverlays.remove(rippleOverlay);
                    if (mapView != null)
                        if (mapView.getOverlays() != null)
                            mapView.getOverlays().remove(rippleOverlay);
                    CrewMapView.this.invalidate();
                    super.onAnimationEnd(animation);
                }
            });

            long animationDurationMillis = 6000;
            valueAnimator.setDuration(animationDurationMillis);
            valueAnimator.start();
        }
    }

    /**
     * Turns pinch spans into zoom: the first event only records the span, later ones zoom by the
     * log in base π of the span ratio around an anchor held for the whole pinch. A span going from
     * 300 to 600 gives about +0.61, and from 300 to 942 about +1. Changes within ±0.01 or past the
     * zoom limits are skipped, and every handled event turns off auto zoom.
     */
    private void initScaleGesture() {
        multiTouchHandler = new ScaleGestureHandler(new ScaleGestureHandler.Listener() {
            @Override
            public void onScale(ScaleGestureHandler.ScaleEvent event) {

                if (mapView != null) {

                    if (lastScaleSpan != -1) {

                        // Scale events are handled no more often than every 75 ms
                        if (event.getTime() - lastScaleTime < 75)
                            return;

                        // Throttled events return before lastScaleSpan is updated, so the next
                        // accepted event measures the whole change since the last handled one.
                        lastScaleTime = event.getTime();

                        // The anchor is getAnchorPoint(true), or, when that is null, the middle of
                        // the fingers from getMapCurrentPoint.
                        LatLng fixedPoint = getAnchorPoint(true);
                        LatLng geoPoint = getMapCurrentPoint();

                        if (fixedPoint == null)
                            fixedPoint = geoPoint;

                        float zoomLevelFrom = (float) mapView.getZoomLevelDouble();
                        float zoomDelta = logRatio(event.getSpan(), lastScaleSpan);
                        double zoomLevelTo = zoomLevelFrom + zoomDelta;

                        if (fixedPoint != null) {

                            if (scaleAnchor == null)
                                scaleAnchor = fixedPoint;

                            MapPosition center = new MapPosition();
                            center.setLatitude(scaleAnchor.latitude);
                            center.setLongitude(scaleAnchor.longitude);

                            // The anchor is kept under the pin at the new zoom by placing the
                            // centre south of it, as moveTo does.
                            center = applyPinOffset(center, zoomLevelTo - 0.0027f, false);
                            GeoPoint centerPoint = new GeoPoint(center.getLatitude(), center.getLongitude());
                            if (mapView != null && canZoomBy(zoomDelta) && (zoomDelta > 0.01f || zoomDelta < -0.01f)) {
                                mapView.getController().setCenter(centerPoint);
                                mapView.getController().setZoom(zoomLevelTo);
                            }
                        } else {
                            if (mapView != null && canZoomBy(zoomDelta) && (zoomDelta > 0.01f || zoomDelta < -0.01f)) {
                                mapView.getController().setZoom(zoomLevelTo);
                            }
                        }

                        autoZoomAllowed = false;
                    }

                    lastScaleSpan = event.getSpan();
                }
            }

            @Override
            public void onScaleEnd() {
                // Resetting to -1 makes the next pinch begin by recording its span again.
                lastScaleSpan = -1;
                scaleAnchor = null;
                onScaleFinished();
            }
        });
    }

    /**
     * A double tap zooms toward getAnchorPoint(false), or the tapped point, up to the maximum
     * zoom, and auto-centring stays off until zoomStep finishes. onDoubleTapEvent fires for the
     * down, moves and up of the second tap, and each call restarts the zoom.
     */
    private void initGestureDetector() {
        gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {

                LatLng point = getAnchorPoint(false);

                if (point == null)
                    point = getClickPoint();

                if (point != null) {
                    autoCenterEnabled = false;
                    zoomToPoint(point, MapSettings.getInstance().getMaxZoom());
                    autoZoomAllowed = false;
                }

                return true;
            }
        });
    }

    /**
     * Sets the user agent and 500 ms default and short animation speeds in osmdroid's global
     * Configuration, and points the tile cache at the directory below when there is one.
     */
    private void initOsmdroidConfig() {
        Configuration.getInstance().setUserAgentValue("com.example.mapclient");
        Configuration.getInstance().setAnimationSpeedDefault(500);
        Configuration.getInstance().setAnimationSpeedShort(500);

        File cacheDir = getOsmdroidCacheDir();
        if (cacheDir != null) {
            Configuration.getInstance().setOsmdroidTileCache(cacheDir);
        }
    }

    /**
     * From Android 10 (Q) the cache lives in an osmdroid folder inside the app cache dir, created
     * if needed, or null if it cannot be made, in which case the configured cache is kept. Older
     * versions return the configured directory unchanged.
     */
    private File getOsmdroidCacheDir() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File osmdroidDir = new File(getContext().getCacheDir(), "osmdroid");
            return osmdroidDir.exists() || osmdroidDir.mkdir() ? osmdroidDir : null;
        }
        else {
            return Configuration.getInstance().getOsmdroidTileCache();
        }
    }

    /**
     * Uses osmdroid's MAPNIK tiles, then tunes the tile cache.
     */
    protected void setupTileSource(MapView mapView) {
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        configureTileProvider();
    }

    /**
     * Three directed-location overlays fill the list before any route or marker, so later inserts
     * at index 0 and 1 always have a valid position and land beneath them.
     */
    private void addOverlays() {
        if (mapView != null) {
            List<Overlay> overlays = mapView.getOverlays();
            if (overlays != null) {
                overlays.add(new DirectedLocationOverlay(getContext()));
                overlays.add(new DirectedLocationOverlay(getContext()));
                overlays.add(new DirectedLocationOverlay(getContext()));
            }
        }
    }

    /**
     * Checks whether the current zoom plus zoomDelta stays within the MapSettings limits, or
     * within the map's own when there are none: at 18.5 with delta 0.7 and max 19, the result 19.2
     * is refused.
     */
    private boolean canZoomBy(float zoomDelta) {
        if (mapView != null) {
            if (MapSettings.getInstance().hasZoomLimits()) {
                float minZoom = MapSettings.getInstance().getMinZoom();
                float maxZoom = MapSettings.getInstance().getMaxZoom();
                float zoomLvlAfter = (float) mapView.getZoomLevelDouble() + zoomDelta;

                return zoomLvlAfter >= minZoom && zoomLvlAfter <= maxZoom;
            } else {
                float minZoom = (float) mapView.getMinZoomLevel();
                float maxZoom = (float) mapView.getMaxZoomLevel();
                float zoomLvlAfter = (float) mapView.getZoomLevelDouble() + zoomDelta;

                return zoomLvlAfter >= minZoom && zoomLvlAfter <= maxZoom;
            }
        }

        return false;
    }

    /**
     * Forwards the tap to markerClickListener and returns false.
     */
    private boolean onMarkerTap(MapMarker crew, Marker marker, MapView mapView) {
        markerClickListener.onMarkerClick(crew);
        return false;
    }

    /**
     * Runs once per frame: writes the animated point into the leg's start position object, makes
     * that the crew's actual position and stored point, then notifies onCrewMoved and moves the
     * marker, so a leg cut short can resume from where the marker stopped.
     */
    private void applyAnimatedPosition(CrewPosition actualPos,
                                       MapMarker crewParams, Marker marker, ValueAnimator valueAnimator) {
        LatLng target = null;

        if (valueAnimator.getAnimatedValue() instanceof LatLng)
            target = ((LatLng) valueAnimator.getAnimatedValue());

        if (target != null) {

            if (actualPos != null)
                actualPos.setLatLng(target);
            if (crewParams != null) {
                crewParams.setActualPosition(actualPos);
                if (actualPos != null && actualPos.getLatLng() != null)
                    crewParams.setLatLng(actualPos.getLatLng());
            }

            onCrewMoved(target.latitude, target.longitude);
            setMarkerPosition(marker, new GeoPoint(target.latitude, target.longitude));
        }
    }

    /**
     * Picks the point a new leg starts from, after putting negative-id markers at their stored
     * point. With two or more queued positions a valid actual position from an interrupted leg is
     * reused, or else the head is removed and returned: for [A, B] with no actual position, A is
     * removed and B stays as the leg end. With fewer, positive-id markers snap to their stored
     * point and null is returned.
     */
    private CrewPosition pollLegStart(Marker marker) {
        if (marker == null)
            return null;

        MapMarker crewParams = crewMarkers.get(marker);
        if (crewParams == null)
            return null;

        if (crewParams.getId() == null)
            return null;

        if (crewParams.getId() < 0)
            moveMarker(marker, crewParams.getLatLng());

        Queue<CrewPosition> positions = crewParams.getPositions();
        if (positions.size() > 1) {
            CrewPosition actualPosition = crewParams.getActualPosition();
            return actualPosition != null && actualPosition.isValid() ? actualPosition : positions.poll();
        } else {
            if (crewParams.getId() > 0) {
                moveMarker(marker, crewParams.getLatLng());

                if (crewParams.getId() == 1)
                    Logger.getInstance().log(CrewMapView.class, "MARKERS_ANIM", String.format("static0 %s", crewParams.getLatLng().toString()));
            }

            return null;
        }
    }

    /**
     * Describes the current zoom step for the MAP_ZOOM log; the in and out cases need
     * routeCenterPoint set.
     */
    private String zoomLogMessage(double zoomLevel) {
        String message;

        if (zoomDirection == -1) {
            message = String.format(Locale.ENGLISH, "zoom in %1$.2f center lat. %2$.6f center lon. %3$.6f", zoomLevel, routeCenterPoint.latitude,
                    routeCenterPoint.longitude);
        } else if (zoomDirection == 1) {
            message = String.format(Locale.ENGLISH,"zoom out %1$.2f center lat. %2$.6f center lon. %3$.6f", zoomLevel, routeCenterPoint.latitude,
                    routeCenterPoint.longitude);
        } else {
            message = "zoom ok";
        }

        return message;
    }

    /**
     * Finds markers that no longer belong on the map and removes them, with their crewMarkers
     * entries, after the scan so the overlay list is not changed while it is iterated. A null list
     * does nothing, not even logging, and ids that are not numbers are left alone.
     */
    private void removeStaleMarkers(List<MapMarker> crews) {
        List<Marker> markersToRemove = new ArrayList<>();
        StringBuilder markersIdLog = new StringBuilder();

        if (crews != null) {
            if (mapView != null && mapView.getOverlays() != null) {
                for (Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {

                    if (overlay instanceof Marker) {
                        Marker marker = (Marker) overlay;
                        if (TextUtils.isEmpty(marker.getId()))
                            continue;

                        try {
                            // Positive ids belong to crews, negative ids to the special markers
                            int markerId = Integer.parseInt(marker.getId());
                            if (markerId > 0 && !containsCrewId(crews, markerId))
                                markersToRemove.add(marker);
                            else if (markerId < 0) {
                                MapMarker localParams = crewMarkers.get(marker);
                                MapMarker actualParams = findMarkerById(markerId, crews);

                                switch (markerId) {
                                    case DEPARTURE_ID: {
                                        // The departure marker is dropped when it differs from
                                        // the incoming marker, when its group id changed on MAIN_SCREEN_CREWS,
                                        // and always in the two states listed last.
                                        if (!isSameMarker(localParams, actualParams)) {
                                            markersToRemove.add(marker);
                                        } else if (mapState == MapState.MAIN_SCREEN_CREWS) {
                                            Integer actualGroupId = getMarkerGroupId(actualParams);
                                            Integer localGroupId = getMarkerGroupId(localParams);

                                            if (actualGroupId == null || localGroupId == null || !actualGroupId.equals(localGroupId))
                                                markersToRemove.add(marker);
                                        } else if (mapState == MapState.ORDERED_CREW_AND_ARRIVAL_ADDRESS ||
                                                mapState == MapState.PRE_SCREEN_CREWS) {
                                            markersToRemove.add(marker);
                                        }
                                        break;
                                    }
                                    case ARRIVAL_ID: {
                                        // The arrival marker survives only on MAIN_SCREEN_CREWS
                                        // and only while it matches the incoming marker; the stop
                                        // marker below follows the same rule.
                                        if (mapState == MapState.MAIN_SCREEN_CREWS) {
                                            if (!isSameMarker(localParams, actualParams)) {
                                                markersToRemove.add(marker);
                                            }
                                        } else {
                                            markersToRemove.add(marker);
                                        }
                                        break;
                                    }
                                    case STOP_ID:
                                        if (mapState != MapState.MAIN_SCREEN_CREWS || !isSameMarker(localParams, actualParams))
                                            markersToRemove.add(marker);
                                        break;
                                    case CLIENT_ID: {
                                        // The client marker stays only while the list still holds
                                        // it and the incoming copy sits at the same point.
                                        if (!containsMarker(crews, localParams) || (localParams != null && actualParams != null
                                                && !GeoUtils.isSamePoint(actualParams.getLatLng(), localParams.getLatLng())))
                                            markersToRemove.add(marker);
                                        break;
                                    }
                                    // A location update removes the road-event marker once and
                                    // clears the flag, so later calls judge it only by whether its
                                    // update time is still within its interval.
                                    case ROAD_EVENT_ID: {
                                        if (UserLocationManager.getInstance().isLocationUpdated()) {
                                            UserLocationManager.getInstance().setLocationUpdated(false);
                                            markersToRemove.add(marker);
                                        } else {
                                            if (localParams != null && !isUpToDate(localParams.getUpdateTime(), localParams.getUpdateInterval()))
                                                markersToRemove.add(marker);
                                        }
                                        break;
                                    }
                                    default : break;
                                }
                            }
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }

            for (Marker markerToRemove : markersToRemove) {
                mapView.getOverlays().remove(markerToRemove);
                crewMarkers.remove(markerToRemove);

                markersIdLog.append(markerToRemove.getId());
                markersIdLog.append(",");
            }

            Logger.getInstance().log(CrewMapView.class, "MARKERS",
                    String.format(Locale.US, "Markers removed (%1$d): %2$s", markersToRemove.size(),
                            OverlayIdFormatter.trimTrailingComma(markersIdLog.toString())));
        }
    }

    /**
     * Fallback limits when MapSettings has none: 4 here and 21 below.
     */
    private double getMinZoomLevel() {
        if (MapSettings.getInstance().hasZoomLimits())
            return MapSettings.getInstance().getMinZoom();
        else
            return 4;
    }

    private double getMaxZoomLevel() {
        if (MapSettings.getInstance().hasZoomLimits())
            return MapSettings.getInstance().getMaxZoom();
        else
            return 21;
    }

    /**
     * Tints the round_marker drawable and scales it to a square bitmap rippleRadius pixels on each
     * side; null if the drawable cannot be loaded or tinted.
     */
    private Drawable createRippleDrawable(int tintColor, int rippleRadius) {

        Drawable rippleDrawable = ContextCompat.getDrawable(getContext(), R.drawable.round_marker);
        if (rippleDrawable != null) {
            rippleDrawable = ImageUtils.tint(rippleDrawable, tintColor);
            if (rippleDrawable != null) {
                Bitmap rippleIcon = ImageUtils.toScaledBitmap(rippleDrawable, rippleRadius, rippleRadius);
                return new BitmapDrawable(getResources(), rippleIcon);
            }
        }

        return null;
    }

    /**
     * Flat ripple centred on position, with no info window; null before the map exists.
     */
    private RippleMarker createRippleOverlay(Drawable rippleDrawable, GeoPoint position) {
        if (mapView != null) {
            RippleMarker rippleOverlay = new RippleMarker(mapView);

            rippleOverlay.setInfoWindow(null);
            rippleOverlay.setFlat(true);
            rippleOverlay.setIcon(rippleDrawable);
            rippleOverlay.setPosition(position);
            rippleOverlay.setAnchor(0.5f, 0.5f);

            return rippleOverlay;
        } else {
            return null;
        }
    }

    private void moveMarker(Marker marker, LatLng position) {
        if (marker != null && position != null)
            setMarkerPosition(marker, new GeoPoint(position.latitude, position.longitude));
    }

    /**
     * Converts a pixel distance to degrees of latitude at center's latitude and the current zoom.
     * Near latitude 55 at zoom 15 one pixel is about 2.7 m, so 200 px is about 548 m before
     * DistanceConverter. Returns 0 for a missing map or point or a zero offset.
     */
    private double pixelsToLatitudeOffset(MapPosition center, int offset) {
        if (mapView == null || center == null || offset == 0)
            return 0;

        double metersPerPixel = TileSystem.GroundResolution(center.getLatitude(), mapView.getZoomLevelDouble());
        double metersOffset = offset * metersPerPixel;
        return DistanceConverter.metersToLatitudeDelta((int) metersOffset, center.getLatitude());
    }

    /**
     * Update listener that hands each animation frame to applyAnimatedPosition.
     */
    private ValueAnimator.AnimatorUpdateListener createUpdateListener(final Marker marker,
                                                                      final CrewPosition actualPos,
                                                                      final MapMarker crewParams) {
        return valueAnimator -> applyAnimatedPosition(actualPos, crewParams, marker, valueAnimator);
    }

    /**
     * Drives the leg chain. Start stamps the time and clears any remaining duration. At the end,
     * less elapsed time than duration is handled as a cut leg: for 3000 ms cut at 1200, the 1800
     * ms left and the point reached are kept so the next animateMarker resumes there. A full leg
     * with positions still queued clears the actual position and starts the next leg; otherwise
     * the leg end becomes the actual position.
     */
    private Animator.AnimatorListener createAnimatorListener(final Marker marker, final CrewPosition actualPos,
                                                             final CrewPosition nextPos, final long duration,
                                                             final ValueAnimator valueAnimator, final MapMarker crewParams,
                                                             final Queue<CrewPosition> localPositions) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (crewParams.getId() == 1)
                    Logger.getInstance().log(CrewMapView.class, "MARKERS_ANIM", "animation start");
                actualPos.setAnimationStart(System.currentTimeMillis());
                actualPos.setRemainingDuration(0);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                long passedMillis = System.currentTimeMillis() - actualPos.getAnimationStart();
                if (passedMillis < duration) {
                    if (crewParams.getId() == 1)
                        Logger.getInstance().log(CrewMapView.class, "MARKERS_ANIM", "animation canceled");
                    actualPos.setRemainingDuration(Math.max(duration - passedMillis, 0));
                    crewParams.setActualPosition(actualPos);
                } else {
                    if (crewParams.getId() == 1) Logger.getInstance().log(CrewMapView.class, "MARKERS_ANIM", "animation finished");
                    // The leg end was only peeked, so it is still at the head: for [B, C] the next
                    // leg polls B and runs to C, while for [B] alone the next call only places the
                    // marker.
                    if (!localPositions.isEmpty()) {
                        crewParams.setActualPosition(null);
                        animateMarker(marker);
                    } else {
                        crewParams.setActualPosition(nextPos);
                    }
                }
                runningAnimators.remove(valueAnimator);
            }

            // Left empty because Android follows a cancel with onAnimationEnd, which handles the
            // cut leg.
            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        };
    }

    /**
     * Measures the ground distance across 380 pixels centred on the screen's middle, along its top
     * row, with Location.distanceBetween; 0 before the map exists.
     */
    private float getScreenWidthInMeters() {
        if (mapView != null) {
            Point leftPoint = new Point(ScreenUtils.getScreenWidth() / 2 - 190, 0);
            Point rightPoint = new Point(ScreenUtils.getScreenWidth() / 2 + 190, 0);
            Projection projection =  mapView.getProjection();
            IGeoPoint leftCoords = projection.fromPixels(leftPoint.x, leftPoint.y);
            IGeoPoint rightCoords = projection.fromPixels(rightPoint.x, rightPoint.y);

            float[] result = new float[1];
            Location.distanceBetween(leftCoords.getLatitude(), leftCoords.getLongitude(),
                    rightCoords.getLatitude(), rightCoords.getLongitude(), result);
            return result[0];
        } else {
            return 0;
        }
    }

    /**
     * Declared to throw so it fits as an Rx Action in scheduleMarkerAnimation.
     */
    private void runDelayedMarkerMove(Marker marker) throws Exception {
        animateMarker(marker);
    }

    /**
     * Each frame grows the ripple by 2 px, rebuilds its icon in the frame's colour at a fixed 0.75
     * alpha and redraws the map.
     */
    private void updateRippleFrame(RippleMarker rippleOverlay, ValueAnimator valueAnimator) {
        int color = (Integer) valueAnimator.getAnimatedValue();
        rippleOverlay.setRadius(rippleOverlay.getRadius() + 2);
        rippleOverlay.setIcon(createRippleDrawable(color, rippleOverlay.getRadius()));
        rippleOverlay.setAlpha(0.75f);

        if (mapView != null)
            mapView.invalidate();
    }

    protected boolean useSmallMarker(MapMarker crew) {

        Order order = OrderManager.getInstance().getCurrentOrder();

        if (crew == null || mapView == null)
            return false;

        // Positive ids get small markers only during the ripple animation of a multi-address
        // order, zoomed out to 14 or less. The departure, arrival and stop markers get them only in
        // the order-history detail.
        if (crew.getId() > 0 && order != null && order.getAddresses() != null && order.getAddresses().length > 1) {

            if (mapState == MapState.RIPPLE_ANIMATION) {
                if (mapView != null) {
                    // Truncation counts a zoom of 14.9 as 14, so it still gets small markers.
                    int currentZoom = (int) mapView.getZoomLevelDouble();
                    return currentZoom <= 14;
                }
                return false;
            }
        }

        return (crew.getId() == DEPARTURE_ID || crew.getId() == STOP_ID || crew.getId() == ARRIVAL_ID) &&
                mapState == MapState.ORDERS_HISTORY_DETAIL;
    }

    /**
     * One tick of the double-tap zoom: while the zoom is under 1.125 times its start and more than
     * 0.02 below the target, the map is centred so point sits under the pin and the zoom rises by
     * 0.02, capped at the target. From 14 toward 19 it stops near 15.75 after about 88 ticks, some
     * 440 ms; the subscription is then disposed and auto-centring returns.
     */
    private void zoomStep(float targetZoom, LatLng point, Long step) throws Exception {
        if (mapView != null) {
            if (mapView.getZoomLevelDouble() < lastZoomLevel * 1.125 && mapView.getZoomLevelDouble() + 0.02f < targetZoom) {
                double newZoom = (float) mapView.getZoomLevelDouble() + 0.01f;

                MapPosition center = new MapPosition();
                center.setLatitude(point.latitude);
                center.setLongitude(point.longitude);

                center = applyPinOffset(center, newZoom - 0.0027f, false);
                GeoPoint geoPoint = new GeoPoint(center.getLatitude(), center.getLongitude());
                double estimatedNewZoom = mapView.getZoomLevelDouble() + 0.02f;

                mapView.getController().setCenter(geoPoint);
                mapView.getController().setZoom((float) Math.min(estimatedNewZoom, targetZoom));
            } else {
                if (mapView != null) {
                    zoomSubscription.dispose();
                    autoCenterEnabled = true;
                }
            }
        }
    }

    /**
     * An ordered crew in order mode is fully opaque until a crew is assigned and dimmed after
     * that; other markers are fully opaque when selected and dimmed otherwise. Dimmed means 0.5
     * with the MapSettings.MapProvider.GOOGLE provider and 0.65 with any other.
     */
    protected float getMarkerAlpha(MapMarker marker) {
        return isOrderMode() && isOrderedCrew(marker) ? (OrderManager.getInstance().isCrewAssigned() ? (mapProvider != MapSettings.MapProvider.GOOGLE ? 0.65f : 0.5f) : 1)
                : ((isSelectedId(marker.getId()) || marker.isSelected()) ? 1 : (mapProvider != MapSettings.MapProvider.GOOGLE ? 0.65f : 0.5f));
    }

    /**
     * Logarithm of value / base in base π: a ratio of 2 gives about 0.61.
     */
    private float logRatio(float value, float base) {
        return (float) (Math.log(value / base) / Math.log(Math.PI));
    }

    /**
     * Map point under the last dispatched touch event, or null when there is none or before the
     * map exists.
     */
    private LatLng getClickPoint() {

        LatLng point = null;
        MotionEvent ev = lastTouchEvent;
        if (ev != null) {
            Point clickPixel = new Point();
            clickPixel.x = (int) ev.getX();
            clickPixel.y = (int) ev.getY();
            if (mapView != null) {
                IGeoPoint clickPoint = mapView.getProjection().fromPixels(clickPixel.x, clickPixel.y);
                if (clickPoint != null)
                    point = new LatLng(clickPoint.getLatitude(), clickPoint.getLongitude());
            }
        }

        return point;
    }

    /**
     * Half the bottom panel height, give or take integer rounding: height 1600 and panel 400 give
     * 800 - 600 = 200.
     */
    protected int getRouteCenterOffsetPx() {
        int height = getHeight();
        return height / 2 - (height - bottomPanelHeight) / 2;
    }

    /**
     * Map point under the middle of the current touch pointers, or null.
     */
    @Override
    protected LatLng getMapCurrentPoint() {
        Point center = getTouchEventMiddlePoint();
        if (mapView != null && center != null) {
            IGeoPoint geoPoint = mapView.getProjection().fromPixels(center.x, center.y);
            return geoPoint != null ? new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()) : null;
        } else {
            return null;
        }
    }
}
