package ru.zenrenix.taxophone.stubs.server;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the taxi server's stand-in: its memory. seed.json beside this class gives the starting data
 * (company settings, crew types, crews, clients, road events); the calls change it from there. The
 * router runs one call at a time on it; tests that change it directly lock it the same way.
 */
public class ServerState {

    public Settings settings;
    public List<CrewType> crewTypes = new ArrayList<>();
    public List<Crew> crews = new ArrayList<>();
    public List<Client> clients = new ArrayList<>();
    public List<RoadEvent> roadEvents = new ArrayList<>();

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
        public String name;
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
        public Point position;
        /** Degrees; -1 when not known. */
        public float course = -1;
        /** An offline crew takes no orders. */
        public boolean online = true;
    }

    public static class Client {
        public String phone;
        public String name;
        public double balance;
    }

    public static class RoadEvent {
        public long id;
        public String type;
        public Point point;
        public String comment;
    }
}
