package ru.zenrenix.taxophone.utils.geo;

public class DistanceConverter {

    /**
     * Metres along a meridian as degrees of latitude. A degree is about 110.6 km long at the
     * equator and 111.7 km at the poles.
     */
    public static double metersToLatitudeDelta(int meters, double latitude) {
        double radians = Math.toRadians(latitude);
        double metersPerDegree = 111132.92 - 559.82 * Math.cos(2 * radians) + 1.175 * Math.cos(4 * radians);
        return meters / metersPerDegree;
    }
}
