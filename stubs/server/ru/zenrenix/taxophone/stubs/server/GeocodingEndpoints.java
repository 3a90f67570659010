package ru.zenrenix.taxophone.stubs.server;

/**
 * Part of the taxi server's stand-in: its geocoder. With no street data here, the address at a point
 * is the point itself, to about a metre (5 decimals).
 */
final class GeocodingEndpoints {

    static void register(Router router, ServerState state) {
        router.add("GET", "/geocode", call -> {
            if (call.query("latitude") == null || call.query("longitude") == null)
                throw new ApiError(400, "a point needs a latitude and a longitude");
            return new ServerState.Point(round(Double.parseDouble(call.query("latitude"))),
                    round(Double.parseDouble(call.query("longitude"))));
        });
    }

    private static double round(double degrees) {
        return Math.round(degrees * 1e5) / 1e5;
    }
}
