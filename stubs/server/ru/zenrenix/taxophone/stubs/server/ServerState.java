package ru.zenrenix.taxophone.stubs.server;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the taxi server's stand-in: its memory. seed.json beside this class gives the starting data
 * (company settings, crew types, crews, clients, road events); the calls change it from there. The
 * router runs one call at a time on it.
 */
public class ServerState {

    public Settings settings;
    public List<CrewType> crewTypes = new ArrayList<>();
    public List<Crew> crews = new ArrayList<>();
    public List<Client> clients = new ArrayList<>();
    public List<RoadEvent> roadEvents = new ArrayList<>();
    public final Map<Long, Order> orders = new LinkedHashMap<>();
    private long lastOrderId = 1000;
    private long lastMessageId;

    /** The states of an order in progress. */
    static final Set<String> ACTIVE_STATES = new HashSet<>(Arrays.asList("new", "waiting_confirm", "waiting_hold",
            "crew_assigned", "moving_to_source_address", "crew_at_place", "client_inside", "in_queue", "driver_refused"));
    /** The states the driver moves an order to that need a crew; one without gets the nearest free crew. */
    static final Set<String> CREW_STATES = new HashSet<>(Arrays.asList("waiting_confirm", "crew_assigned",
            "moving_to_source_address", "crew_at_place", "client_inside", "in_queue"));
    /** The trip is over: the order gets its finish info. */
    static final Set<String> FINISH_STATES = new HashSet<>(Arrays.asList("calc_completed", "finished", "aborted", "canceled"));
    static final Set<String> STATES = new HashSet<>(Arrays.asList("pay_type_defined"));

    static {
        STATES.addAll(ACTIVE_STATES);
        STATES.addAll(FINISH_STATES);
    }

    static ServerState seed() {
        try (Reader reader = new InputStreamReader(ServerState.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            return Router.GSON.fromJson(reader, ServerState.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized Crew crew(int id) {
        for (Crew crew : crews)
            if (crew.id == id)
                return crew;
        return null;
    }

    /** The order, or error 104: the server knows no such order. */
    public synchronized Order order(long id) {
        Order order = orders.get(id);
        if (order == null)
            throw new ApiError(ApiError.ORDER_NOT_FOUND, "no order " + id);
        return order;
    }

    synchronized Order addOrder(Order order) {
        order.id = ++lastOrderId;
        orders.put(order.id, order);
        return order;
    }

    /** A crew is busy with an order in progress. */
    synchronized boolean isBusy(Crew crew) {
        for (Order order : orders.values())
            if (order.crew == crew && ACTIVE_STATES.contains(order.state))
                return true;
        return false;
    }

    /** The crew type; 0 names the company's first. */
    synchronized CrewType crewType(int id) {
        for (CrewType type : crewTypes)
            if (type.id == id || id == 0)
                return type;
        return null;
    }

    /** The free crews at work, of the type when one is given (not 0), nearest to the point first. */
    synchronized List<Crew> freeCrews(Point point, int crewTypeId) {
        List<Crew> free = new ArrayList<>();
        for (Crew crew : crews)
            if (crew.online && !isBusy(crew) && (crewTypeId == 0 || crew.crewTypeId == crewTypeId))
                free.add(crew);
        free.sort((a, b) -> Double.compare(distance(point, a.point()), distance(point, b.point())));
        return free;
    }

    /** Great-circle distance in km. */
    static double distance(Point a, Point b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    /** The route through the addresses in km. */
    static double length(List<Point> addresses) {
        double km = 0;
        for (int i = 1; i < addresses.size(); i++)
            km += distance(addresses.get(i - 1), addresses.get(i));
        return km;
    }

    /** The crew type's minPrice, pricePerKm past the first km, and the acceleration, in whole units. */
    static double price(List<Point> addresses, CrewType type, double acceleration) {
        return Math.round(type.minPrice + type.pricePerKm * Math.max(0, length(addresses) - 1)) + acceleration;
    }

    /**
     * As the driver (or the service) would: moves the order to a server state. A state that needs a crew
     * gives an order without one the nearest free crew; "new" and "driver_refused" take the crew away;
     * the end of the trip gives the order its finish info.
     */
    public synchronized void setOrderState(long id, String state, String stateText) {
        Order order = order(id);
        if (!STATES.contains(state))
            throw new ApiError(400, "no state " + state);
        if (CREW_STATES.contains(state) && order.crew == null) {
            List<Crew> free = freeCrews(order.searchPoint, order.crewTypeId);
            if (free.isEmpty())
                throw new ApiError(106, "no free crew");
            order.crew = free.get(0);
        }
        if (state.equals("new") || state.equals("driver_refused"))
            order.crew = null;
        if (FINISH_STATES.contains(state))
            order.finishInfo = new FinishInfo(order.price);
        order.state = state;
        order.stateText = stateText;
    }

    public synchronized void moveCrew(int id, double latitude, double longitude, float course) {
        Crew crew = crew(id);
        if (crew == null)
            throw new ApiError(404, "no crew " + id);
        crew.latitude = latitude;
        crew.longitude = longitude;
        crew.course = course;
    }

    /** A message in the order's chat; the driver's count as unread until the client loads the chat. */
    public synchronized ChatMessage addMessage(long orderId, ChatMessage message) {
        Order order = order(orderId);
        if (order.crew == null)
            throw new ApiError(108, "no driver to chat with");
        message.id = ++lastMessageId;
        order.chat.add(message);
        if (message.fromDriver)
            order.unreadMessages++;
        return message;
    }

    public synchronized Client client(String phone) {
        for (Client client : clients)
            if (client.phone.equals(phone))
                return client;
        return null;
    }

    public static class Settings {
        public String phoneMask;
        public String phonePrefix;
        public boolean smsConfirmation;
        /** "required", "optional" or "off". */
        public String email;
        public List<Zone> zones;
        public String dispatcherPhone;
        public int minZoom;
        public int maxZoom;
        public boolean crewSelectionAllowed;
        public boolean autoSearchAllowed;
    }

    public static class Zone {
        public List<Point> points;
    }

    public static class Point {
        public double latitude;
        public double longitude;

        public Point(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public static class CrewType {
        public int id;
        public String name;
        /** The price of a trip: minPrice, and pricePerKm past the first km. */
        public double minPrice;
        public double pricePerKm;
    }

    public static class Crew {
        public int id;
        public String car;
        public String phone;
        public int crewTypeId;
        public double latitude;
        public double longitude;
        /** Degrees; -1 when not known. */
        public float course = -1;
        /** An offline crew takes no orders. */
        public boolean online = true;

        Point point() {
            return new Point(latitude, longitude);
        }
    }

    public static class Client {
        public String phone;
        public String name;
        public double balance;
    }

    /** An order, as the client reads it (the transient fields stay on the server). */
    public static class Order {
        public long id;
        public String state;
        public String stateText;
        public Crew crew;
        public Point searchPoint;
        public List<Point> addresses;
        public double price;
        public boolean isPaid;
        public boolean isHoldConfirmed;
        public int unreadMessages;
        public FinishInfo finishInfo;
        public transient String clientPhone;
        public int crewTypeId;
        public double acceleration;
        public transient int callRequests;
        public final transient List<ChatMessage> chat = new ArrayList<>();
    }

    public static class FinishInfo {
        public double price;

        FinishInfo(double price) {
            this.price = price;
        }
    }

    public static class ChatMessage {
        public long id;
        public String text;
        public Double latitude;
        public Double longitude;
        public boolean fromDriver;
    }

    public static class RoadEvent {
        public long id;
        public String type;
        public Point point;
        public String comment;
    }
}
