/*
 * A map item that carries a route's points and line style instead of a position; isMarker
 * returning false sets it apart from point markers.
 */
package ru.zenrenix.taxophone.view.view.mapdata;

/** The order's route: a line through its points. */
public class RouteMarker extends MapMarker {

    private final MapPosition[] points;
    private final float lineWidth;
    private final int lineColor;

    public RouteMarker(MapPosition[] points, float lineWidth, int lineColor) {
        // A route has no id, position, crew type or selection, and its update interval is 0.
        super(null, null, null, false, 0);
        this.points = points;
        this.lineWidth = lineWidth;
        this.lineColor = lineColor;
    }

    @Override
    public boolean isMarker() {
        return false;
    }

    public MapPosition[] getPoints() {
        return points;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public int getLineColor() {
        return lineColor;
    }
}
