/*
 * Stand-in for the app's backend (the real API can't be had): the in-memory data of the stand-in
 * server, seeded from stubs/server/seed.json.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Named collections of JSON records plus the settings object; every method is synchronized by the caller. */
final class Store {

    /** The seed file: the system property stubs.seed, else stubs/server/seed.json under the working dir. */
    static Path seedPath() {
        return Path.of(System.getProperty("stubs.seed", "stubs/server/seed.json"));
    }

    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final JsonObject settings;
    private int counter = 1000;

    Store(Path seed) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        settings = root.has("settings") ? root.getAsJsonObject("settings") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : root.entrySet()) {
            if (e.getValue().isJsonArray()) {
                List<JsonObject> rows = table(e.getKey());
                for (JsonElement row : e.getValue().getAsJsonArray()) {
                    rows.add(row.getAsJsonObject());
                }
            }
        }
    }

    JsonObject settings() {
        return settings;
    }

    List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    List<JsonObject> where(String name, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : table(name)) {
            if (test.test(row)) {
                out.add(row);
            }
        }
        return out;
    }

    JsonObject first(String name, Predicate<JsonObject> test) {
        List<JsonObject> rows = where(name, test);
        return rows.isEmpty() ? null : rows.get(0);
    }

    JsonObject byKey(String name, String key, String value) {
        return value == null ? null : first(name, r -> value.equals(str(r, key)));
    }

    JsonObject add(String name, JsonObject row) {
        table(name).add(row);
        return row;
    }

    boolean remove(String name, JsonObject row) {
        return table(name).remove(row);
    }

    /** A fresh id such as prefix + "-1001". */
    String nextId(String prefix) {
        return prefix + "-" + (++counter);
    }

    static String now() {
        return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** A copy of the record holding only the named fields. */
    static JsonObject pick(JsonObject o, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) {
            if (o.has(k)) {
                out.add(k, o.get(k).deepCopy());
            }
        }
        return out;
    }

    static JsonArray array(List<JsonObject> rows, String... keys) {
        JsonArray out = new JsonArray();
        for (JsonObject r : rows) {
            out.add(keys.length == 0 ? r.deepCopy() : pick(r, keys));
        }
        return out;
    }
}
