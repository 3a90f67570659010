package ru.zenrenix.taxophone.view.view.mapdata;

import org.osmdroid.util.GeoPoint;

public class MapPosition {

    private double latitude;
    private double longitude;
    /** When the map reported this position, in ms. */
    private long timestamp;

    public MapPosition() {
    }

    public MapPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** A position with both coordinates at 0 was never set. */
    public boolean isValid() {
        return latitude != 0 || longitude != 0;
    }

    /** Positions closer than 1e-6 degrees (about 0.1 m) are the same. */
    public boolean isSamePosition(MapPosition other) {
        return other != null && Math.abs(latitude - other.latitude) < 1e-6 && Math.abs(longitude - other.longitude) < 1e-6;
    }

    public GeoPoint toGeoPoint() {
        return new GeoPoint(latitude, longitude);
    }
}
