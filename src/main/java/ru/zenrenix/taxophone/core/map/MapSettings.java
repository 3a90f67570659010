/*
 * Gives the map's zoom: a fixed default of 16, and a minimum and maximum taken from the company
 * settings when these are loaded and positive, otherwise 3 and 19. Each call reads AppSettings
 * anew.
 */
package ru.zenrenix.taxophone.core.map;

import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.settings_provider.models.CompanySettings;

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

    /** The company's zoom limits once its settings load; until then these defaults. */
    public int getMinZoom() {
        CompanySettings settings = AppSettings.getInstance().getCompanySettings();
        // A limit of zero or below counts as unset, so a company minimum of 0 gives 3.
        return settings != null && settings.getMinZoom() > 0 ? settings.getMinZoom() : MIN_ZOOM;
    }

    public int getMaxZoom() {
        CompanySettings settings = AppSettings.getInstance().getCompanySettings();
        return settings != null && settings.getMaxZoom() > 0 ? settings.getMaxZoom() : MAX_ZOOM;
    }

    /**
     * Limits always exist, since both getters fall back to defaults.
     */
    public boolean hasZoomLimits() {
        return true;
    }
}
