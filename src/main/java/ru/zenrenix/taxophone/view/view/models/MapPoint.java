package ru.zenrenix.taxophone.view.view.models;

import ru.zenrenix.taxophone.view.view.mapdata.MapPosition;

/** The order screen's name for a position on the map. */
public class MapPoint extends MapPosition {
}
