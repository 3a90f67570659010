package ru.zenrenix.taxophone.view.view.mapdata;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewPosition;

/**
 * One marker on the map. Positive ids are crews, which move along their queue of reported
 * positions; negative ids are the special markers (address pins, points, the user's location).
 */
public class MapMarker {

    private final Integer id;
    private final Integer crewTypeId;
    private final boolean selected;
    private final long updateTime = System.currentTimeMillis();
    /** How long the marker stays up to date, in ms. */
    private final long updateInterval;
    private LatLng latLng;
    private Queue<CrewPosition> positions = new ArrayDeque<>();
    /** The position that the marker's current leg started from, kept while the leg is cut short. */
    private CrewPosition actualPosition;

    public MapMarker(Integer id, LatLng latLng, Integer crewTypeId, boolean selected, long updateInterval) {
        this.id = id;
        this.latLng = latLng;
        this.crewTypeId = crewTypeId;
        this.selected = selected;
        this.updateInterval = updateInterval;
    }

    /** False for a route, which is drawn as a line. */
    public boolean isMarker() {
        return true;
    }

    public Integer getId() {
        return id;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public Queue<CrewPosition> getPositions() {
        return positions;
    }

    public void setPositions(Queue<CrewPosition> positions) {
        this.positions = positions;
    }

    public CrewPosition getActualPosition() {
        return actualPosition;
    }

    public void setActualPosition(CrewPosition actualPosition) {
        this.actualPosition = actualPosition;
    }

    public Integer getCrewTypeId() {
        return crewTypeId;
    }

    /** The crew's type among the given ones, or null when it is not there. */
    public CrewType getCrewType(List<CrewType> crewTypes) {
        for (CrewType crewType : crewTypes) {
            if (crewTypeId != null && crewType.getId() == crewTypeId)
                return crewType;
        }
        return null;
    }

    public boolean isSelected() {
        return selected;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public long getUpdateInterval() {
        return updateInterval;
    }
}
