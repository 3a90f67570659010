package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import io.reactivex.disposables.CompositeDisposable;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.map.MapSettings;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.GeoUtils;
import ru.zenrenix.taxophone.utils.ImageUtils;
import ru.zenrenix.taxophone.view.view.mapdata.MapMarker;
import ru.zenrenix.taxophone.view.view.mapdata.MapPosition;
import ru.zenrenix.taxophone.view.view.mapdata.MapState;
import ru.zenrenix.taxophone.view.view.mapdata.RouteMarker;
import ru.zenrenix.taxophone.view.view.overlays.markers.MarkerUtils;

/**
 * What every map shows and how it is touched, whatever draws the tiles: the state and the rules
 * that the map views share.
 */
public abstract class BaseMapView extends MapContainerView {

    public enum Mode {
        CREATE_ORDER
    }

    public interface OnCenterChangeListener {
        void onCenterChanged(MapPosition position);
    }

    public interface OnMarkerClickListener {
        void onMarkerClick(MapMarker marker);
    }

    /** Crews glide between their reported positions at a steady speed. */
    protected static final TimeInterpolator MARKER_INTERPOLATOR = new LinearInterpolator();
    /** Room in px kept free above and below, and left and right of a fitted route. */
    protected static final int VERTICAL_PADDING = 50;
    protected static final int HORIZONTAL_PADDING = 50;

    protected final CompositeDisposable disposables = new CompositeDisposable();
    protected final List<Animator> runningAnimators = new ArrayList<>();

    /** The search ripple starts half transparent and fades out. */
    protected final int rippleStartColor = 0x80FF8F00;
    protected final int rippleEndColor = 0x00FF8F00;
    protected final ArgbEvaluator rippleColorEvaluator = new ArgbEvaluator();

    protected MapState mapState;
    protected Mode mode;
    protected MapSettings.MapProvider mapProvider = MapSettings.MapProvider.OSM;
    protected boolean animateOnCreateOrder;
    /** The pin is shown: positions are read at the pin, not at the map centre. */
    protected boolean pinOffsetEnabled;
    protected boolean autoCenterEnabled = true;
    /** Off once the user pinches or double-taps: the map no longer zooms by itself. */
    protected boolean autoZoomAllowed = true;
    protected boolean centerTrackingEnabled;
    protected boolean zoomAnimationRunning;
    protected OnCenterChangeListener centerChangeListener;
    protected OnMarkerClickListener markerClickListener;
    protected Integer selectedCrewId;
    protected MapPosition currentLocation;
    protected RouteMarker currentRoute;
    protected int bottomPanelHeight;
    /** -1 zooms in, 1 zooms out, 0 keeps the zoom. */
    protected int zoomDirection;
    protected int initialZoomDirection;
    protected long lastCenterChangeTime;

    protected GestureDetector gestureDetector;
    protected MotionEvent lastTouchEvent;
    protected int pointerCount;
    protected boolean singleTouchMode;
    protected boolean multiTouchMode;
    protected float lastScaleSpan = -1;
    protected long lastScaleTime;

    public BaseMapView(Context context) {
        super(context);
    }

    public abstract void zoomOutTo(MapPosition position, boolean keepZoom);

    public abstract void release();

    public abstract MapPosition getPositionAt(double mapX, double mapY);

    public abstract void stopCameraAnimation();

    protected abstract void removeRipples();

    public abstract MapPosition getCurrentPosition();

    public abstract void zoomToMaxLevel();

    protected abstract MapPosition getPinPosition();

    protected abstract void updateMarkers(List<MapMarker> crews, boolean clear);

    protected abstract boolean isMapInitialized();

    protected abstract void startRippleAnimation();

    protected abstract void zoomToPositions(MapPosition newLocation, List<MapPosition> positions);

    public abstract void moveTo(MapPosition newLocation, boolean animate);

    protected abstract void fitRoute(MapPosition newLocation, MapPosition[] positions);

    public abstract void clearMarkers();

    protected abstract void correctRouteCenter(MapPosition location);

    public abstract void cancelZoomOut();

    protected abstract LatLng getMapCurrentPoint();

    /** The map views build their map here; the base has nothing to prepare. */
    public void initMap() {
    }

    /** The map is built a moment after the screen: what was rendered before is drawn now. */
    protected void onMapInitialized() {
        shownType = null;
        render();
    }

    protected void onScaleFinished() {
    }

    protected void onCrewMoved(double latitude, double longitude) {
    }

    /** Cancelled crew moves keep the rest of their leg for the next update. */
    public void stopAnimations() {
        for (Animator animator : new ArrayList<>(runningAnimators))
            animator.cancel();
        disposables.clear();
    }

    protected boolean isZoomOutEnabled() {
        return autoZoomAllowed;
    }

    /** Fitting goes on only while it keeps the direction it started in. */
    protected boolean isAutoZoomEnabled() {
        return autoZoomAllowed && zoomDirection != 0 && zoomDirection == initialZoomDirection;
    }

    protected boolean isCenterTrackingEnabled() {
        return centerTrackingEnabled;
    }

    /** The pin points at the middle of the area above the bottom panel. */
    protected int getPinViewTopMarginPx() {
        return (getHeight() - bottomPanelHeight) / 2;
    }

    /**
     * Zooms out while the route is larger than the available size either way, and in while it is
     * smaller than the requested size both ways.
     */
    protected int calculateZoomDirection(double requestedV, double availableV, double requestedH, double availableH,
                                         double currentV, double currentH) {
        if (currentV > availableV || currentH > availableH)
            return 1;
        if (currentV < requestedV && currentH < requestedH)
            return -1;
        return 0;
    }

    /**
     * The point that a zoom keeps under the pin: always for a pinch, and for a double tap only
     * while the pin is shown, so that otherwise it zooms at the tap.
     */
    protected LatLng getAnchorPoint(boolean pinch) {
        MapPosition pin = pinch || pinOffsetEnabled ? getPinPosition() : null;
        return pin != null ? new LatLng(pin.getLatitude(), pin.getLongitude()) : null;
    }

    /** The middle between the first two fingers of the last touch, or the finger itself. */
    protected Point getTouchEventMiddlePoint() {
        MotionEvent event = lastTouchEvent;
        if (event == null)
            return null;
        int last = Math.min(event.getPointerCount(), 2) - 1;
        return new Point((int) (event.getX(0) + event.getX(last)) / 2, (int) (event.getY(0) + event.getY(last)) / 2);
    }

    /** Crews show their type's car, the special markers a round mark; small ones at half size. */
    protected View createMarkerView(MapMarker marker, boolean small) {
        Drawable icon = marker.getId() != null && marker.getId() > 0
                ? new BitmapDrawable(getResources(), CrewType.getIcon(marker.getCrewType(MarkerUtils.getCrewTypes())))
                : ContextCompat.getDrawable(getContext(), R.drawable.round_marker);
        int divider = small ? 2 : 1;
        ImageView view = new ImageView(getContext());
        view.setImageBitmap(ImageUtils.toScaledBitmap(icon, icon.getIntrinsicWidth() / divider, icon.getIntrinsicHeight() / divider));
        return view;
    }

    /** Address pins: their tip, not their middle, marks the point. */
    protected boolean isPinMarker(MapMarker marker) {
        Integer id = marker.getId();
        return id != null && (id == DEPARTURE_ID || id == ARRIVAL_ID || id == STOP_ID);
    }

    protected boolean isUpToDate(long updateTime, long updateInterval) {
        return System.currentTimeMillis() - updateTime < updateInterval;
    }

    protected MapMarker findMarkerById(int id, List<MapMarker> markers) {
        for (MapMarker marker : markers) {
            if (marker != null && marker.getId() != null && marker.getId() == id)
                return marker;
        }
        return null;
    }

    /** The same marker at the same point. */
    protected boolean isSameMarker(MapMarker first, MapMarker second) {
        return first != null && second != null && Objects.equals(first.getId(), second.getId())
                && GeoUtils.isSamePoint(first.getLatLng(), second.getLatLng());
    }

    /** Markers are grouped by crew type. */
    protected Integer getMarkerGroupId(MapMarker marker) {
        return marker != null ? marker.getCrewTypeId() : null;
    }

    /** Whether the list holds a marker with the same id. */
    protected boolean containsMarker(List<MapMarker> markers, MapMarker marker) {
        return marker != null && marker.getId() != null && findMarkerById(marker.getId(), markers) != null;
    }

    /** The map follows an order. */
    protected boolean isOrderMode() {
        return OrderManager.getInstance().getCurrentOrder() != null;
    }

    protected boolean isOrderedCrew(MapMarker marker) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getCrew() != null && marker.getId() != null
                && marker.getId() == order.getCrew().getId();
    }

    protected boolean isSelectedId(Integer id) {
        return id != null && id.equals(selectedCrewId);
    }
}
