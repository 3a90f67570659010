package ru.zenrenix.taxophone.view.view.mapproviders.factory;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.map.maps.CrewMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapContainerView;

/**
 * Makes the order screen's map: the osmdroid map of the crews, which builds itself a moment later.
 */
public class MapViewFactory {

    public MapContainerView create(Context context, MapContainerView.Listener listener) {
        CrewMapView map = new CrewMapView(context);
        map.setListener(listener);
        map.initMap();
        return map;
    }
}
