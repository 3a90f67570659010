package ru.zenrenix.taxophone.view.view.models;

public class MapPoint {

    private double latitude;
    private double longitude;

    /** A point with both coordinates at 0 was never set. */
    public boolean isValid() {
        return latitude != 0 || longitude != 0;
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
}
