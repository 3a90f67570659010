package ru.zenrenix.taxophone.view.view.models;

/**
 * What the order screen's map shows.
 */
public enum MarkersDisplayType {
    DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS,
    RIPPLE_ANIMATION,
    ORDERED_CREW_AND_DEPARTURE_ADDRESS,
    ORDERED_CREW_AND_ARRIVAL_ADDRESS,
    ORDER_EDIT,
    CHAT,
    DRIVER_LOCATION
}
