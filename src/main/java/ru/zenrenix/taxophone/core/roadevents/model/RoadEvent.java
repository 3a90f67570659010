package ru.zenrenix.taxophone.core.roadevents.model;

import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;

/** Something on the road that a client reported at a point: an accident, a jam, road works, ... */
public class RoadEvent {

    private long id;
    private String type;
    private OrderPoint point;
    private String comment;

    public RoadEvent(String type, OrderPoint point, String comment) {
        this.type = type;
        this.point = point;
        this.comment = comment;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public OrderPoint getPoint() {
        return point;
    }

    public String getComment() {
        return comment;
    }
}
