// Part of the stand-in backend (see StandInServer): its in-memory data, read from seed.json at start.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Everything the stand-in backend knows. Rows are Gson JSON objects in the shape the API answers
 * them; "OwnerId" and fields starting with "_" are the store's own. Not thread-safe: the server
 * handles one request at a time.
 */
public final class Store {
    private static final Pattern TIME = Pattern.compile("@(now|iso-now|gson-now)-(-?\\d+)m");
    private static final SecureRandom RANDOM = new SecureRandom();

    final long startedAt = System.currentTimeMillis();
    final long tokenLifetimeSeconds;

    /** Rows by id, in seed order. */
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> vehicles = new LinkedHashMap<>();
    final Map<String, JsonObject> mojios = new LinkedHashMap<>();
    final Map<String, JsonObject> trips = new LinkedHashMap<>();
    final Map<String, JsonObject> geofences = new LinkedHashMap<>();
    final Map<String, JsonObject> activities = new LinkedHashMap<>();
    final Map<String, JsonObject> deviceConfigurations = new HashMap<>();
    final Map<String, JsonObject> notificationSettings = new HashMap<>();

    /** Access token -> user id and expiry; refresh token -> user id. */
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>();

    /** Phone number -> the PIN last texted to it. */
    final Map<String, String> pins = new HashMap<>();

    /** Code of a password reset link -> the user it resets; a code is good for one reset. */
    final Map<String, String> resetCodes = new HashMap<>();

    /** "type/id" -> key -> stored text. */
    final Map<String, Map<String, String>> storage = new HashMap<>();

    /** "type/key" -> observer. */
    final Map<String, JsonObject> observers = new HashMap<>();

    final List<JsonObject> vinTable = new ArrayList<>();
    /** Safety recalls by VIN ("VIN" and the recall fields of the SDK's VinDetails), in seed order. */
    final List<JsonObject> recalls = new ArrayList<>();
    final JsonObject fuelApi;
    final List<JsonObject> gasStations = new ArrayList<>();
    final List<JsonObject> repairShops = new ArrayList<>();
    final List<JsonObject> roadsideCoverage = new ArrayList<>();
    final List<JsonObject> roadsideProviders = new ArrayList<>();
    final Map<String, JsonObject> roadsideAccounts = new LinkedHashMap<>();
    final Map<String, JsonObject> roadsideRequests = new LinkedHashMap<>();
    final JsonObject serviceScheduleTemplate;
    final Map<String, List<Integer>> completedServiceIntervals = new HashMap<>();
    final Map<String, List<JsonObject>> sosContacts = new HashMap<>();
    final Map<String, List<JsonObject>> documents = new HashMap<>();
    final Map<String, JsonObject> images = new HashMap<>();
    final Map<String, byte[]> imageBytes = new HashMap<>();
    final Map<String, Long> opisTickets = new HashMap<>();
    final List<JsonObject> places = new ArrayList<>();
    /** RepairPal's trouble codes: code -> description, details and the repairs with their estimates. */
    final JsonObject repairPalDtcs;
    /** Appointments at repair shops, per user. */
    final Map<String, List<JsonObject>> appointments = new HashMap<>();
    /** Car parks ("points of parking") with their capacity, rate and way in (QR, GATE or PASS). */
    final Map<String, JsonObject> parkingPops = new LinkedHashMap<>();
    /** Parking reservations, per user, oldest first (the store's fields start with '_'). */
    final Map<String, List<JsonObject>> parkingReservations = new HashMap<>();
    /** Payment cards, per user. */
    final Map<String, List<JsonObject>> paymentMethods = new HashMap<>();

    /** Texts the backend "sent" (SMS PINs, SOS alerts), oldest first. */
    final List<String> outbox = new ArrayList<>();

    static final class Token {
        final String userId;
        final long expiresAt;

        Token(String userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    Store(InputStream seedStream) {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(seedStream, StandardCharsets.UTF_8)).getAsJsonObject();
        resolveTimes(seed);
        tokenLifetimeSeconds = seed.has("tokenLifetimeSeconds") ? seed.get("tokenLifetimeSeconds").getAsLong() : 3600;
        byId(seed, "users", "Id", users);
        byId(seed, "vehicles", "Id", vehicles);
        byId(seed, "mojios", "Id", mojios);
        byId(seed, "trips", "Id", trips);
        byId(seed, "geofences", "Id", geofences);
        byId(seed, "activities", "Id", activities);
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("deviceConfigurations").entrySet()) {
            deviceConfigurations.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        for (String vehicleId : vehicles.keySet()) {
            notificationSettings.put(vehicleId, seed.getAsJsonObject("notificationSettings").deepCopy());
        }
        list(seed, "vinTable", vinTable);
        if (seed.has("recalls")) list(seed, "recalls", recalls);
        fuelApi = seed.getAsJsonObject("fuelApi");
        list(seed, "gasStations", gasStations);
        list(seed, "repairShops", repairShops);
        list(seed, "roadsideCoverage", roadsideCoverage);
        list(seed, "roadsideProviders", roadsideProviders);
        List<JsonObject> accounts = new ArrayList<>();
        list(seed, "roadsideAccounts", accounts);
        for (JsonObject account : accounts) roadsideAccounts.put(account.get("mojioId").getAsString(), account);
        serviceScheduleTemplate = seed.getAsJsonObject("serviceScheduleTemplate");
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("completedServiceIntervals").entrySet()) {
            List<Integer> done = new ArrayList<>();
            for (JsonElement d : e.getValue().getAsJsonArray()) done.add(d.getAsInt());
            completedServiceIntervals.put(e.getKey(), done);
        }
        perUser(seed, "sosContacts", sosContacts);
        perUser(seed, "documents", documents);
        list(seed, "places", places);
        repairPalDtcs = seed.has("repairPalDtcs") ? seed.getAsJsonObject("repairPalDtcs") : new JsonObject();
        if (seed.has("appointments")) perUser(seed, "appointments", appointments);
        if (seed.has("parkingPops")) byId(seed, "parkingPops", "id", parkingPops);
        if (seed.has("parkingReservations")) perUser(seed, "parkingReservations", parkingReservations);
        if (seed.has("paymentMethods")) perUser(seed, "paymentMethods", paymentMethods);
    }

    static Store fromSeed() {
        InputStream in = Store.class.getResourceAsStream("/stubs/server/seed.json");
        if (in == null) throw new IllegalStateException("stubs/server/seed.json is not on the class path");
        return new Store(in);
    }

    // region accounts

    /** The user with this e-mail address or phone number (any formatting), or null. */
    public JsonObject findUser(String emailOrPhone) {
        if (emailOrPhone == null) return null;
        String wanted = emailOrPhone.trim();
        String wantedDigits = digits(wanted);
        for (JsonObject user : users.values()) {
            for (JsonElement e : array(user, "Emails")) {
                if (e.getAsJsonObject().get("Address").getAsString().equalsIgnoreCase(wanted)) return user;
            }
            for (JsonElement p : array(user, "PhoneNumbers")) {
                String number = digits(p.getAsJsonObject().get("PhoneNumber").getAsString());
                if (!wantedDigits.isEmpty() && !wanted.contains("@") && (number.equals(wantedDigits)
                        || number.endsWith(wantedDigits) && wantedDigits.length() >= 10)) return user;
            }
            if (user.get("UserName").getAsString().equalsIgnoreCase(wanted)) return user;
        }
        return null;
    }

    public JsonObject createUser(String email, String password, String phone) {
        String id = "u-" + UUID.randomUUID().toString().substring(0, 8);
        JsonObject user = new JsonObject();
        user.addProperty("Id", id);
        user.addProperty("UserName", email != null ? email : phone);
        JsonArray emails = new JsonArray();
        if (email != null) {
            JsonObject e = new JsonObject();
            e.addProperty("Address", email);
            emails.add(e);
        }
        user.add("Emails", emails);
        JsonArray phones = new JsonArray();
        if (phone != null) {
            JsonObject p = new JsonObject();
            p.addProperty("PhoneNumber", phone);
            phones.add(p);
        }
        user.add("PhoneNumbers", phones);
        user.addProperty("CreatedOn", System.currentTimeMillis());
        user.addProperty("_password", password);
        users.put(id, user);
        return user;
    }

    /** Issues a token pair: [access, refresh]. */
    String[] issueTokens(String userId) {
        String access = "at-" + token();
        String refresh = "rt-" + token();
        accessTokens.put(access, new Token(userId, System.currentTimeMillis() + tokenLifetimeSeconds * 1000));
        refreshTokens.put(refresh, userId);
        return new String[]{access, refresh};
    }

    /** The user id an unexpired access token belongs to, or null. */
    public String userOf(String accessToken) {
        Token token = accessToken == null ? null : accessTokens.get(accessToken);
        if (token == null) return null;
        if (token.expiresAt < System.currentTimeMillis()) {
            accessTokens.remove(accessToken);
            return null;
        }
        return token.userId;
    }

    /** Ends every session of the user (tests: the next request gets 401). */
    public void expireTokens(String userId) {
        accessTokens.values().removeIf(t -> t.userId.equals(userId));
    }

    /** The PIN last texted to the number, or null. */
    public String pinSentTo(String phone) {
        return pins.get(phone);
    }

    public List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    /** The text stored under the key for a resource ("users", id), or null. */
    public synchronized String storageValue(String type, String id, String key) {
        Map<String, String> values = storage.get(type + "/" + id);
        return values == null ? null : values.get(key);
    }

    // endregion

    List<JsonObject> ownedBy(Map<String, JsonObject> rows, String userId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject row : rows.values()) {
            if (row.has("OwnerId") && row.get("OwnerId").getAsString().equals(userId)
                    && !(row.has("Deleted") && row.get("Deleted").getAsBoolean())) {
                result.add(row);
            }
        }
        return result;
    }

    /** The row if the user owns it (and it is not deleted), else null. */
    JsonObject owned(Map<String, JsonObject> rows, String id, String userId) {
        JsonObject row = id == null ? null : rows.get(id);
        if (row == null || !row.has("OwnerId") || !row.get("OwnerId").getAsString().equals(userId)) return null;
        if (row.has("Deleted") && row.get("Deleted").getAsBoolean()) return null;
        return row;
    }

    /** A vehicle's trip, when the user owns the vehicle. */
    JsonObject ownedTrip(String tripId, String userId) {
        JsonObject trip = tripId == null ? null : trips.get(tripId);
        if (trip == null) return null;
        return owned(vehicles, trip.get("VehicleId").getAsString(), userId) == null ? null : trip;
    }

    JsonObject vinRow(String vin) {
        if (vin == null) return null;
        for (JsonObject row : vinTable) {
            if (row.get("vin").getAsString().equalsIgnoreCase(vin.trim())) return row;
        }
        return null;
    }

    static String token() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    static String pin() {
        return String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
    }

    static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    static JsonArray array(JsonObject row, String name) {
        JsonElement e = row.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String string(JsonObject row, String name) {
        JsonElement e = row == null ? null : row.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Double number(JsonObject row, String name) {
        JsonElement e = row == null ? null : row.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsDouble();
    }

    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371008.8;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private void resolveTimes(JsonElement element) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                JsonElement value = e.getValue();
                JsonElement resolved = resolveTime(value);
                if (resolved != null) {
                    e.setValue(resolved);
                } else {
                    resolveTimes(value);
                }
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonElement resolved = resolveTime(array.get(i));
                if (resolved != null) {
                    array.set(i, resolved);
                } else {
                    resolveTimes(array.get(i));
                }
            }
        }
    }

    private JsonElement resolveTime(JsonElement value) {
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) return null;
        Matcher m = TIME.matcher(value.getAsString());
        if (!m.matches()) return null;
        long millis = startedAt - Long.parseLong(m.group(2)) * 60_000L;
        return m.group(1).equals("now") ? new JsonPrimitive(millis) : new JsonPrimitive(iso(millis));
    }

    private static void byId(JsonObject seed, String name, String idField, Map<String, JsonObject> into) {
        for (JsonElement e : seed.getAsJsonArray(name)) {
            JsonObject row = e.getAsJsonObject();
            into.put(row.get(idField).getAsString(), row);
        }
    }

    private static void list(JsonObject seed, String name, List<JsonObject> into) {
        for (JsonElement e : seed.getAsJsonArray(name)) into.add(e.getAsJsonObject());
    }

    private static void perUser(JsonObject seed, String name, Map<String, List<JsonObject>> into) {
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject(name).entrySet()) {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement row : e.getValue().getAsJsonArray()) rows.add(row.getAsJsonObject());
            into.put(e.getKey(), rows);
        }
    }

    /** Tests: one table of the store by its field name (users, vehicles, geofences, sosContacts, ...) as JSON. */
    public synchronized String tableJson(String name) {
        try {
            return new com.google.gson.Gson().toJson(Store.class.getDeclaredField(name).get(this));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /**
     * The backend records an activity for its owner (what the server's own services raise, such as
     * a VIN to verify): a JSON object of the seed's activity shape; Published defaults to now.
     */
    public synchronized void addActivity(JsonObject activity) {
        if (!activity.has("Published")) activity.addProperty("Published", System.currentTimeMillis());
        activities.put(activity.get("Id").getAsString(), activity);
    }
}
