// Part of the stand-in backend (see StandInServer): the vehicle status and trip figures on the REST
// host that the app's MotionApi and the SDK's Wi-Fi and VIN calls ask for - battery voltage by day,
// the fuel estimate, the hotspot's data use and settings, the recalls of a VIN, the trip export.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;

import static stubs.server.Http.error;
import static stubs.server.Http.notFound;
import static stubs.server.Http.ok;
import static stubs.server.Store.array;
import static stubs.server.Store.number;
import static stubs.server.Store.string;

/**
 * Derived figures are computed from the stored rows, so they follow what the devices report: the
 * battery history ends at the vehicle's current voltage, the fuel estimate is its fuel level of a
 * tank of "_tankLiters" (50 when unset).
 */
final class VehicleStatusRoutes {
    private static final double DEFAULT_TANK_LITERS = 50;
    /** The hotspot plan of every device: 5 GB a billing period. */
    private static final long WIFI_PLAN_BYTES = 5L * 1024 * 1024 * 1024;
    private static final int DEFAULT_AGGREGATE_DAYS = 15;
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Store store;

    VehicleStatusRoutes(Store store) {
        this.store = store;
    }

    /** The routes below on the REST host (after {api}/v2), or null for any other request. */
    MockResponse rest(Http.Request r, String userId) {
        if (r.is("GET", "vehicles", "*", "aggregates", "battery")) return batteryAggregates(r, userId);
        if (r.is("GET", "vehicles", "*", "statistics")) return statistics(r, userId);
        if (r.is("GET", "vehicles", "*", "vin")) return vinDetails(r, userId);
        if (r.is("GET", "mojios", "*", "wifi", "usage")) return wifiUsage(r, userId);
        if (r.is("PUT", "mojios", "*", "wifiradio")) return updateWifiRadio(r, userId);
        if (r.is("POST", "users", "*", "trips", "export")) return exportTrips(r, userId);
        return null;
    }

    /**
     * One aggregate per day of the last ?days= days (15 by default), oldest first, in millivolts:
     * readings around the current voltage, the last day ending now at the current voltage. A
     * vehicle whose battery is not reporting has none.
     */
    private MockResponse batteryAggregates(Http.Request r, String userId) {
        JsonObject vehicle = store.owned(store.vehicles, r.segment(1), userId);
        if (vehicle == null) return notFound();
        JsonArray aggregates = new JsonArray();
        JsonObject battery = vehicle.getAsJsonObject("Battery");
        Double volts = battery == null ? null : number(battery, "BaseValue") != null ? number(battery, "BaseValue") : number(battery, "Value");
        boolean connected = battery != null && (!battery.has("Connected") || battery.get("Connected").getAsBoolean());
        if (volts != null && connected) {
            Integer asked = r.queryInt("days");
            int days = asked == null || asked <= 0 ? DEFAULT_AGGREGATE_DAYS : asked;
            long now = System.currentTimeMillis();
            int salt = Math.abs(r.segment(1).hashCode());
            for (int d = days - 1; d >= 0; d--) {
                // Up to 0.3 V either side of today's voltage, the same every time for a vehicle.
                double offset = d == 0 ? 0 : (((salt + d * 37) % 7) - 3) * 100;
                JsonObject aggregate = new JsonObject();
                aggregate.addProperty("Average", Math.round(volts * 1000 + offset));
                aggregate.addProperty("Count", 24);
                aggregate.addProperty("endDate", d == 0 ? now : endOfDay(now - d * DAY));
                aggregate.addProperty("units", "MILLIVOLTS");
                aggregates.add(aggregate);
            }
        }
        return ok(aggregates);
    }

    /** {"estimatedFuelVolume": {"Value", "BaseValue"}} in litres, {} without a fuel level. */
    private MockResponse statistics(Http.Request r, String userId) {
        JsonObject vehicle = store.owned(store.vehicles, r.segment(1), userId);
        if (vehicle == null) return notFound();
        JsonObject statistics = new JsonObject();
        JsonObject fuel = vehicle.getAsJsonObject("FuelLevel");
        Double percent = fuel == null ? null : number(fuel, "Value") != null ? number(fuel, "Value") : number(fuel, "BaseValue");
        if (percent != null) {
            Double tank = number(vehicle, "_tankLiters");
            double liters = Math.round((tank == null ? DEFAULT_TANK_LITERS : tank) * percent) / 100.0;
            JsonObject volume = new JsonObject();
            volume.addProperty("Value", liters);
            volume.addProperty("BaseValue", liters);
            statistics.add("estimatedFuelVolume", volume);
        }
        return ok(statistics);
    }

    /** The decoded VIN with the VIN itself and its recalls (the seed's "recalls" for it). */
    private MockResponse vinDetails(Http.Request r, String userId) {
        JsonObject vehicle = store.owned(store.vehicles, r.segment(1), userId);
        if (vehicle == null) return notFound();
        String vin = string(vehicle, "VIN");
        JsonObject decoded = store.vinRow(vin);
        if (decoded == null) return error(404, "The VIN could not be decoded.");
        JsonObject details = SdkRoutes.vinDetails(decoded);
        details.addProperty("Vin", vin);
        JsonArray recalls = new JsonArray();
        for (JsonObject recall : store.recalls) {
            if (vin.equalsIgnoreCase(string(recall, "VIN"))) {
                JsonObject copy = recall.deepCopy();
                copy.remove("VIN");
                recalls.add(copy);
            }
        }
        details.add("Recalls", recalls);
        return ok(details);
    }

    /**
     * The hotspot's use this billing period: "_wifiBytesUsed" of the device (1.2 GB when unset) of
     * a 5 GB plan. The timestamp is written as the app's Gson reads dates.
     */
    private MockResponse wifiUsage(Http.Request r, String userId) {
        JsonObject mojio = store.owned(store.mojios, r.segment(1), userId);
        if (mojio == null || !mojio.has("WifiRadio")) return notFound();
        long used = mojio.has("_wifiBytesUsed") ? mojio.get("_wifiBytesUsed").getAsLong() : 1288490189L;
        JsonObject usage = new JsonObject();
        usage.addProperty("imei", string(mojio, "Imei"));
        usage.addProperty("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date()));
        usage.addProperty("bytesUsed", used);
        usage.addProperty("bytesRemaining", Math.max(0, WIFI_PLAN_BYTES - used));
        return ok(usage);
    }

    /**
     * Applies Ssid, Password and Status to the device's hotspot at once (the device is taken as
     * online): answers an empty TransactionId.
     */
    private MockResponse updateWifiRadio(Http.Request r, String userId) {
        JsonObject mojio = store.owned(store.mojios, r.segment(1), userId);
        if (mojio == null || !mojio.has("WifiRadio")) return notFound();
        JsonObject body = r.json();
        if (body == null) return error(400, "The request is invalid.");
        JsonObject radio = mojio.getAsJsonObject("WifiRadio");
        String ssid = string(body, "Ssid");
        if (ssid != null) {
            if (ssid.trim().isEmpty() || ssid.length() > 32) return error(400, "The Ssid must be 1 to 32 characters.", "Ssid");
            radio.addProperty("Ssid", ssid);
        }
        String password = string(body, "Password");
        if (password != null) {
            if (password.length() < 8 || password.length() > 63) return error(400, "The Password must be 8 to 63 characters.", "Password");
            radio.addProperty("Password", password);
        }
        String status = string(body, "Status");
        if (status != null) radio.addProperty("Status", status);
        JsonObject answer = new JsonObject();
        answer.addProperty("TransactionId", "");
        return ok(answer);
    }

    /**
     * "Sends" the report to the user's e-mail (the outbox). Without vehicles of the user, or without
     * a completed trip of them in the range (0 and 0 mean all), answers 400 with the message the app
     * maps to its "no trips" error.
     */
    private MockResponse exportTrips(Http.Request r, String userId) {
        if (!r.segment(1).equals(userId)) return error(403, "You don't have access to Write user's data.");
        JsonObject body = r.json();
        if (body == null) return error(400, "The request is invalid.");
        List<String> vehicleIds = new ArrayList<>();
        JsonElement ids = body.get("VehicleIds");
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement id : ids.getAsJsonArray()) {
                if (store.owned(store.vehicles, id.getAsString(), userId) != null) vehicleIds.add(id.getAsString());
            }
        } else {
            for (JsonObject vehicle : store.ownedBy(store.vehicles, userId)) vehicleIds.add(string(vehicle, "Id"));
        }
        if (vehicleIds.isEmpty()) return error(400, "You don't have any vehicles yet! Get out there and do some driving.");
        long from = body.has("StartTimestamp") ? body.get("StartTimestamp").getAsLong() : 0L;
        long to = body.has("EndTimestamp") ? body.get("EndTimestamp").getAsLong() : 0L;
        int count = 0;
        for (JsonObject trip : store.trips.values()) {
            if (!vehicleIds.contains(string(trip, "VehicleId"))) continue;
            if (!trip.has("Completed") || !trip.get("Completed").getAsBoolean() || !trip.has("EndTimestamp")) continue;
            long end = trip.get("EndTimestamp").getAsLong();
            if ((from == 0 && to == 0) || (end >= from && end <= to)) count++;
        }
        if (count == 0) return error(400, "You don't have any trips to export! Get out there and do some driving.");
        String format = string(body, "Format") == null ? "csv" : string(body, "Format").toLowerCase(Locale.US);
        if (!format.equals("csv") && !format.equals("pdf")) return error(400, "The Format must be csv or pdf.", "Format");
        JsonObject user = store.users.get(userId);
        JsonArray emails = array(user, "Emails");
        String address = emails.size() > 0 ? string(emails.get(0).getAsJsonObject(), "Address") : string(user, "UserName");
        store.outbox.add("To " + address + ": your trip report (" + format + ", " + count + " trips, "
                + (string(body, "Unit") == null ? "metric" : string(body, "Unit")) + ")");
        JsonObject answer = new JsonObject();
        answer.addProperty("Message", "The report is on its way to " + address + ".");
        return ok(answer);
    }

    private static long endOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
