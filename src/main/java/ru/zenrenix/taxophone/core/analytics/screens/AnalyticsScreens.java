package ru.zenrenix.taxophone.core.analytics.screens;

/** The screen names that analytics logs. */
public final class AnalyticsScreens {

    public static final String SELECT_CREW = "select_crew";

    private AnalyticsScreens() {
    }
}
