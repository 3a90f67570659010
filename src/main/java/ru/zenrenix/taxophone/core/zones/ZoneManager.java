package ru.zenrenix.taxophone.core.zones;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.settings_provider.models.CompanySettings;

public class ZoneManager {

    private static ZoneManager instance;

    public static synchronized ZoneManager getInstance() {
        if (instance == null)
            instance = new ZoneManager();
        return instance;
    }

    /** True inside one of the taxi company's service zones; until its settings come, there are none. */
    public boolean isInZone(LatLng point) {
        CompanySettings settings = AppSettings.getInstance().getCompanySettings();
        if (settings != null)
            for (CompanySettings.Zone zone : settings.getZones())
                if (contains(zone.getPoints(), point))
                    return true;
        return false;
    }

    /** Even-odd rule: a ray from the point crosses the polygon's edges an odd number of times. */
    private static boolean contains(List<OrderPoint> polygon, LatLng point) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            OrderPoint a = polygon.get(i);
            OrderPoint b = polygon.get(j);
            if ((a.getLatitude() > point.latitude) != (b.getLatitude() > point.latitude)
                    && point.longitude < (b.getLongitude() - a.getLongitude()) * (point.latitude - a.getLatitude())
                    / (b.getLatitude() - a.getLatitude()) + a.getLongitude())
                inside = !inside;
        }
        return inside;
    }
}
