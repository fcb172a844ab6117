// Part of the stand-in backend (see StandInServer): the app's own APIs (data/api: MotionV3Api,
// SosApi, GloveboxApi, ServiceScheduleApi, ImageApi, AllstateApi, DataOneApi, FuelApi, OpisApi) and
// the Places HTTP contract of the gms stand-in.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

import static stubs.server.Http.error;
import static stubs.server.Http.json;
import static stubs.server.Http.notFound;
import static stubs.server.Http.ok;
import static stubs.server.Http.text;
import static stubs.server.Store.array;
import static stubs.server.Store.distance;
import static stubs.server.Store.number;
import static stubs.server.Store.string;

/**
 * The app's APIs use camelCase JSON (the V3 API keeps the SDK's PascalCase models). See each
 * interface in io.moj.mobile.android.motion.data.api for its routes.
 */
final class AppRoutes {
    private static final String[] STATUS_FLOW = {"NEW_JOB", "BOOKED", "ENROUTE", "APPROACHING", "ONSITE", "COMPLETED"};
    private static final String[] TOW_FLOW = {"NEW_JOB", "BOOKED", "ENROUTE", "APPROACHING", "ONSITE", "LOADED", "AT_DROP_OFF", "COMPLETED"};
    private static final double MILE = 1609.344;
    private static final long OPIS_TICKET_LIFETIME_MS = 60 * 60 * 1000L;

    private final Store store;
    private final ServiceRoutes services;

    AppRoutes(Store store) {
        this.store = store;
        this.services = new ServiceRoutes(store);
    }

    // region {sf}: V3 API, SOS, glovebox, service schedules, images (signed)

    MockResponse sf(Http.Request r, String userId) {
        String first = r.segment(0);
        if (first == null) return null;
        switch (first) {
            case "mojios":
                if (!r.is("GET", "mojios", "*")) return null;
                JsonObject mojio = store.owned(store.mojios, r.segment(1), userId);
                return mojio == null ? notFound() : ok(mojio);
            case "trips":
                return trips(r, userId);
            case "vehicles":
                return vehicles(r, userId);
            case "timeline":
                return timeline(r, userId);
            case "sos":
                return sos(r, userId);
            case "glovebox":
                return glovebox(r, userId);
            case "images":
                return images(r, userId);
            case "repairpal":
                return services.repairPal(r, userId);
            default:
                return null;
        }
    }

    private MockResponse trips(Http.Request r, String userId) {
        if (r.is("GET", "trips")) {
            String vehicleId = r.query("vehicleId");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject trip : store.trips.values()) {
                String owner = string(trip, "VehicleId");
                if (store.owned(store.vehicles, owner, userId) != null && (vehicleId == null || vehicleId.equals(owner))) {
                    list.add(trip);
                }
            }
            list.sort(Comparator.comparingLong((JsonObject t) -> t.get("StartTimestamp").getAsLong()).reversed());
            return SdkRoutes.page(r, list);
        }
        if (r.is("GET", "trips", "*")) {
            JsonObject trip = store.ownedTrip(r.segment(1), userId);
            return trip == null ? notFound() : ok(trip);
        }
        return null;
    }

    private MockResponse vehicles(Http.Request r, String userId) {
        JsonObject vehicle = store.owned(store.vehicles, r.segment(1), userId);
        if (r.is("GET", "vehicles", "*", "trips", "*", "speedingviolations")) {
            JsonObject trip = store.ownedTrip(r.segment(3), userId);
            if (vehicle == null || trip == null || !r.segment(1).equals(string(trip, "VehicleId"))) return notFound();
            return ok(array(trip, "SpeedingViolations"));
        }
        if (r.is("GET", "vehicles", "*", "serviceschedule")) {
            return vehicle == null ? notFound() : ok(serviceSchedule(r.segment(1)));
        }
        if (r.is("POST", "vehicles", "*", "serviceschedule")) {
            return vehicle == null ? notFound() : completeServiceInterval(r, r.segment(1));
        }
        return null;
    }

    private JsonObject serviceSchedule(String vehicleId) {
        JsonObject template = store.serviceScheduleTemplate;
        JsonObject schedule = new JsonObject();
        schedule.addProperty("vehicleId", vehicleId);
        schedule.addProperty("distanceUnit", string(template, "distanceUnit"));
        schedule.add("serviceItems", template.get("serviceItems").deepCopy());
        List<Integer> done = store.completedServiceIntervals.get(vehicleId);
        JsonArray intervals = new JsonArray();
        for (JsonElement e : array(template, "serviceIntervals")) {
            JsonObject interval = e.getAsJsonObject().deepCopy();
            interval.addProperty("completed", done != null && done.contains(interval.get("distanceKey").getAsInt()));
            intervals.add(interval);
        }
        schedule.add("serviceIntervals", intervals);
        return schedule;
    }

    /**
     * POST vehicles/{id}/serviceschedule with an UpdatedServiceSchedule ({completedItems,
     * serviceDistance}): the interval at serviceDistance is done once every one of its services is
     * reported "Completed" or "Skipped". Answers the schedule.
     */
    private MockResponse completeServiceInterval(Http.Request r, String vehicleId) {
        JsonObject body = r.json();
        if (body == null || !body.has("serviceDistance")) return error(400, "The serviceDistance field is required.", "serviceDistance");
        int distance = body.get("serviceDistance").getAsInt();
        JsonObject interval = null;
        for (JsonElement e : array(store.serviceScheduleTemplate, "serviceIntervals")) {
            if (e.getAsJsonObject().get("distanceKey").getAsInt() == distance) interval = e.getAsJsonObject();
        }
        if (interval == null) return error(404, "The schedule has no interval at " + distance + ".");
        List<String> reported = new ArrayList<>();
        for (JsonElement e : array(body, "completedItems")) {
            JsonObject item = e.getAsJsonObject();
            String state = string(item, "state");
            if (!"Completed".equals(state) && !"Skipped".equals(state)) return error(400, "The state must be Completed or Skipped.", "state");
            if (!item.has("odometer") || item.get("odometer").getAsInt() < 0) return error(400, "The odometer reading is invalid.", "odometer");
            reported.add(string(item, "itemId"));
        }
        for (JsonElement e : array(interval, "serviceItems")) {
            if (!reported.contains(e.getAsString())) return error(400, "Every service of the interval must be reported.", "completedItems");
        }
        List<Integer> done = store.completedServiceIntervals.computeIfAbsent(vehicleId, k -> new ArrayList<>());
        if (!done.contains(distance)) done.add(distance);
        return ok(serviceSchedule(vehicleId));
    }

    /** timeline/assets/{vehicleId}?to=&take=: trip and activity items older than "to", newest first. */
    private MockResponse timeline(Http.Request r, String userId) {
        if (r.size() < 3 || !"assets".equals(r.segment(1))) return null;
        String vehicleId = r.segment(2);
        JsonObject vehicle = store.owned(store.vehicles, vehicleId, userId);
        if (vehicle == null) return notFound();
        if (r.is("GET", "timeline", "assets", "*", "notificationsettings")) {
            return ok(store.notificationSettings.computeIfAbsent(vehicleId, k -> new JsonObject()));
        }
        if (r.is("PUT", "timeline", "assets", "*", "notificationsettings")) {
            JsonObject body = r.json();
            if (body == null) return error(400, "The request is invalid.");
            SdkRoutes.merge(store.notificationSettings.computeIfAbsent(vehicleId, k -> new JsonObject()), body);
            JsonObject answer = new JsonObject();
            answer.addProperty("Message", "Saved.");
            return ok(answer);
        }
        if (!r.is("GET", "timeline", "assets", "*")) return null;
        long before = parseTime(r.query("to"), Long.MAX_VALUE);
        Integer take = r.queryInt("take");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject trip : store.trips.values()) {
            if (!vehicleId.equals(string(trip, "VehicleId"))) continue;
            items.addAll(tripItems(vehicleId, trip));
        }
        for (JsonObject activity : store.ownedBy(store.activities, userId)) {
            JsonObject target = activity.getAsJsonObject("Target");
            if (target == null || !vehicleId.equals(string(target, "Id")) || "TripCompleted".equals(string(activity, "Type"))) continue;
            long published = activity.get("Published").getAsLong();
            JsonObject item = new JsonObject();
            item.addProperty("id", "tl-" + string(activity, "Id"));
            item.addProperty("timelineType", string(activity, "Type"));
            item.addProperty("name", string(activity, "Name"));
            item.addProperty("summary", string(activity, "Summary"));
            item.addProperty("vehicleId", vehicleId);
            item.addProperty("startTime", Store.iso(published));
            item.addProperty("startTimeAsLong", published);
            item.addProperty("published", Store.iso(published));
            // who or what acted (e.g. the car where it was), where (e.g. a geofence) and what about (e.g. a recall)
            for (String part : new String[]{"Actor", "Location", "Object"}) {
                if (activity.has(part)) item.add(part.toLowerCase(Locale.ROOT), place(activity.getAsJsonObject(part)));
            }
            items.add(item);
        }
        items.removeIf(item -> item.get("startTimeAsLong").getAsLong() >= before);
        items.sort(Comparator.comparingLong((JsonObject i) -> i.get("startTimeAsLong").getAsLong()).reversed());
        if (take != null && take >= 0 && take < items.size()) items = items.subList(0, take);
        return Http.data(items);
    }

    /**
     * A trip as the timeline reports it: a TripStarted item at its start (location: where it
     * started) and, once completed, a TripCompleted item at its end whose result is the trip (id,
     * polyline, duration "H:MM:SS", tags) and whose origin and target are its ends.
     */
    private static List<JsonObject> tripItems(String vehicleId, JsonObject trip) {
        List<JsonObject> items = new ArrayList<>();
        String tripId = string(trip, "Id");
        long start = trip.get("StartTimestamp").getAsLong();
        JsonObject startPlace = place(trip.getAsJsonObject("StartLocation"));

        JsonObject started = timelineItem("tl-" + tripId + "-start", "TripStarted", "Trip started", vehicleId, start);
        started.add("location", startPlace.deepCopy());
        items.add(started);

        boolean completed = trip.has("Completed") && trip.get("Completed").getAsBoolean();
        if (completed && trip.has("EndTimestamp")) {
            long end = trip.get("EndTimestamp").getAsLong();
            JsonObject item = timelineItem("tl-" + tripId, "TripCompleted", "Trip completed", vehicleId, end);
            item.addProperty("refId", tripId);
            item.add("DriverScore", trip.get("DriverScore"));
            item.add("AverageDriverScore", trip.get("AverageDriverScore"));
            JsonObject result = new JsonObject();
            result.addProperty("id", tripId);
            result.addProperty("polyline", string(trip, "Polyline"));
            long duration = trip.has("Duration") ? trip.get("Duration").getAsLong() : end - start;
            result.addProperty("duration", String.format(Locale.US, "%d:%02d:%02d",
                    duration / 3_600_000, duration / 60_000 % 60, duration / 1000 % 60));
            result.add("tags", trip.has("Tags") ? trip.get("Tags").deepCopy() : new JsonArray());
            item.add("result", result);
            item.add("origin", startPlace);
            item.add("target", place(trip.getAsJsonObject("EndLocation")));
            items.add(item);
        }
        return items;
    }

    private static JsonObject timelineItem(String id, String type, String name, String vehicleId, long time) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("timelineType", type);
        item.addProperty("name", name);
        item.addProperty("vehicleId", vehicleId);
        item.addProperty("startTime", Store.iso(time));
        item.addProperty("startTimeAsLong", time);
        item.addProperty("published", Store.iso(time));
        return item;
    }

    /**
     * A trip end or an activity's part as a timeline element: its address (else its name) as the
     * name, its id, summary, coordinates and, for an area, its radius.
     */
    private static JsonObject place(JsonObject location) {
        JsonObject place = new JsonObject();
        if (location == null) return place;
        JsonObject address = location.getAsJsonObject("Address");
        if (address != null) place.addProperty("name", string(address, "FormattedAddress"));
        else if (location.has("Name")) place.add("name", location.get("Name"));
        if (location.has("Id")) place.add("id", location.get("Id"));
        if (location.has("Summary")) place.add("summary", location.get("Summary"));
        if (location.has("Radius")) place.add("radius", location.getAsJsonObject("Radius").get("BaseValue"));
        if (location.has("Lat")) place.add("latitude", location.get("Lat"));
        if (location.has("Lng")) place.add("longitude", location.get("Lng"));
        return place;
    }

    private MockResponse sos(Http.Request r, String userId) {
        List<JsonObject> contacts = store.sosContacts.computeIfAbsent(userId, k -> new ArrayList<>());
        if (r.is("GET", "sos", "contacts")) {
            JsonObject body = new JsonObject();
            JsonArray array = new JsonArray();
            for (JsonObject contact : contacts) array.add(contact);
            body.add("contacts", array);
            return ok(body);
        }
        if (r.is("POST", "sos", "contacts") || r.is("PUT", "sos", "contacts", "*")) {
            JsonObject body = r.json();
            if (body == null) return error(400, "The request is invalid.");
            String phone = string(body, "phoneNumber");
            String digits = Store.digits(phone);
            if (phone == null || digits.length() < 7 || digits.length() > 15) return sosError(400, "Provided phonenumber length is invalid");
            if (!phone.trim().matches("\\+?[0-9 ()\\-.]+")) return sosError(400, "Provided phonenumber format is invalid");
            // SOS texts reach North American numbers only: +1 and ten digits, or ten digits.
            boolean northAmerican = digits.length() == 11 && digits.startsWith("1") || digits.length() == 10 && !phone.trim().startsWith("+");
            if (!northAmerican) return json(403, errorBody("Invalid jurisdiction"));
            JsonObject contact;
            if (r.method.equals("PUT")) {
                contact = null;
                for (JsonObject c : contacts) if (r.segment(2).equals(string(c, "id"))) contact = c;
                if (contact == null) return sosError(404, "No Contacts found");
            } else {
                contact = new JsonObject();
                contact.addProperty("id", "c-" + UUID.randomUUID().toString().substring(0, 8));
                contacts.add(contact);
            }
            contact.addProperty("name", string(body, "name"));
            contact.addProperty("phoneNumber", phone.trim());
            return ok(contact);
        }
        if (r.is("POST", "sos", "vehicles", "*")) {
            JsonObject vehicle = store.owned(store.vehicles, r.segment(2), userId);
            if (vehicle == null) return sosError(404, "Vehicle not found");
            if (contacts.isEmpty()) return sosError(400, "No Contacts found");
            JsonObject location = vehicle.getAsJsonObject("Location");
            String where = location == null ? "an unknown place"
                    : string(location.getAsJsonObject("Address"), "FormattedAddress") + " (" + number(location, "Lat") + ", " + number(location, "Lng") + ")";
            JsonObject user = store.users.get(userId);
            // The user's own message (SettingsSosFragment keeps it in the user's storage) leads the text.
            String message = "";
            java.util.Map<String, String> userStorage = store.storage.get("users/" + userId);
            String stored = userStorage == null ? null : userStorage.get("Motion.Sos.Message");
            if (stored != null) {
                try {
                    JsonObject sosMessage = com.google.gson.JsonParser.parseString(stored).getAsJsonObject();
                    if (sosMessage.has("isEnableCustomMessage") && sosMessage.get("isEnableCustomMessage").getAsBoolean()
                            && string(sosMessage, "customMessage") != null && !string(sosMessage, "customMessage").isEmpty()) {
                        message = string(sosMessage, "customMessage") + " ";
                    }
                } catch (RuntimeException ignored) {
                    // Not an SOS message: the plain text is sent.
                }
            }
            // Nothing is texted here. Each contact only gets one string appended to store.outbox,
            // so two contacts give two entries with the same body. The user's custom message leads
            // that body when it is enabled and not empty.
            for (JsonObject contact : contacts) {
                store.outbox.add("To " + string(contact, "phoneNumber") + ": " + message + "SOS from " + string(user, "FirstName")
                        + ", last seen at " + where);
            }
            return Http.empty(200);
        }
        return null;
    }

    private MockResponse glovebox(Http.Request r, String userId) {
        List<JsonObject> documents = store.documents.computeIfAbsent(userId, k -> new ArrayList<>());
        if (r.is("GET", "glovebox", "documents")) {
            List<String> types = r.queries("types");
            JsonArray array = new JsonArray();
            List<JsonObject> list = new ArrayList<>(documents);
            java.util.Collections.reverse(list);
            for (JsonObject document : list) {
                if (types.isEmpty() || types.contains(string(document, "type"))) array.add(document);
            }
            return ok(array);
        }
        if (r.is("POST", "glovebox", "documents")) {
            JsonObject body = r.json();
            if (body == null || string(body, "type") == null) return error(400, "The type field is required.", "type");
            body.addProperty("id", "d-" + UUID.randomUUID().toString().substring(0, 8));
            body.addProperty("createdOn", Store.iso(System.currentTimeMillis()));
            documents.add(body);
            return ok(body);
        }
        int index = -1;
        for (int i = 0; i < documents.size(); i++) if (r.segment(2) != null && r.segment(2).equals(string(documents.get(i), "id"))) index = i;
        if (r.is("PUT", "glovebox", "documents", "*")) {
            if (index < 0) return notFound();
            JsonObject body = r.json();
            if (body == null) return error(400, "The request is invalid.");
            body.addProperty("id", r.segment(2));
            body.add("createdOn", documents.get(index).get("createdOn"));
            documents.set(index, body);
            return ok(body);
        }
        if (r.is("DELETE", "glovebox", "documents", "*")) {
            if (index < 0) return notFound();
            documents.remove(index);
            return Http.empty(200);
        }
        return null;
    }

    /**
     * POST glovebox/authentication {"password"} on the accounts host: whether the password is the
     * signed-in user's (200), or not (400, as the token endpoint answers a wrong password).
     */
    MockResponse gloveboxAuthentication(Http.Request r, String userId) {
        if (!r.is("POST", "glovebox", "authentication")) return null;
        JsonObject body = r.json();
        String password = body == null ? null : string(body, "password");
        if (password == null || password.isEmpty()) return error(400, "The password is required.", "password");
        JsonObject user = store.users.get(userId);
        // The check compares against the plain password kept in the user's _password field. An
        // unknown user also answers 400, not 404.
        if (user == null || !password.equals(string(user, "_password"))) return error(400, "Invalid credentials.");
        return Http.empty(200);
    }

    private MockResponse images(Http.Request r, String userId) {
        if (r.is("POST", "images")) {
            byte[] part = Multipart.part(r.header("Content-Type"), r.bytes(), "image");
            if (part == null || part.length == 0) return error(400, "The image part is missing.", "image");
            String id = "i-" + UUID.randomUUID().toString().substring(0, 12);
            JsonObject image = new JsonObject();
            // The image model (data.model.values.Image) is PascalCase.
            image.addProperty("Id", id);
            image.addProperty("Url", r.url.newBuilder().encodedQuery(null).addPathSegment(id).build().toString());
            image.addProperty("ContentType", Multipart.partType(r.header("Content-Type"), r.bytes(), "image"));
            // Encrypted only echoes the encrypt=true query. The stored bytes are the uploaded part
            // unchanged, and GET images/{id} returns them exactly as they came.
            image.addProperty("Encrypted", "true".equalsIgnoreCase(r.query("encrypt")));
            image.addProperty("_owner", userId);
            store.images.put(id, image);
            store.imageBytes.put(id, part);
            JsonObject answer = image.deepCopy();
            answer.remove("_owner");
            return ok(answer);
        }
        if (r.is("GET", "images", "*")) {
            JsonObject image = store.images.get(r.segment(1));
            if (image == null || !userId.equals(string(image, "_owner"))) return notFound();
            okio.Buffer buffer = new okio.Buffer().write(store.imageBytes.get(r.segment(1)));
            String type = string(image, "ContentType");
            return new MockResponse().setResponseCode(200).setHeader("Content-Type", type == null ? "application/octet-stream" : type).setBody(buffer);
        }
        return null;
    }

    // endregion

    // region services host: roadside (signed)

    MockResponse allstate(Http.Request r, String userId) {
        if (r.is("GET", "allstate", "availability")) {
            Double lat = r.queryDouble("lat");
            Double lng = r.queryDouble("lng");
            if (lat == null || lng == null) return error(400, "lat and lng are required.");
            boolean covered = false;
            for (JsonObject area : store.roadsideCoverage) {
                covered |= distance(lat, lng, number(area, "lat"), number(area, "lng")) <= number(area, "radiusKm") * 1000;
            }
            return ok(covered);
        }
        if (r.is("GET", "allstate", "credits")) {
            String mojioId = r.query("mojioId");
            if (mojioId == null) return error(400, "mojioId is required.", "mojioId");
            JsonObject account = store.owned(store.mojios, mojioId, userId) == null ? null : store.roadsideAccounts.get(mojioId);
            return account == null ? error(404, "No roadside account for this device.") : ok(account);
        }
        if (r.is("GET", "allstate", "services")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject request : store.roadsideRequests.values()) {
                String status = string(request, "status");
                if (userId.equals(string(request, "_owner")) && !"COMPLETED".equals(status) && !"CANCELLED".equals(status)) {
                    list.add(request);
                }
            }
            java.util.Collections.reverse(list);
            JsonArray array = new JsonArray();
            for (JsonObject request : list) array.add(publicRequest(request));
            return ok(array);
        }
        if (r.is("POST", "allstate", "services")) return createRoadsideRequest(r, userId);
        JsonObject request = r.size() == 3 && "services".equals(r.segment(1)) ? store.roadsideRequests.get(r.segment(2)) : null;
        if (r.size() == 3 && "services".equals(r.segment(1)) && (request == null || !userId.equals(string(request, "_owner")))) {
            return notFound();
        }
        if (r.is("GET", "allstate", "services", "*")) {
            // Reading a request changes it, because each GET moves it one state along its flow
            // before answering. A TOW request created as NEW_JOB reads COMPLETED on the seventh
            // poll and stays there.
            advance(request);
            return ok(publicRequest(request));
        }
        if (r.is("DELETE", "allstate", "services", "*")) {
            String status = string(request, "status");
            if ("COMPLETED".equals(status) || "CANCELLED".equals(status)) return error(409, "The request is already " + status.toLowerCase(Locale.US) + ".");
            request.addProperty("status", "CANCELLED");
            // Cancelled before a provider took it: the credit is given back.
            JsonObject account = store.roadsideAccounts.get(string(request, "mojioId"));
            if (account != null && "NEW_JOB".equals(status)) {
                account.addProperty("creditsAvailable", account.get("creditsAvailable").getAsInt() + 1);
            }
            return ok(publicRequest(request));
        }
        if (r.is("GET", "allstate", "towdestinations")) {
            Double lat = r.queryDouble("lat");
            Double lng = r.queryDouble("lng");
            if (lat == null || lng == null) return error(400, "lat and lng are required.");
            List<JsonObject> shops = nearest(store.repairShops, lat, lng, 50_000, 10);
            JsonArray array = new JsonArray();
            for (JsonObject shop : shops) {
                JsonObject destination = new JsonObject();
                destination.addProperty("name", string(shop, "name"));
                destination.addProperty("address", string(shop, "address"));
                destination.addProperty("phone", string(shop, "phone"));
                JsonObject location = new JsonObject();
                location.addProperty("latitude", number(shop, "lat"));
                location.addProperty("longitude", number(shop, "lng"));
                destination.add("location", location);
                array.add(destination);
            }
            return ok(array);
        }
        return null;
    }

    /** POST allstate/services with an AllstateServiceRequestInfo: uses one credit of the device. */
    private MockResponse createRoadsideRequest(Http.Request r, String userId) {
        JsonObject body = r.json();
        if (body == null) return error(400, "The request is invalid.");
        String mojioId = string(body, "mojioId");
        JsonObject mojio = store.owned(store.mojios, mojioId, userId);
        JsonObject account = mojio == null ? null : store.roadsideAccounts.get(mojioId);
        if (account == null) return error(404, "No roadside account for this device.");
        if (!"ACTIVE".equals(string(account, "status")) || account.get("creditsAvailable").getAsInt() <= 0) {
            return error(402, "No roadside credits left.");
        }
        JsonObject location = body.getAsJsonObject("location");
        if (location == null || number(location, "lat") == null || number(location, "lng") == null) {
            return error(400, "The location is required.", "location");
        }
        account.addProperty("creditsAvailable", account.get("creditsAvailable").getAsInt() - 1);
        String vehicleId = string(mojio, "VehicleId");
        JsonObject vehicle = store.vehicles.get(vehicleId);
        JsonObject request = new JsonObject();
        request.addProperty("id", "r-" + UUID.randomUUID().toString().substring(0, 8));
        request.addProperty("_owner", userId);
        request.addProperty("mojioId", mojioId);
        request.addProperty("vehicleId", vehicleId);
        request.addProperty("vin", body.has("vin") ? string(body, "vin") : string(vehicle, "VIN"));
        request.addProperty("status", "NEW_JOB");
        request.addProperty("serviceType", body.has("serviceType") ? string(body, "serviceType") : "TOW");
        request.addProperty("color", string(body, "color"));
        request.addProperty("requestDate", Store.iso(System.currentTimeMillis()));
        request.add("location", latLng(number(location, "lat"), number(location, "lng")));
        JsonObject destination = body.getAsJsonObject("destinationLocation");
        if (destination != null && number(destination, "lat") != null && number(destination, "lng") != null) {
            request.add("destination", latLng(number(destination, "lat"), number(destination, "lng")));
        }
        store.roadsideRequests.put(string(request, "id"), request);
        return ok(publicRequest(request));
    }

    /**
     * One poll moves a request one state on. From BOOKED on it has a provider and a driver, who
     * starts 3 km north of the vehicle and comes closer at each step.
     */
    private void advance(JsonObject request) {
        String status = string(request, "status");
        String[] flow = "TOW".equals(string(request, "serviceType")) ? TOW_FLOW : STATUS_FLOW;
        int index = java.util.Arrays.asList(flow).indexOf(status);
        if (index < 0 || index == flow.length - 1) return;
        String next = flow[index + 1];
        request.addProperty("status", next);
        JsonObject location = request.getAsJsonObject("location");
        double lat = number(location, "latitude");
        double lng = number(location, "longitude");
        if ("BOOKED".equals(next)) {
            // The provider of the coverage area nearest to the vehicle.
            JsonObject provider = null;
            double best = Double.MAX_VALUE;
            for (JsonObject p : store.roadsideProviders) {
                double d = distance(lat, lng, number(p, "lat"), number(p, "lng"));
                if (d < best) {
                    best = d;
                    provider = p;
                }
            }
            JsonObject company = new JsonObject();
            company.addProperty("companyName", string(provider, "companyName"));
            company.addProperty("contactNumber", string(provider, "contactNumber"));
            request.add("provider", company);
            JsonObject driver = new JsonObject();
            driver.addProperty("name", string(provider, "driver"));
            driver.addProperty("contactNumber", string(provider, "driverNumber"));
            request.add("driver", driver);
        }
        JsonObject driver = request.getAsJsonObject("driver");
        if (driver == null) return;
        int onsite = java.util.Arrays.asList(flow).indexOf("ONSITE");
        int stepsToArrive = Math.max(0, onsite - (index + 1));
        // The eta is a fixed 10.0 per state left before ONSITE, not a computed travel time. In
        // STATUS_FLOW, a request moving to BOOKED has 4 - 1 = 3 states to go, giving an eta of
        // 30.0 and a driver 0.027 degrees north; from ONSITE on it is 0.
        driver.addProperty("eta", stepsToArrive * 10.0);
        if ("BOOKED".equals(next)) request.addProperty("eta", stepsToArrive * 10.0);
        JsonObject destination = request.getAsJsonObject("destination");
        if (("AT_DROP_OFF".equals(next) || "COMPLETED".equals(next)) && destination != null) {
            driver.add("location", destination.deepCopy());
        } else {
            // About 1 km north of the vehicle per step still to go.
            driver.add("location", latLng(lat + 0.009 * stepsToArrive, lng));
        }
    }

    private static JsonObject latLng(double lat, double lng) {
        JsonObject point = new JsonObject();
        point.addProperty("latitude", lat);
        point.addProperty("longitude", lng);
        return point;
    }

    private static JsonObject publicRequest(JsonObject request) {
        JsonObject copy = request.deepCopy();
        for (String field : new ArrayList<>(copy.keySet())) if (field.startsWith("_")) copy.remove(field);
        return copy;
    }

    // endregion

    // region services host: DataOne and Fuel API (open)

    MockResponse dataOne(Http.Request r) {
        if (!r.is("GET", "webservices", "vindecoder", "decode")) return null;
        String vin = null;
        try {
            JsonObject q = JsonParser.parseString(r.query("q") == null ? "" : r.query("q")).getAsJsonObject();
            vin = string(q, "vin");
        } catch (RuntimeException e) {
            // answered below
        }
        JsonObject answer = new JsonObject();
        if (vin == null) {
            answer.addProperty("status", "INVALID_QUERY");
            answer.addProperty("message", "q must be a JSON query with a vin.");
            return json(400, answer);
        }
        JsonObject row = store.vinRow(vin);
        answer.addProperty("status", row == null ? "NOT_FOUND" : "SUCCESS");
        JsonArray results = new JsonArray();
        if (row != null) results.add(row.deepCopy());
        else answer.addProperty("message", "No vehicle matches VIN " + vin + ".");
        answer.add("results", results);
        return ok(answer);
    }

    MockResponse fuelApi(Http.Request r) {
        if (!"GET".equals(r.method) || r.size() < 3 || !"v1".equals(r.segment(0)) || !"json".equals(r.segment(1))) return null;
        JsonObject fuel = store.fuelApi;
        switch (r.segment(2)) {
            case "years": {
                java.util.TreeSet<String> years = new java.util.TreeSet<>(java.util.Collections.reverseOrder());
                for (JsonElement m : array(fuel, "models")) years.add(string(m.getAsJsonObject(), "year"));
                JsonArray array = new JsonArray();
                for (String year : years) array.add(year);
                return ok(array);
            }
            case "makes":
                return ok(array(fuel, "makes"));
            case "models": {
                if (r.size() != 4) return null;
                JsonArray array = new JsonArray();
                for (JsonElement m : array(fuel, "models")) {
                    if (r.segment(3).equals(string(m.getAsJsonObject(), "makeId"))) array.add(model(m.getAsJsonObject()));
                }
                return ok(array);
            }
            case "vehicles": {
                String year = r.query("year");
                String make = r.query("make");
                String modelName = r.query("model");
                String baseModel = r.query("baseModel");
                String trim = r.query("trim");
                JsonArray array = new JsonArray();
                for (JsonElement v : array(fuel, "vehicles")) {
                    JsonObject vehicle = v.getAsJsonObject();
                    JsonObject model = modelOf(vehicle);
                    JsonObject makeRow = makeOf(model);
                    if (year != null && !year.equals(string(model, "year"))) continue;
                    if (make != null && !make.equalsIgnoreCase(string(makeRow, "name"))) continue;
                    if (modelName != null && !modelName.equalsIgnoreCase(string(model, "name"))) continue;
                    if (baseModel != null && !string(model, "name").toLowerCase(Locale.US).startsWith(baseModel.toLowerCase(Locale.US))) continue;
                    if (trim != null && !trim.equalsIgnoreCase(string(vehicle, "trim"))) continue;
                    JsonObject simple = new JsonObject();
                    simple.addProperty("id", string(vehicle, "id"));
                    simple.addProperty("year", string(model, "year"));
                    simple.addProperty("make_name", string(makeRow, "name"));
                    simple.addProperty("model_name", string(model, "name"));
                    simple.addProperty("trim", string(vehicle, "trim"));
                    simple.addProperty("bodytype", string(vehicle, "bodytype"));
                    simple.addProperty("drivetrain", string(vehicle, "drivetrain"));
                    simple.addProperty("num_doors", string(vehicle, "num_doors"));
                    array.add(simple);
                }
                return ok(array);
            }
            case "vehicle": {
                if (r.size() != 4) return null;
                for (JsonElement v : array(fuel, "vehicles")) {
                    JsonObject vehicle = v.getAsJsonObject();
                    if (r.segment(3).equals(string(vehicle, "id"))) return ok(fullVehicle(r, vehicle));
                }
                return notFound();
            }
            default:
                return null;
        }
    }

    private JsonObject modelOf(JsonObject vehicle) {
        for (JsonElement m : array(store.fuelApi, "models")) {
            if (string(vehicle, "modelId").equals(string(m.getAsJsonObject(), "id"))) return m.getAsJsonObject();
        }
        throw new IllegalStateException("seed: no model " + string(vehicle, "modelId"));
    }

    private JsonObject makeOf(JsonObject model) {
        for (JsonElement m : array(store.fuelApi, "makes")) {
            if (string(model, "makeId").equals(string(m.getAsJsonObject(), "id"))) return m.getAsJsonObject();
        }
        throw new IllegalStateException("seed: no make " + string(model, "makeId"));
    }

    private JsonObject model(JsonObject model) {
        JsonObject answer = new JsonObject();
        answer.addProperty("id", string(model, "id"));
        answer.addProperty("name", string(model, "name"));
        answer.addProperty("year", string(model, "year"));
        answer.add("make", makeOf(model).deepCopy());
        return answer;
    }

    /** A vehicle with one product whose formats 11 and 12 hold a picture per colour. */
    private JsonObject fullVehicle(Http.Request r, JsonObject vehicle) {
        JsonObject answer = new JsonObject();
        answer.addProperty("id", string(vehicle, "id"));
        answer.addProperty("trim", string(vehicle, "trim"));
        answer.addProperty("bodytype", string(vehicle, "bodytype"));
        answer.addProperty("drivetrain", string(vehicle, "drivetrain"));
        answer.addProperty("num_doors", string(vehicle, "num_doors"));
        answer.add("model", model(modelOf(vehicle)));
        JsonArray formats = new JsonArray();
        // Both formats use the same shot code 037, and every asset URL points back at this
        // server's fuelapi-images route. fuelImage answers that route with a plain fill of the
        // paint colour.
        String[][] shots = {{"11", "Side view, 640px", "640", "480", "037"}, {"12", "Side view, 2400px", "2400", "1800", "037"}};
        for (String[] shot : shots) {
            JsonObject format = new JsonObject();
            format.addProperty("id", shot[0]);
            format.addProperty("name", shot[1]);
            format.addProperty("width", shot[2]);
            format.addProperty("height", shot[3]);
            JsonArray assets = new JsonArray();
            for (JsonElement c : array(vehicle, "colors")) {
                JsonArray color = c.getAsJsonArray();
                JsonObject asset = new JsonObject();
                String hex = color.get(1).getAsString();
                asset.addProperty("url", r.url.newBuilder().encodedPath("/fuelapi-images/" + string(vehicle, "id") + "/" + shot[0] + "/" + hex + ".png")
                        .encodedQuery(null).build().toString());
                JsonObject shotCode = new JsonObject();
                shotCode.addProperty("code", shot[4]);
                JsonObject paint = new JsonObject();
                paint.addProperty("oem_name", color.get(0).getAsString());
                paint.addProperty("rgb1", hex);
                paint.addProperty("simple_name", color.get(2).getAsString());
                shotCode.add("color", paint);
                asset.add("shotCode", shotCode);
                assets.add(asset);
            }
            format.add("assets", assets);
            formats.add(format);
        }
        JsonObject product = new JsonObject();
        product.addProperty("id", "p-" + string(vehicle, "id"));
        product.addProperty("name", "Stills");
        product.addProperty("type", "image");
        product.add("productFormats", formats);
        JsonArray products = new JsonArray();
        products.add(product);
        answer.add("products", products);
        return answer;
    }

    /** GET fuelapi-images/{vehicle}/{format}/{rgb}.png: a small PNG filled with the paint colour. */
    MockResponse fuelImage(Http.Request r) {
        if (!r.is("GET", "fuelapi-images", "*", "*", "*")) return null;
        String hex = r.segment(3).replace(".png", "");
        if (!hex.matches("[0-9a-fA-F]{6}")) return notFound();
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "image/png")
                .setBody(new okio.Buffer().write(Png.solid(16, 8, Integer.parseInt(hex, 16))));
    }

    // endregion

    // region OPIS (session ticket)

    MockResponse opis(Http.Request r) {
        if (r.is("GET", "ClientInitialize")) {
            String ticket = "opis-" + Store.token();
            // A ticket stays valid for OPIS_TICKET_LIFETIME_MS, one hour from issue. After that,
            // the price routes below answer it with 401.
            store.opisTickets.put(ticket, System.currentTimeMillis() + OPIS_TICKET_LIFETIME_MS);
            return text(200, "text/xml; charset=utf-8",
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://www.opisnet.com/\">" + ticket + "</string>");
        }
        boolean withDistance = r.is("GET", "GetStationPricesByLatLongWithDistance");
        if (!withDistance && !r.is("GET", "GetStationPricesByLatLong")) return null;
        Long expiry = r.query("ticket") == null ? null : store.opisTickets.get(r.query("ticket"));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return text(401, "text/plain; charset=utf-8", "The user ticket is missing or has expired.");
        }
        Double lat = r.queryDouble("lat");
        Double lng = r.queryDouble("lng");
        if (lat == null || lng == null) return text(400, "text/plain; charset=utf-8", "lat and lng are required.");
        final String product = product(r.query("product"));
        if (product == null) return text(400, "text/plain; charset=utf-8", "product must be Unleaded, Midgrade, Premium or Diesel.");
        Double radius = r.queryDouble("radius");
        Integer max = r.queryInt("maxResults");
        String brand = r.query("brand");
        // Radius defaults to 10 miles (16093.44 m) and maxResults to 50 when either is missing or
        // not positive. The product and brand filters run after this cut, so fewer than maxResults
        // stations can come back even when more match.
        List<JsonObject> stations = nearest(store.gasStations, lat, lng, (radius == null || radius <= 0 ? 10 : radius) * MILE,
                max == null || max <= 0 ? 50 : max);
        stations.removeIf(s -> s.getAsJsonObject("prices").get(product) == null
                || brand != null && !brand.equalsIgnoreCase(string(s, "brand")));
        stations.sort(Comparator.comparingDouble((JsonObject s) -> s.getAsJsonObject("prices").get(product).getAsDouble()));
        Double refLat = withDistance ? r.queryDouble("refLat") : null;
        Double refLng = withDistance ? r.queryDouble("refLng") : null;
        String tag = withDistance ? "StationPricesByLatLongMultiPlus" : "StationPricesMultiPlus";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayOf").append(tag)
                .append(" xmlns=\"http://www.opisnet.com/\">\n");
        // Every price of every station carries this one date, 45 minutes before the server
        // started, cut to its first 19 characters.
        String date = Store.iso(store.startedAt - 45 * 60_000L).substring(0, 19);
        for (JsonObject s : stations) {
            JsonObject prices = s.getAsJsonObject("prices");
            xml.append("  <").append(tag).append(">\n");
            element(xml, "Station_ID", String.valueOf(s.get("id").getAsInt()));
            element(xml, "Station_Name", string(s, "name"));
            element(xml, "Brand_Name", string(s, "brand"));
            element(xml, "Address1", string(s, "address"));
            element(xml, "City", string(s, "city"));
            element(xml, "State", string(s, "state"));
            element(xml, "Zip", string(s, "zip"));
            element(xml, "Phone", string(s, "phone"));
            element(xml, "LATITUDE", String.valueOf(number(s, "lat")));
            element(xml, "LONGITUDE", String.valueOf(number(s, "lng")));
            String[][] fuels = {{"Unleaded", "Unleaded"}, {"Midgrade", "MidGrade"}, {"Premium", "Premium"}, {"Diesel", "Diesel"}};
            for (int i = 0; i < fuels.length; i++) {
                JsonElement price = prices.get(fuels[i][0]);
                if (price == null) continue;
                element(xml, fuels[i][1] + "_ID", String.valueOf(i + 1));
                element(xml, fuels[i][1] + "_Price", String.format(Locale.US, "%.3f", price.getAsDouble()));
                element(xml, fuels[i][1] + "_Date", date);
            }
            if (refLat != null && refLng != null) {
                element(xml, "distancetostation", String.format(Locale.US, "%.2f",
                        distance(refLat, refLng, number(s, "lat"), number(s, "lng")) / MILE));
            }
            xml.append("  </").append(tag).append(">\n");
        }
        xml.append("</ArrayOf").append(tag).append(">\n");
        return text(200, "text/xml; charset=utf-8", xml.toString());
    }

    private static String product(String name) {
        if (name == null) return null;
        for (String p : new String[]{"Unleaded", "Midgrade", "Premium", "Diesel"}) if (p.equalsIgnoreCase(name)) return p;
        return null;
    }

    private static void element(StringBuilder xml, String name, String value) {
        if (value == null) return;
        xml.append("    <").append(name).append('>')
                .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append(">\n");
    }

    // endregion

    // region Places (the gms stand-in's PlacesClient)

    MockResponse places(Http.Request r) {
        if (r.is("GET", "places", "autocomplete")) {
            String input = r.query("input") == null ? "" : r.query("input").trim().toLowerCase(Locale.US);
            final Double lat = r.queryDouble("lat");
            final Double lng = r.queryDouble("lng");
            List<JsonObject> matches = new ArrayList<>();
            if (!input.isEmpty()) {
                for (JsonObject place : store.places) {
                    String text = (string(place, "name") + " " + string(place, "address")).toLowerCase(Locale.US);
                    boolean all = true;
                    // Matching is plain substring containment: every whitespace-separated word of
                    // the input must occur somewhere in the name plus address. For example, "main
                    // st" needs both "main" and "st". Matches are ordered by distance only when
                    // lat and lng are both given, then cut to five.
                    for (String word : input.split("\\s+")) all &= text.contains(word);
                    if (all) matches.add(place);
                }
            }
            if (lat != null && lng != null) {
                matches.sort(Comparator.comparingDouble(p -> distance(lat, lng, number(p, "lat"), number(p, "lng"))));
            }
            JsonArray array = new JsonArray();
            for (JsonObject place : matches.subList(0, Math.min(5, matches.size()))) {
                JsonObject prediction = new JsonObject();
                prediction.addProperty("placeId", string(place, "id"));
                prediction.addProperty("primaryText", string(place, "name"));
                prediction.addProperty("secondaryText", string(place, "address"));
                prediction.addProperty("fullText", string(place, "name") + ", " + string(place, "address"));
                array.add(prediction);
            }
            return ok(array);
        }
        if (r.is("GET", "places", "*")) {
            for (JsonObject place : store.places) {
                if (r.segment(1).equals(string(place, "id"))) return ok(place);
            }
            return notFound();
        }
        return null;
    }

    // endregion

    /** The rows with lat/lng within maxMetres of the point, nearest first, at most max of them. */
    private static List<JsonObject> nearest(List<JsonObject> rows, final double lat, final double lng, double maxMetres, int max) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject row : rows) {
            if (distance(lat, lng, number(row, "lat"), number(row, "lng")) <= maxMetres) list.add(row);
        }
        list.sort(Comparator.comparingDouble(row -> distance(lat, lng, number(row, "lat"), number(row, "lng"))));
        return new ArrayList<>(list.subList(0, Math.min(max, list.size())));
    }

    private static long parseTime(String text, long fallback) {
        if (text == null || text.trim().isEmpty()) return fallback;
        try {
            // A plain number is taken as epoch millis. Otherwise the patterns are tried in order
            // in UTC, and text that none of them reads gives the fallback. For the timeline, that
            // fallback is Long.MAX_VALUE, so no item is cut off.
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            // ISO 8601 below
        }
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss"}) {
            try {
                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                return format.parse(text.trim()).getTime();
            } catch (java.text.ParseException e) {
                // next pattern
            }
        }
        return fallback;
    }

    private static JsonObject errorBody(String error) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        return body;
    }

    private static MockResponse sosError(int code, String error) {
        return json(code, errorBody(error));
    }
}
