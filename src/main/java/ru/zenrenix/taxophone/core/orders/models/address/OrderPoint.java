/*
 * Holds one fixed latitude and longitude pair; points compare and hash by their exact coordinate
 * values.
 */
package ru.zenrenix.taxophone.core.orders.models.address;

public class OrderPoint {

    private double latitude;
    private double longitude;

    public OrderPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** A point with both coordinates at 0 was never set. */
    public boolean isValid() {
        return latitude != 0 || longitude != 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object other) {
        // Compares with ==, so two points match only when both coordinates are exactly equal; no
        // tolerance is applied.
        return other instanceof OrderPoint && ((OrderPoint) other).latitude == latitude
                && ((OrderPoint) other).longitude == longitude;
    }

    @Override
    public int hashCode() {
        // Latitude hash h1 and longitude hash h2 give h1 * 31 + h2, so swapping the two
        // coordinates usually changes the hash.
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }
}
