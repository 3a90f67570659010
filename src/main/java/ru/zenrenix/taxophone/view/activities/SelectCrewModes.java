/*
 * A holder that cannot be instantiated, wrapping the enum of modes the order screen opens in.
 */
package ru.zenrenix.taxophone.view.activities;

/**
 * How the order screen opens.
 */
public final class SelectCrewModes {

    public enum ScreenMode {
        CREATING_NEW_ORDER, CREATING_NEW_ORDER_AUTO_SEARCH, RESTORING_EXISTING_ORDER
    }

    private SelectCrewModes() {
    }
}
