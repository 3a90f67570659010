package ru.zenrenix.taxophone.view.view.overlays;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/** One ring of the search ripple around the order's search point. */
public class RippleMarker extends Marker {

    /** The ring's size in px; it grows while the ring fades. */
    private int radius;

    public RippleMarker(MapView mapView) {
        super(mapView);
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
