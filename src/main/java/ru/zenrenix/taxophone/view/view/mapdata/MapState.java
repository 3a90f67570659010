package ru.zenrenix.taxophone.view.view.mapdata;

/** What the map shows; it decides which special markers stay and how the camera moves. */
public enum MapState {
    MAIN_SCREEN_CREWS,
    PRE_SCREEN_CREWS,
    DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS,
    RIPPLE_ANIMATION,
    ORDERED_CREW_AND_ARRIVAL_ADDRESS,
    ORDERS_HISTORY,
    ORDERS_HISTORY_DETAIL
}
