package ru.zenrenix.taxophone.stubs.server;

import com.google.gson.JsonObject;

import java.util.List;

import ru.zenrenix.taxophone.stubs.server.ServerState.Point;

/** Part of the taxi server's stand-in: the taxi company's settings. */
final class SettingsEndpoints {

    static void register(Router router, ServerState state) {
        router.add("GET", "/settings", call -> {
            JsonObject settings = Router.GSON.toJsonTree(state.settings).getAsJsonObject();
            settings.add("crewTypes", Router.GSON.toJsonTree(state.crewTypes));
            return settings;
        });
    }

    /** Inside one of the service zones (even-odd rule). */
    static boolean isInZone(ServerState.Settings settings, Point point) {
        for (ServerState.Zone zone : settings.zones) {
            List<Point> polygon = zone.points;
            boolean inside = false;
            for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
                Point a = polygon.get(i);
                Point b = polygon.get(j);
                if ((a.latitude > point.latitude) != (b.latitude > point.latitude) && point.longitude
                        < (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude)
                    inside = !inside;
            }
            if (inside)
                return true;
        }
        return false;
    }
}
