package ru.zenrenix.taxophone.view.view.models;

import android.location.Location;

import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.view.view.map.maps.MapContainerView;

/**
 * The filters of the crews list, which the map follows: the few crews nearest to the departure
 * address, or all of them.
 */
public enum CrewsTab {
    NEAREST(R.string.crews_tab_nearest),
    ALL(R.string.crews_tab_all);

    private static final int NEAREST_CREWS = 3;

    @StringRes
    private final int title;

    CrewsTab(@StringRes int title) {
        this.title = title;
    }

    @StringRes
    public int getTitle() {
        return title;
    }

    /** The crews of the tab; without a departure address the nearest are not known, so all are. */
    public List<Crew> filter(List<Crew> crews) {
        List<Crew> result = new ArrayList<>(crews);
        OrderPoint departure = MapContainerView.getDeparture();
        if (this == NEAREST && departure != null) {
            Collections.sort(result, (first, second) -> Float.compare(distance(departure, first), distance(departure, second)));
            return result.subList(0, Math.min(NEAREST_CREWS, result.size()));
        }
        return result;
    }

    private static float distance(OrderPoint from, Crew crew) {
        float[] result = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), crew.getLatitude(), crew.getLongitude(), result);
        return result[0];
    }
}
