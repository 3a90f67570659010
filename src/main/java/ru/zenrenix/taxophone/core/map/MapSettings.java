package ru.zenrenix.taxophone.core.map;

public class MapSettings {

    public enum MapProvider {
        GOOGLE,
        OSM
    }

    private static final int DEFAULT_ZOOM = 16;
    private static final int MIN_ZOOM = 3;
    private static final int MAX_ZOOM = 19;

    private static MapSettings instance;

    public static synchronized MapSettings getInstance() {
        if (instance == null)
            instance = new MapSettings();
        return instance;
    }

    public int getDefaultZoom() {
        return DEFAULT_ZOOM;
    }

    public int getMinZoom() {
        return MIN_ZOOM;
    }

    public int getMaxZoom() {
        return MAX_ZOOM;
    }

    public boolean hasZoomLimits() {
        return true;
    }
}
