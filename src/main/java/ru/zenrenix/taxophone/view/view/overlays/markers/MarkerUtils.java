package ru.zenrenix.taxophone.view.view.overlays.markers;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.settings_provider.models.CompanySettings;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewPosition;
import ru.zenrenix.taxophone.view.view.mapdata.MapMarker;

public class MarkerUtils {

    /**
     * Orders markers by the time of the first queued position, so crews start moving in the order
     * their positions came in. Markers with nothing queued come first.
     */
    public static Comparator<MapMarker> getComparator() {
        return (first, second) -> Long.compare(getFirstPositionTime(first), getFirstPositionTime(second));
    }

    /** The company's crew types; none until its settings are loaded. */
    public static List<CrewType> getCrewTypes() {
        CompanySettings settings = AppSettings.getInstance().getCompanySettings();
        return settings != null ? settings.getCrewTypes() : Collections.emptyList();
    }

    private static long getFirstPositionTime(MapMarker marker) {
        CrewPosition first = marker != null && marker.getPositions() != null ? marker.getPositions().peek() : null;
        return first != null && first.getTime() != null ? first.getTime().getTimeInMillis() : Long.MIN_VALUE;
    }
}
