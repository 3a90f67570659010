/*
 * Geometry on latitude and longitude: linear interpolation for animating a point between two
 * positions, the centre of the box around map positions, and the initial bearing between two
 * points. getCenter calls getExtremePoint once per Direction. getExtremePoint compares candidates
 * through isBeyond, so a null array and null entries are skipped in one place.
 */
package ru.zenrenix.taxophone.utils;

import android.animation.TypeEvaluator;

import com.google.android.gms.maps.model.LatLng;

import ru.zenrenix.taxophone.view.view.mapdata.MapPosition;

public class GeoUtils {

    public enum Direction {
        NORTH,
        SOUTH,
        EAST,
        WEST
    }

    /** Moves a point along the straight line between two points. */
    public static class LatLngEvaluator implements TypeEvaluator<LatLng> {

        @Override
        public LatLng evaluate(float fraction, LatLng from, LatLng to) {
            // Each coordinate is interpolated on its own, so fraction 0.5 between (0, 0) and (10,
            // 20) gives (5, 10).
            return new LatLng(from.latitude + (to.latitude - from.latitude) * fraction,
                    from.longitude + (to.longitude - from.longitude) * fraction);
        }
    }

    /** The middle of the box around the points; null points are skipped, and none gives null. */
    public static LatLng getCenter(MapPosition[] positions) {
        LatLng north = getExtremePoint(positions, Direction.NORTH);
        LatLng south = getExtremePoint(positions, Direction.SOUTH);
        LatLng east = getExtremePoint(positions, Direction.EAST);
        LatLng west = getExtremePoint(positions, Direction.WEST);
        // Checking north alone is enough: all four lookups see the same non-null points, so either
        // all are null or none is.
        if (north == null)
            return null;
        // For points (10, 30) and (20, 40), north and south give latitude 15, and east and west
        // give longitude 35.
        return new LatLng((north.latitude + south.latitude) / 2, (east.longitude + west.longitude) / 2);
    }

    /** The point lying farthest in the direction; null points are skipped, and none gives null. */
    public static LatLng getExtremePoint(MapPosition[] positions, Direction direction) {
        MapPosition extreme = null;
        if (positions != null) {
            for (MapPosition p : positions) {
                // The comparison is strict, so among equally extreme points the first one in the
                // array is kept.
                if (p != null && (extreme == null || isBeyond(p, extreme, direction)))
                    extreme = p;
            }
        }
        return extreme != null ? new LatLng(extreme.getLatitude(), extreme.getLongitude()) : null;
    }

    public static boolean isSamePoint(LatLng first, LatLng second) {
        // False when the first point is null, even if the second is null too.
        return first != null && first.equals(second);
    }

    /** Initial bearing from one point to another, in degrees clockwise from north (0 to 360). */
    public float getBearing(LatLng from, LatLng to) {
        double fromLatitude = Math.toRadians(from.latitude);
        double toLatitude = Math.toRadians(to.latitude);
        double deltaLongitude = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(deltaLongitude) * Math.cos(toLatitude);
        double x = Math.cos(fromLatitude) * Math.sin(toLatitude)
                - Math.sin(fromLatitude) * Math.cos(toLatitude) * Math.cos(deltaLongitude);
        // atan2 gives -180 to 180 degrees. Adding 360 and taking the remainder maps -90 to 270 and
        // leaves 90 as 90.
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    private static boolean isBeyond(MapPosition p, MapPosition extreme, Direction direction) {
        switch (direction) {
            case NORTH:
                return p.getLatitude() > extreme.getLatitude();
            case SOUTH:
                return p.getLatitude() < extreme.getLatitude();
            case EAST:
                return p.getLongitude() > extreme.getLongitude();
            // Reached only for WEST.
            default:
                return p.getLongitude() < extreme.getLongitude();
        }
    }
}
