package ru.zenrenix.taxophone.view.view.models;

import ru.zenrenix.taxophone.view.view.mapdata.MapState;

/**
 * What the order screen's map shows, and the map state whose rules its markers follow: the
 * address pins stay while they are the same where the order's crew and its departure are shown or
 * an order is edited, and are drawn anew where the map picks a point or shows the driver.
 */
public enum MarkersDisplayType {
    DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS(MapState.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS),
    RIPPLE_ANIMATION(MapState.RIPPLE_ANIMATION),
    ORDERED_CREW_AND_DEPARTURE_ADDRESS(MapState.MAIN_SCREEN_CREWS),
    ORDERED_CREW_AND_ARRIVAL_ADDRESS(MapState.ORDERED_CREW_AND_ARRIVAL_ADDRESS),
    ORDER_EDIT(MapState.MAIN_SCREEN_CREWS),
    CHAT(MapState.PRE_SCREEN_CREWS),
    DRIVER_LOCATION(MapState.PRE_SCREEN_CREWS);

    private final MapState mapState;

    MarkersDisplayType(MapState mapState) {
        this.mapState = mapState;
    }

    public MapState getMapState() {
        return mapState;
    }
}
