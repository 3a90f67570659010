package ru.zenrenix.taxophone.core.zones;

import com.google.android.gms.maps.model.LatLng;

public class ZoneManager {

    private static ZoneManager instance;

    public static synchronized ZoneManager getInstance() {
        if (instance == null)
            instance = new ZoneManager();
        return instance;
    }

    /** True inside one of the taxi company's service zones; until its settings come, there are none. */
    public boolean isInZone(LatLng point) {
        return false;
    }
}
