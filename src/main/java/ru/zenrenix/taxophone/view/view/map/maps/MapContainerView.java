package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.api.ApiClient;
import ru.zenrenix.taxophone.core.api.GeocodingApi;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.logging.ErrorReporter;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;
import ru.zenrenix.taxophone.core.roadevents.RoadEventsManager;
import ru.zenrenix.taxophone.core.roadevents.model.RoadEvent;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewPosition;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.view.view.mapdata.MapMarker;
import ru.zenrenix.taxophone.view.view.mapdata.MapPosition;
import ru.zenrenix.taxophone.view.view.mapdata.RouteMarker;
import ru.zenrenix.taxophone.view.view.models.AddressType;
import ru.zenrenix.taxophone.view.view.models.CrewsTab;
import ru.zenrenix.taxophone.view.view.models.MapPoint;
import ru.zenrenix.taxophone.view.view.models.MarkerInfo;
import ru.zenrenix.taxophone.view.view.models.MarkersDisplayType;

/**
 * The order screen's map. It shows what the screen's state asks for: the crews from CrewsManager,
 * the order's crew, and the order's addresses as pins and a route. It tells the screen of taps on
 * markers and of the point under the pin, which it geocodes through the server while picking.
 * BaseMapView, its subclass, draws it; the map's state and listeners are set here for it.
 */
public abstract class MapContainerView extends FrameLayout {

    public interface Listener {
        void onMarkerClicked(MarkerInfo markerInfo);

        void onMapPositionChanged(MapPoint point);

        void onGeocodeFinished();

        void onMapCameraIdle();

        void onMapCameraMove();
    }

    /** The ids of the special markers: address pins, the client and road events. */
    static final int DEPARTURE_ID = -100;
    static final int ARRIVAL_ID = -101;
    static final int CLIENT_ID = -102;
    static final int STOP_ID = -103;
    public static final int ROAD_EVENT_ID = -105;
    /** Road events load again every minute, and their markers are drawn anew as often. */
    private static final long ROAD_EVENT_UPDATE_INTERVAL = 60_000;
    /** The camera rests once the map's centre has not moved for this long, in ms. */
    private static final long CAMERA_IDLE_DELAY = 500;

    private Listener listener;
    /** Crew selection, where the screen opens, shows the departure and the crews near it. */
    private MarkersDisplayType markersDisplayingType = MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
    MarkersDisplayType shownType;
    private CrewsTab selectedListTab = CrewsTab.NEAREST;
    private List<Crew> crews = new ArrayList<>();
    /** Where each crew was last shown, and when. */
    private final Map<Integer, CrewPosition> crewPositions = new HashMap<>();
    private boolean needToUpdateCrews;
    private boolean shouldUseCoordinatesCorrection;
    private boolean canGeocodeFromCurrentPosition;
    private boolean canGeocodeFromMapPosition;
    private AddressType addressTypeToSelectByMoving;
    private OrderDraft updatedOrderWorkCopy;
    private MapPosition savedCamera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable cameraIdle = this::onCameraIdle;
    private MapPoint lastPosition;
    private final CompositeDisposable requests = new CompositeDisposable();

    public MapContainerView(Context context) {
        super(context);
    }

    public abstract float getCurrentZoom();

    public abstract void setZoom(float zoom);

    public abstract void setUserInteracted(boolean userInteracted);

    public abstract void stopAnimations();

    /** The map reports its centre's moves and its marker taps to the listener. */
    public void setListener(Listener listener) {
        this.listener = listener;
        map().centerChangeListener = this::onCenterChanged;
        map().markerClickListener = marker -> listener.onMarkerClicked(new MarkerInfo(marker.getId(),
                marker.getId() != null && marker.getId() == ROAD_EVENT_ID ? findRoadEventId(marker.getLatLng()) : -1));
    }

    public MarkersDisplayType getMarkersDisplayingType() {
        return markersDisplayingType;
    }

    public void setMarkersDisplayingType(MarkersDisplayType markersDisplayingType) {
        this.markersDisplayingType = markersDisplayingType;
    }

    public void setMapVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setBottomPadding(int bottomPadding) {
        map().bottomPanelHeight = bottomPadding;
    }

    public void setSelectedListTab(CrewsTab tab) {
        selectedListTab = tab;
    }

    /** The crews that the next render shows, as CrewsManager last loaded them. */
    public void updateCrews() {
        List<Crew> loaded = CrewsManager.getInstance().getCrews();
        crews = loaded != null ? new ArrayList<>(loaded) : new ArrayList<>();
    }

    /** The next render draws every marker anew. */
    public void setNeedToUpdateCrews(boolean needToUpdateCrews) {
        this.needToUpdateCrews = needToUpdateCrews;
    }

    /** The crews leave the map until they are updated again. */
    public void stopCrewsUpdates() {
        crews = new ArrayList<>();
        needToUpdateCrews = true;
    }

    /** Moves the camera corrected for the bottom panel when asked; then geocodes there when asked. */
    public void moveTo(MapPoint point, boolean animate) {
        MapPosition position = new MapPosition(point.getLatitude(), point.getLongitude());
        if (shouldUseCoordinatesCorrection) {
            map().correctRouteCenter(position);
        }
        map().moveTo(position, animate);
        if (canGeocodeFromCurrentPosition) {
            geocode(point);
        }
    }

    public MapPoint pointAt(float x, float y) {
        MapPosition position = map().getPositionAt(x, y);
        return position != null ? toMapPoint(position) : null;
    }

    public void setShouldUseCoordinatesCorrection(boolean shouldUseCoordinatesCorrection) {
        this.shouldUseCoordinatesCorrection = shouldUseCoordinatesCorrection;
    }

    public void setCanGeocodeFromCurrentPosition(boolean canGeocode) {
        canGeocodeFromCurrentPosition = canGeocode;
    }

    public void setCanGeocodeFromMapPosition(boolean canGeocode) {
        canGeocodeFromMapPosition = canGeocode;
    }

    public void setAddressTypeToSelectByMoving(AddressType addressType) {
        addressTypeToSelectByMoving = addressType;
    }

    public void setUpdatedOrderWorkCopy(OrderDraft workCopy) {
        updatedOrderWorkCopy = workCopy;
    }

    /** The pin picks a point: positions are read under it, and the map reports each move. */
    public void enterPickMode() {
        map().pinOffsetEnabled = true;
        map().centerTrackingEnabled = true;
    }

    /** Picking ends; a camera saved before goes back to where it was. */
    public void exitPickMode() {
        map().pinOffsetEnabled = false;
        map().centerTrackingEnabled = false;
        if (savedCamera != null) {
            map().moveTo(savedCamera, false);
            savedCamera = null;
        }
    }

    public void saveCamera() {
        savedCamera = map().getCurrentPosition();
    }

    public void stop() {
        map().stopCameraAnimation();
        map().cancelZoomOut();
    }

    public void destroy() {
        handler.removeCallbacks(cameraIdle);
        requests.dispose();
        map().release();
    }

    /**
     * Shows the markers of the display type. A new type draws every marker anew, sets the map's
     * state and moves the camera to what the type shows. While a crew is searched for, each render
     * sends out another ripple.
     */
    public void render() {
        MarkersDisplayType type = markersDisplayingType;
        if (type == null) {
            return;
        }
        BaseMapView map = map();
        boolean typeChanged = type != shownType;
        map.mapState = type.getMapState();
        Crew selectedCrew = OrderManager.getInstance().getSelectedCrew();
        map.selectedCrewId = selectedCrew != null ? selectedCrew.getId() : null;
        Order order = OrderManager.getInstance().getCurrentOrder();
        Crew orderedCrew = order != null ? order.getCrew() : null;
        List<OrderPoint> addresses = type == MarkersDisplayType.ORDER_EDIT && updatedOrderWorkCopy != null
                ? updatedOrderWorkCopy.getAddresses() : getOrderAddresses();
        List<MapMarker> markers = new ArrayList<>();
        MapPosition target = null;
        switch (type) {
            case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
            case RIPPLE_ANIMATION:
                for (Crew crew : selectedListTab.filter(crews)) {
                    markers.add(createMovingCrewMarker(crew, crew.equals(selectedCrew)));
                }
                target = addAddresses(markers, addresses, 0, 1);
                break;
            case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                target = addAddresses(markers, addresses, 0, 1);
                break;
            case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
            case ORDER_EDIT:
                target = addAddresses(markers, addresses, type == MarkersDisplayType.ORDER_EDIT ? 0 : 1,
                        addresses.size());
                if (addresses.size() > 1) {
                    markers.add(createRoute(addresses));
                }
                break;
            case CHAT:
                Location location = OrderManager.getInstance().getClientLocation();
                if (location != null) {
                    target = new MapPosition(location.getLatitude(), location.getLongitude());
                    markers.add(new MapMarker(CLIENT_ID, new LatLng(target.getLatitude(), target.getLongitude()),
                            null, false, 0));
                }
                break;
            default:
                break;
        }
        if (orderedCrew != null && type != MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                && type != MarkersDisplayType.RIPPLE_ANIMATION && type != MarkersDisplayType.CHAT) {
            MapMarker crewMarker = createOrderedCrewMarker(orderedCrew);
            markers.add(crewMarker);
            if (type == MarkersDisplayType.DRIVER_LOCATION) {
                target = new MapPosition(crewMarker.getLatLng().latitude, crewMarker.getLatLng().longitude);
            }
        }
        if (RoadEventsManager.getInstance().isEnabled() && type != MarkersDisplayType.CHAT
                && type != MarkersDisplayType.DRIVER_LOCATION) {
            for (RoadEvent event : RoadEventsManager.getInstance().getEvents()) {
                markers.add(new MapMarker(ROAD_EVENT_ID, new LatLng(event.getPoint().getLatitude(),
                        event.getPoint().getLongitude()), null, false, ROAD_EVENT_UPDATE_INTERVAL));
            }
        }
        map.updateMarkers(markers, typeChanged || needToUpdateCrews);
        needToUpdateCrews = false;
        if (typeChanged) {
            showType(map, type, target, markers);
        } else if (type == MarkersDisplayType.RIPPLE_ANIMATION) {
            map.startRippleAnimation();
        }
    }

    /** The order's departure: the draft's first address, else the point where the order searches. */
    public static OrderPoint getDeparture() {
        List<OrderPoint> addresses = getOrderAddresses();
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    /**
     * The ripple runs only while a crew is searched for; the camera goes to what the type shows, at
     * once when the map shows its first type.
     */
    private void showType(BaseMapView map, MarkersDisplayType type, MapPosition target, List<MapMarker> markers) {
        boolean animate = shownType != null;
        if (shownType == MarkersDisplayType.RIPPLE_ANIMATION) {
            map.removeRipples();
            map.cancelZoomOut();
        }
        shownType = type;
        if (type == MarkersDisplayType.RIPPLE_ANIMATION) {
            map.startRippleAnimation();
            if (target != null) {
                map.zoomOutTo(target, true);
            }
            return;
        }
        List<MapPosition> points = new ArrayList<>();
        for (MapMarker marker : markers) {
            if (marker.isMarker() && marker.getId() != null && marker.getId() != ROAD_EVENT_ID
                    && (type == MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                    || type == MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
                points.add(new MapPosition(marker.getLatLng().latitude, marker.getLatLng().longitude));
            }
        }
        if (points.size() > 1) {
            map.fitRoute(target, points.toArray(new MapPosition[0]));
        } else if (target != null) {
            map.moveTo(target, animate);
            if (type == MarkersDisplayType.CHAT && canGeocodeFromCurrentPosition) {
                geocode(toMapPoint(target));
            }
        }
    }

    /**
     * Pins for the addresses from one index up to another: the departure, the final arrival and
     * the stops between. Returns the first pin's position, or the address edited on the map.
     */
    private MapPosition addAddresses(List<MapMarker> markers, List<OrderPoint> addresses, int from, int to) {
        MapPosition first = null;
        int edited = updatedOrderWorkCopy != null ? updatedOrderWorkCopy.getEditedAddressIndex() : -1;
        for (int i = from; i < Math.min(to, addresses.size()); i++) {
            OrderPoint address = addresses.get(i);
            int id = i == 0 ? DEPARTURE_ID : i == addresses.size() - 1 ? ARRIVAL_ID : STOP_ID;
            markers.add(new MapMarker(id, new LatLng(address.getLatitude(), address.getLongitude()), null, false, 0));
            if (first == null || (markersDisplayingType == MarkersDisplayType.ORDER_EDIT && i == edited)) {
                first = new MapPosition(address.getLatitude(), address.getLongitude());
            }
        }
        return first;
    }

    private MapMarker createCrewMarker(Crew crew, boolean selected) {
        return new MapMarker(crew.getId(), new LatLng(crew.getLatitude(), crew.getLongitude()), crew.getCrewTypeId(),
                selected, 0);
    }

    /** A crew that moved since it was last shown goes from there to its new position, turning to its course. */
    private MapMarker createMovingCrewMarker(Crew crew, boolean selected) {
        MapMarker marker = createCrewMarker(crew, selected);
        CrewPosition position = new CrewPosition(marker.getLatLng(), Calendar.getInstance(), crew.getCourse(), 0);
        CrewPosition last = crewPositions.put(crew.getId(), position);
        if (last != null && !last.isSameLocation(position)) {
            long duration = position.getTime().getTimeInMillis() - last.getTime().getTimeInMillis();
            marker.setPositions(new ArrayDeque<>(Arrays.asList(
                    new CrewPosition(last.getLatLng(), last.getTime(), -1, duration), position)));
        } else {
            marker.setPositions(new ArrayDeque<>(Collections.singletonList(position)));
        }
        return marker;
    }

    /** The order's crew moves along the positions it reported. */
    private MapMarker createOrderedCrewMarker(Crew crew) {
        List<CrewPosition> positions = OrderManager.getInstance().getCrewLocations();
        MapMarker marker = createCrewMarker(crew, true);
        if (!positions.isEmpty()) {
            marker.setPositions(new ArrayDeque<>(positions));
            marker.setLatLng(positions.get(positions.size() - 1).getLatLng());
        } else {
            marker.setPositions(new ArrayDeque<>(Collections.singletonList(new CrewPosition(marker.getLatLng(),
                    Calendar.getInstance(), crew.getCourse(), 0))));
        }
        return marker;
    }

    private RouteMarker createRoute(List<OrderPoint> addresses) {
        MapPosition[] points = new MapPosition[addresses.size()];
        for (int i = 0; i < points.length; i++) {
            points[i] = new MapPosition(addresses.get(i).getLatitude(), addresses.get(i).getLongitude());
        }
        return new RouteMarker(points, getResources().getDimension(R.dimen.route_width),
                ContextCompat.getColor(getContext(), R.color.map_buttons_color));
    }

    /** Each move of the centre is reported; once it rests, the point is geocoded when asked. */
    private void onCenterChanged(MapPosition position) {
        lastPosition = toMapPoint(position);
        listener.onMapCameraMove();
        listener.onMapPositionChanged(lastPosition);
        handler.removeCallbacks(cameraIdle);
        handler.postDelayed(cameraIdle, CAMERA_IDLE_DELAY);
    }

    private void onCameraIdle() {
        listener.onMapCameraIdle();
        if (canGeocodeFromMapPosition && lastPosition != null) {
            geocode(lastPosition);
        }
    }

    /**
     * The address at the point goes into the edited order while an address is picked, else it is
     * the location picked for the chat.
     */
    private void geocode(MapPoint point) {
        requests.add(ApiClient.create(GeocodingApi.class).geocode(point.getLatitude(), point.getLongitude())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(address -> {
                    if (markersDisplayingType == MarkersDisplayType.ORDER_EDIT && addressTypeToSelectByMoving != null) {
                        OrderManager.getInstance().setEditedAddress(address);
                    } else {
                        Location location = new Location("");
                        location.setLatitude(address.getLatitude());
                        location.setLongitude(address.getLongitude());
                        OrderManager.getInstance().setPickedLocation(location);
                    }
                    listener.onGeocodeFinished();
                }, e -> {
                    ErrorReporter.getInstance().report(e);
                    listener.onGeocodeFinished();
                }));
    }

    /** The road event reported at the marker's point; -1 for none. */
    private static long findRoadEventId(LatLng point) {
        for (RoadEvent event : RoadEventsManager.getInstance().getEvents()) {
            if (event.getPoint().getLatitude() == point.latitude && event.getPoint().getLongitude() == point.longitude) {
                return event.getId();
            }
        }
        return -1;
    }

    private static List<OrderPoint> getOrderAddresses() {
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        if (draft != null && draft.getAddressCount() > 0) {
            return draft.getAddresses();
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        List<OrderPoint> addresses = new ArrayList<>();
        if (order != null && order.getAddresses() != null) {
            addresses.addAll(Arrays.asList(order.getAddresses()));
        } else if (order != null && order.getSearchPoint() != null) {
            addresses.add(order.getSearchPoint());
        }
        return addresses;
    }

    private static MapPoint toMapPoint(MapPosition position) {
        MapPoint point = new MapPoint();
        point.setLatitude(position.getLatitude());
        point.setLongitude(position.getLongitude());
        return point;
    }

    private BaseMapView map() {
        return (BaseMapView) this;
    }
}
