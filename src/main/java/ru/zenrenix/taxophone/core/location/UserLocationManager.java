package ru.zenrenix.taxophone.core.location;

public class UserLocationManager {

    private static UserLocationManager instance;

    /** True when a new user location came in that the map has not shown yet. */
    private boolean locationUpdated;

    public static synchronized UserLocationManager getInstance() {
        if (instance == null)
            instance = new UserLocationManager();
        return instance;
    }

    public boolean isLocationUpdated() {
        return locationUpdated;
    }

    public void setLocationUpdated(boolean locationUpdated) {
        this.locationUpdated = locationUpdated;
    }
}
