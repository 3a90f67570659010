package ru.zenrenix.taxophone.view.view.models;

/**
 * What the map tells about a tapped marker: the crew id (-105 for a road event) and the road event
 * id (-1 for none).
 */
public class MarkerInfo {

    private final Integer crewId;
    private final long roadEventId;

    public MarkerInfo(Integer crewId, long roadEventId) {
        this.crewId = crewId;
        this.roadEventId = roadEventId;
    }

    public Integer getCrewId() {
        return crewId;
    }

    public long getRoadEventId() {
        return roadEventId;
    }
}
