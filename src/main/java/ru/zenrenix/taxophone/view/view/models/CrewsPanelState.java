/*
 * The ordering stage the crews panel shows; it picks title and buttons.
 */
package ru.zenrenix.taxophone.view.view.models;

public enum CrewsPanelState {
    SELECTING_AVAILABLE_CREW,
    ORDER_AUTO_SEARCH,
    UPDATING_CREATED_ORDER_STATE
}
