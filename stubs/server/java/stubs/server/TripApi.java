/*
 * Stand-in for the app's backend: the trip planner paths of unnamed.ApiService (TripPlannerRepository),
 * computed from the seeded stops and lines.
 */
package stubs.server;

import static stubs.server.ApiStandInServer.ok;
import static stubs.server.Store.array;
import static stubs.server.Store.num;
import static stubs.server.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import stubs.server.ApiStandInServer.Request;

final class TripApi {

    /** Walking speed in metres per second. */
    private static final double WALK_SPEED = 1.3;

    private TripApi() {
    }

    static void register(ApiStandInServer s) {
        s.route("POST", "trip-planner/points", r -> {
            String query = r.body.has("query") ? str(r.body, "query").toLowerCase(Locale.ROOT) : "";
            return ok(array(r.store.where("tripStops", p -> str(p, "name").toLowerCase(Locale.ROOT).contains(query)),
                "id", "name", "latitude", "longitude"));
        });
        s.route("POST", "trip-planner/plan", TripApi::plan);
    }

    /**
     * One itinerary per line that joins the stop nearest the from point to the stop nearest the to
     * point: a walk to the line, the ride, a walk to the destination; quickest first.
     */
    private static JsonObject plan(Request r) {
        JsonObject from = r.body.getAsJsonObject("from");
        JsonObject to = r.body.getAsJsonObject("to");
        List<JsonObject> itineraries = new ArrayList<>();
        for (JsonObject line : r.store.table("tripLines")) {
            List<JsonObject> stops = new ArrayList<>();
            for (JsonElement id : line.getAsJsonArray("stops")) {
                stops.add(r.store.byKey("tripStops", "id", id.getAsString()));
            }
            JsonObject board = nearest(stops, from);
            JsonObject alight = nearest(stops, to);
            int rideStops = Math.abs(stops.indexOf(alight) - stops.indexOf(board));
            if (rideStops == 0) {
                continue;
            }
            long time = System.currentTimeMillis();
            JsonArray legs = new JsonArray();
            time = leg(legs, "WALK", null, time, walkSeconds(from, board), null, stop(board));
            time = leg(legs, str(line, "mode"), str(line, "name"), time, rideStops * (long) num(line, "minutesPerStop") * 60, stop(board), stop(alight));
            long end = leg(legs, "WALK", null, time, walkSeconds(alight, to), stop(alight), null);
            JsonObject itinerary = new JsonObject();
            long start = legs.get(0).getAsJsonObject().get("startTime").getAsLong();
            itinerary.addProperty("startTime", start);
            itinerary.addProperty("endTime", end);
            itinerary.addProperty("durationSeconds", (end - start) / 1000);
            itinerary.add("legs", legs);
            itineraries.add(itinerary);
        }
        itineraries.sort(Comparator.comparingLong(i -> i.get("durationSeconds").getAsLong()));
        JsonArray data = new JsonArray();
        itineraries.forEach(data::add);
        return ok(data);
    }

    private static long leg(JsonArray legs, String mode, String lineName, long start, long seconds, JsonObject startStop, JsonObject endStop) {
        JsonObject leg = new JsonObject();
        leg.addProperty("mode", mode);
        leg.addProperty("lineName", lineName);
        leg.addProperty("startTime", start);
        leg.addProperty("durationSeconds", seconds);
        leg.add("startStop", startStop);
        leg.add("endStop", endStop);
        legs.add(leg);
        return start + seconds * 1000;
    }

    private static JsonObject stop(JsonObject s) {
        JsonObject location = new JsonObject();
        location.addProperty("latitude", num(s, "latitude"));
        location.addProperty("longitude", num(s, "longitude"));
        JsonObject stop = new JsonObject();
        stop.addProperty("name", str(s, "name"));
        stop.add("location", location);
        return stop;
    }

    private static JsonObject nearest(List<JsonObject> stops, JsonObject point) {
        return stops.stream().min(Comparator.comparingDouble(s -> metres(s, point))).orElseThrow();
    }

    private static long walkSeconds(JsonObject a, JsonObject b) {
        return Math.round(metres(a, b) / WALK_SPEED);
    }

    /** The great-circle distance between two points with latitude and longitude. */
    private static double metres(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(num(a, "latitude"));
        double lat2 = Math.toRadians(num(b, "latitude"));
        double dLon = Math.toRadians(num(b, "longitude") - num(a, "longitude"));
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
