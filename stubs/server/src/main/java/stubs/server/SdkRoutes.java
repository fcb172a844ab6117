// Part of the stand-in backend (see StandInServer): what the SDK (io.moj.java.sdk) calls - the
// accounts server, the REST API with its storage, push observers and web socket streams.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import static stubs.server.Http.data;
import static stubs.server.Http.empty;
import static stubs.server.Http.error;
import static stubs.server.Http.json;
import static stubs.server.Http.notFound;
import static stubs.server.Http.ok;
import static stubs.server.Http.text;
import static stubs.server.Store.array;
import static stubs.server.Store.string;

/**
 * The SDK's REST design (see the SDK stand-in's MojioRestApi, MojioStorageApi, MojioPushApi and
 * MojioAuthApi): PascalCase JSON, {"Data": [...]} collections with top/skip/orderby, Bearer tokens
 * issued by oauth2/token.
 */
final class SdkRoutes {
    private static final int MIN_PASSWORD = 8;

    private final Store store;

    /** Battery, fuel, Wi-Fi, recall and trip export routes of the same host. */
    private final VehicleStatusRoutes status;

    /** Open web sockets per user: "mojios" or "vehicles" -> sockets. */
    private final Map<String, List<WebSocket>> sockets = new HashMap<>();

    SdkRoutes(Store store) {
        this.store = store;
        this.status = new VehicleStatusRoutes(store);
    }

    // region accounts (no access token)

    MockResponse accounts(Http.Request r) {
        if (r.is("POST", "oauth2", "token")) return token(r);
        if (r.is("POST", "account", "register")) return register(r);
        if (r.is("POST", "account", "forgot-password")) return forgotPassword(r);
        if (r.is("POST", "account", "reset-password")) return resetPassword(r);
        return null;
    }

    private MockResponse token(Http.Request r) {
        Map<String, String> form = form(r.text());
        // Only a non-blank client_id is required here, and no client secret or registered client
        // is checked, so any value passes; an OAuth 2.0 authorization server instead rejects a
        // client it cannot authenticate with invalid_client.
        if (isBlank(form.get("client_id"))) return identityError(400, "invalid_client", "The client is unknown.");
        String grant = form.get("grant_type");
        String userId;
        if ("password".equals(grant)) {
            JsonObject user = store.findUser(form.get("username"));
            if (user == null || !string(user, "_password").equals(form.get("password"))) {
                return identityError(400, "invalid_grant", "Invalid credentials.");
            }
            userId = string(user, "Id");
        } else if ("refresh_token".equals(grant)) {
            userId = store.refreshTokens.remove(form.get("refresh_token"));
            if (userId == null) return identityError(400, "invalid_grant", "The refresh token is invalid or expired.");
        } else {
            return identityError(400, "unsupported_grant_type", "The grant type is not supported.");
        }
        String[] tokens = store.issueTokens(userId);
        JsonObject body = new JsonObject();
        body.addProperty("access_token", tokens[0]);
        body.addProperty("refresh_token", tokens[1]);
        body.addProperty("expires_in", store.tokenLifetimeSeconds);
        body.addProperty("token_type", "bearer");
        return ok(body);
    }

    private MockResponse register(Http.Request r) {
        if (!hasClientCredentials(r)) return error(401, "The client credentials are missing.");
        JsonObject body = r.json();
        if (body == null) return registrationErrors("InvalidRequest");
        String email = trimmed(string(body, "Email"));
        String password = string(body, "Password");
        String phone = trimmed(string(body, "PhoneNumber"));
        List<String> errors = new ArrayList<>();
        if (email == null && phone == null) errors.add("EmailOrPhoneRequired");
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("InvalidEmail");
        if (email != null && store.findUser(email) != null) errors.add("DuplicateEmail");
        if (phone != null && !phone.matches("\\+?[0-9]{8,15}")) errors.add("InvalidPhoneNumber");
        if (phone != null && store.findUser(phone) != null) errors.add("DuplicatePhoneNumber");
        if (password == null || password.length() < MIN_PASSWORD) errors.add("PasswordTooShort");
        if (!errors.isEmpty()) return registrationErrors(errors.toArray(new String[0]));
        store.createUser(email, password, phone);
        if (phone != null) sendPin(phone);
        JsonObject answer = new JsonObject();
        answer.add("Errors", new JsonArray());
        return ok(answer);
    }

    private MockResponse forgotPassword(Http.Request r) {
        if (!hasClientCredentials(r)) return error(401, "The client credentials are missing.");
        JsonObject body = r.json();
        JsonObject user = body == null ? null : store.findUser(string(body, "PhoneOrEmail"));
        if (user == null) return registrationErrors("UserNotFound");
        String code = Store.token();
        store.resetCodes.put(code, string(user, "Id"));
        store.outbox.add("To " + string(body, "PhoneOrEmail") + ": reset your password at /account/reset-password?user="
                + string(user, "Id") + "&code=" + code);
        JsonObject answer = new JsonObject();
        answer.add("Errors", new JsonArray());
        return ok(answer);
    }

    private MockResponse resetPassword(Http.Request r) {
        if (!hasClientCredentials(r)) return error(401, "The client credentials are missing.");
        JsonObject body = r.json();
        if (body == null) return registrationErrors("InvalidRequest");
        String code = string(body, "Code");
        String userId = code == null ? null : store.resetCodes.get(code);
        if (userId == null || !userId.equals(string(body, "UserId"))) return registrationErrors("InvalidToken");
        String password = string(body, "Password");
        if (password == null || password.length() < MIN_PASSWORD) return registrationErrors("PasswordTooShort");
        store.resetCodes.remove(code);
        store.users.get(userId).addProperty("_password", password);
        JsonObject answer = new JsonObject();
        answer.add("Errors", new JsonArray());
        return ok(answer);
    }

    /** Texts a new verification PIN to the number. */
    private void sendPin(String phone) {
        String pin = Store.pin();
        store.pins.put(phone, pin);
        store.outbox.add("To " + phone + ": your verification PIN is " + pin);
        System.out.println("[stand-in server] SMS to " + phone + ": your verification PIN is " + pin);
    }

    /**
     * Any Basic header whose decoded text has a non-empty part before a colon counts as client
     * credentials; the id and secret are never compared with a registered client, unlike a real
     * server using HTTP Basic client authentication, which rejects wrong ones.
     */
    private static boolean hasClientCredentials(Http.Request r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8");
            return decoded.contains(":") && decoded.indexOf(':') > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static MockResponse registrationErrors(String... codes) {
        JsonObject body = new JsonObject();
        JsonArray errors = new JsonArray();
        for (String code : codes) {
            JsonObject e = new JsonObject();
            e.addProperty("Code", code);
            errors.add(e);
        }
        body.add("Errors", errors);
        body.addProperty("Message", "The request is invalid.");
        return json(400, body);
    }

    /** An OAuth error, readable both as {"error", "error_description"} and as a MessageResponse. */
    private static MockResponse identityError(int code, String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        body.addProperty("Message", description);
        return json(code, body);
    }

    // endregion

    // region REST (signed)

    MockResponse rest(Http.Request r, String userId) {
        String first = r.segment(0);
        if (first == null) return null;
        if (r.size() >= 3 && "store".equals(r.segment(2))) return storage(r, userId);
        MockResponse statusResponse = status.rest(r, userId);
        if (statusResponse != null) return statusResponse;
        switch (first) {
            case "me":
                return r.is("GET", "me") ? ok(publicUser(store.users.get(userId))) : null;
            case "users":
                return users(r, userId);
            case "mojios":
                return mojios(r, userId);
            case "vehicles":
                return vehicles(r, userId);
            case "geofences":
                return geofences(r, userId);
            case "activities":
                if (!r.is("GET", "activities")) return null;
                List<JsonObject> list = store.ownedBy(store.activities, userId);
                list.sort(Comparator.comparingLong((JsonObject a) -> a.get("Published").getAsLong()).reversed());
                return page(r, list);
            default:
                return null;
        }
    }

    /**
     * The user's geofences in the app's model: {"Id", "Name", "Description", "Region": {"Lat",
     * "Lng", "Radius"} or {"Polygon": [{"lat", "lng"}, ...]}, "AssetIds", "Notification":
     * {"OnEnter", "OnExit", "Sound"}}. Names are unique per user (409 otherwise).
     */
    private MockResponse geofences(Http.Request r, String userId) {
        if (r.is("GET", "geofences")) return page(r, store.ownedBy(store.geofences, userId));
        if (r.is("POST", "geofences") || r.is("PUT", "geofences", "*")) {
            JsonObject body = r.json();
            if (body == null) return error(400, "The request is invalid.");
            JsonObject region = body.has("Region") && body.get("Region").isJsonObject() ? body.getAsJsonObject("Region") : null;
            boolean round = region != null && region.has("Radius") && !region.get("Radius").isJsonNull() && region.get("Radius").getAsDouble() > 0;
            boolean polygon = region != null && region.has("Polygon") && region.get("Polygon").isJsonArray() && region.getAsJsonArray("Polygon").size() >= 3;
            if (!round && !polygon) return error(400, "A geofence needs a radius or at least three corners.");
            String name = string(body, "Name");
            if (name == null || name.trim().isEmpty()) return error(400, "The Name field is required.");
            JsonObject geofence;
            if (r.method.equals("PUT")) {
                geofence = store.owned(store.geofences, r.segment(1), userId);
                if (geofence == null) return notFound();
            } else {
                geofence = new JsonObject();
                geofence.addProperty("Id", "g-" + java.util.UUID.randomUUID().toString().substring(0, 8));
                geofence.addProperty("OwnerId", userId);
            }
            for (JsonObject other : store.ownedBy(store.geofences, userId)) {
                if (other != geofence && name.trim().equalsIgnoreCase(string(other, "Name"))) {
                    return error(409, "A geofence with this name already exists.");
                }
            }
            for (String field : new String[]{"Id", "OwnerId", "_id"}) body.remove(field);
            for (String field : new String[]{"Name", "Description", "Region", "AssetIds", "Notification"}) geofence.remove(field);
            merge(geofence, body);
            store.geofences.put(string(geofence, "Id"), geofence);
            return ok(geofence);
        }
        if (r.is("DELETE", "geofences", "*")) {
            if (store.owned(store.geofences, r.segment(1), userId) == null) return notFound();
            store.geofences.remove(r.segment(1));
            return message("Geofence deleted.");
        }
        return null;
    }

    private MockResponse users(Http.Request r, String userId) {
        String id = r.segment(1);
        if (id == null) return null;
        if (!id.equals(userId)) return error(403, "You don't have access to Write user's data.");
        JsonObject user = store.users.get(userId);
        if (r.is("GET", "users", "*")) return ok(publicUser(user));
        if (r.is("DELETE", "users", "*")) {
            // The account goes with everything it owns; its tokens stop working.
            store.users.remove(userId);
            for (Map<String, JsonObject> rows : java.util.Arrays.asList(store.vehicles, store.mojios, store.trips, store.geofences, store.activities)) {
                rows.values().removeIf(row -> userId.equals(string(row, "OwnerId")));
            }
            store.sosContacts.remove(userId);
            store.documents.remove(userId);
            store.storage.keySet().removeIf(key -> key.endsWith("/" + userId));
            store.accessTokens.values().removeIf(token -> userId.equals(token.userId));
            store.refreshTokens.values().removeIf(userId::equals);
            return message("Account deleted.");
        }
        if (r.is("PUT", "users", "*")) {
            JsonObject body = r.json();
            if (body == null) return error(400, "The request is invalid.");
            for (String field : new String[]{"FirstName", "LastName"}) {
                if (body.has(field)) user.add(field, body.get(field));
            }
            return ok(publicUser(user));
        }
        if (r.size() == 4 && "emails".equals(r.segment(2))) {
            String address = r.segment(3);
            JsonArray emails = array(user, "Emails");
            if (r.method.equals("PUT")) {
                if (!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(400, "The Email field is not a valid e-mail address.", "Email");
                JsonObject other = store.findUser(address);
                if (other != null && other != user) return error(400, "An account already exists with this email.", "Email");
                if (other == null) {
                    JsonObject email = new JsonObject();
                    email.addProperty("Address", address);
                    emails.add(email);
                    user.add("Emails", emails);
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("Address", address);
                return ok(answer);
            }
            if (r.method.equals("DELETE")) {
                boolean removed = removeWhere(emails, "Address", address);
                return removed ? message("Deleted.") : notFound();
            }
        }
        if (r.size() >= 4 && "phonenumbers".equals(r.segment(2))) {
            String phone = r.segment(3);
            JsonArray phones = array(user, "PhoneNumbers");
            if (r.size() == 4 && r.method.equals("PUT")) {
                if (!phone.matches("\\+?[0-9]{8,15}")) {
                    return error(400, phone + " is not a valid phone number. Make sure your country code is correct or contact Mojio support for assistance.", "PhoneNumber");
                }
                JsonObject other = store.findUser(phone);
                if (other != null && other != user) return error(400, "An account already exists with this phone number.", "PhoneNumber");
                if ("true".equalsIgnoreCase(r.query("sendVerification"))) {
                    sendPin(phone);
                } else if (other == null) {
                    phones.add(phoneObject(phone));
                    user.add("PhoneNumbers", phones);
                }
                return ok(phoneObject(phone));
            }
            if (r.size() == 4 && r.method.equals("DELETE")) {
                return removeWhere(phones, "PhoneNumber", phone) ? message("Deleted.") : notFound();
            }
            if (r.is("POST", "users", "*", "phonenumbers", "*", "verify")) {
                String expected = store.pins.get(phone);
                if (expected == null || !expected.equals(r.query("pin"))) return error(400, "The PIN is not valid.", "Pin");
                store.pins.remove(phone);
                JsonObject verified = null;
                for (JsonElement p : phones) {
                    if (Store.digits(string(p.getAsJsonObject(), "PhoneNumber")).equals(Store.digits(phone))) verified = p.getAsJsonObject();
                }
                if (verified == null) {
                    verified = phoneObject(phone);
                    phones.add(verified);
                    user.add("PhoneNumbers", phones);
                }
                verified.addProperty("Verified", true);
                return ok(verified);
            }
        }
        return null;
    }

    /**
     * Claims the device with the body's "Imei" for the user: 404 when no device has that IMEI (not
     * provisioned), 409 when it already has an owner (this user or another).
     */
    private MockResponse claim(Http.Request r, String userId) {
        JsonObject body = r.json();
        String imei = body == null ? null : trimmed(string(body, "Imei"));
        if (imei == null) return error(400, "The Imei field is required.", "Imei");
        for (JsonObject mojio : store.mojios.values()) {
            if (!imei.equals(string(mojio, "Imei"))) continue;
            boolean deleted = mojio.has("Deleted") && mojio.get("Deleted").getAsBoolean();
            if (mojio.has("OwnerId") && !deleted) return error(409, "The device is already claimed.");
            mojio.addProperty("OwnerId", userId);
            mojio.addProperty("Deleted", false);
            return ok(mojio);
        }
        return error(404, "The device " + imei + " is not provisioned.");
    }

    private MockResponse mojios(Http.Request r, String userId) {
        if (r.is("GET", "mojios")) return page(r, store.ownedBy(store.mojios, userId));
        if (r.is("PUT", "mojios")) return claim(r, userId);
        JsonObject mojio = store.owned(store.mojios, r.segment(1), userId);
        if (mojio == null) return notFound();
        if (r.is("GET", "mojios", "*")) return ok(mojio);
        if (r.is("DELETE", "mojios", "*")) {
            // The device leaves the account; a vehicle it was plugged into keeps no link to it.
            store.mojios.remove(r.segment(1));
            for (JsonObject vehicle : store.ownedBy(store.vehicles, userId)) {
                if (r.segment(1).equals(string(vehicle, "MojioId"))) vehicle.remove("MojioId");
            }
            return message("Device removed.");
        }
        if (r.is("GET", "mojios", "*", "configuration")) {
            return ok(store.deviceConfigurations.computeIfAbsent(r.segment(1), k -> new JsonObject()));
        }
        if (r.is("PUT", "mojios", "*", "configuration")) {
            JsonObject body = r.json();
            if (body == null) return error(400, "The request is invalid.");
            JsonObject config = store.deviceConfigurations.computeIfAbsent(r.segment(1), k -> new JsonObject());
            merge(config, body);
            JsonObject answer = new JsonObject();
            answer.addProperty("TransactionId", "");
            return ok(answer);
        }
        return null;
    }

    private MockResponse vehicles(Http.Request r, String userId) {
        if (r.is("GET", "vehicles")) return page(r, store.ownedBy(store.vehicles, userId));
        JsonObject vehicle = store.owned(store.vehicles, r.segment(1), userId);
        if (vehicle == null && r.size() == 6 && "trips".equals(r.segment(2)) && "tags".equals(r.segment(4))
                && (r.method.equals("PUT") || r.method.equals("DELETE"))
                && store.vehicles.containsKey(r.segment(1)) && store.trips.containsKey(r.segment(3))) {
            // Another user's trip: it exists, but the caller may not change its tags.
            return error(403, "You don't have access to Write trip's tags.", "Tags");
        }
        if (vehicle == null) return notFound();
        String vehicleId = r.segment(1);
        if (r.is("GET", "vehicles", "*")) return ok(vehicle);
        if (r.is("PUT", "vehicles", "*")) {
            JsonObject body = r.json();
            if (body == null) return error(400, "The request is invalid.");
            String name = string(body, "Name");
            if (name != null) {
                for (JsonObject other : store.ownedBy(store.vehicles, userId)) {
                    if (other != vehicle && name.equalsIgnoreCase(string(other, "Name"))) {
                        return error(400, "Asset name has already been created", "Name");
                    }
                }
            }
            for (String field : new String[]{"Id", "OwnerId", "MojioId", "Deleted", "CreatedOn"}) body.remove(field);
            merge(vehicle, body);
            if (body.has("VIN")) {
                JsonObject decoded = store.vinRow(string(body, "VIN"));
                if (decoded != null) vehicle.add("VinDetails", vinDetails(decoded));
            }
            broadcast(userId, "vehicles", vehicle);
            return ok(vehicle);
        }
        if (r.is("DELETE", "vehicles", "*")) {
            vehicle.addProperty("Deleted", true);
            return message("Deleted.");
        }
        if (r.is("GET", "vehicles", "*", "vin")) {
            JsonObject decoded = store.vinRow(string(vehicle, "VIN"));
            return decoded == null ? error(404, "The VIN could not be decoded.") : ok(vinDetails(decoded));
        }
        if (r.is("GET", "vehicles", "*", "trips")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject trip : store.trips.values()) {
                if (vehicleId.equals(string(trip, "VehicleId"))) list.add(trip);
            }
            return page(r, list);
        }
        if (r.size() >= 4 && "trips".equals(r.segment(2))) {
            JsonObject trip = store.trips.get(r.segment(3));
            if (trip == null || !vehicleId.equals(string(trip, "VehicleId"))) return notFound();
            if (r.is("GET", "vehicles", "*", "trips", "*")) return ok(trip);
            if (r.is("PUT", "vehicles", "*", "trips", "*", "tags", "*") || r.is("DELETE", "vehicles", "*", "trips", "*", "tags", "*")) {
                String tag = r.segment(5);
                JsonArray tags = array(trip, "Tags");
                boolean present = false;
                for (int i = tags.size() - 1; i >= 0; i--) {
                    if (tag.equalsIgnoreCase(tags.get(i).getAsString())) {
                        present = true;
                        if (r.method.equals("DELETE")) tags.remove(i);
                    }
                }
                if (r.method.equals("PUT") && !present) tags.add(tag);
                trip.add("Tags", tags);
                return ok(tags);
            }
            if (r.is("GET", "vehicles", "*", "trips", "*", "polyline")) {
                JsonObject answer = new JsonObject();
                answer.addProperty("Value", string(trip, "Polyline"));
                return ok(answer);
            }
        }
        if (r.is("PUT", "vehicles", "*", "diagnosticcodes", "*")) {
            JsonObject body = r.json();
            if (body == null || !body.has("Ignored")) return error(400, "The Ignored field is required.", "Ignored");
            for (JsonElement e : array(vehicle, "DiagnosticCodes")) {
                JsonObject code = e.getAsJsonObject();
                if (r.segment(3).equalsIgnoreCase(string(code, "Code"))) {
                    code.add("Ignored", body.get("Ignored"));
                    return ok(code);
                }
            }
            return notFound();
        }
        return null;
    }

    /** GET/PUT {type}/{id}/store[/{key}], for the caller's own resources. */
    private MockResponse storage(Http.Request r, String userId) {
        String type = r.segment(0);
        String id = r.segment(1);
        boolean allowed;
        switch (type) {
            case "users":
                allowed = id.equals(userId);
                break;
            case "vehicles":
                allowed = store.owned(store.vehicles, id, userId) != null;
                break;
            case "trips":
                allowed = store.ownedTrip(id, userId) != null;
                break;
            case "activities":
                allowed = true;
                break;
            default:
                return notFound();
        }
        if (!allowed) return notFound();
        Map<String, String> values = store.storage.computeIfAbsent(type + "/" + id, k -> new java.util.LinkedHashMap<>());
        if (r.is("GET", "*", "*", "store")) {
            List<JsonObject> entries = new ArrayList<>();
            for (Map.Entry<String, String> e : values.entrySet()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("Key", e.getKey());
                entry.addProperty("Value", e.getValue());
                entries.add(entry);
            }
            return data(entries);
        }
        if (r.size() != 4) return null;
        String key = r.segment(3);
        if (r.method.equals("GET")) {
            String value = values.get(key);
            return value == null ? notFound() : text(200, "application/json; charset=utf-8", value);
        }
        if (r.method.equals("PUT")) {
            values.put(key, r.text());
            return text(200, "application/json; charset=utf-8", r.text());
        }
        return null;
    }

    // endregion

    // region push (signed)

    MockResponse push(Http.Request r, String userId) {
        if (r.size() != 3 || !"observers".equals(r.segment(1))) return null;
        String id = userId + "/" + r.segment(0) + "/" + r.segment(2);
        if (r.method.equals("PUT")) {
            JsonObject body = r.json();
            if (body == null) return error(400, "The request is invalid.");
            body.addProperty("Key", r.segment(2));
            store.observers.put(id, body);
            return ok(body);
        }
        if (r.method.equals("DELETE")) {
            return store.observers.remove(id) == null ? notFound() : empty(200);
        }
        return null;
    }

    // endregion

    // region web socket (signed)

    /** {ws}/mojios or {ws}/vehicles: sends each of the user's rows, then each change. */
    MockResponse webSocket(Http.Request r, final String userId) {
        final String kind = r.segment(0);
        if (r.size() != 1 || !("mojios".equals(kind) || "vehicles".equals(kind))) return null;
        final List<JsonObject> rows = store.ownedBy("mojios".equals(kind) ? store.mojios : store.vehicles, userId);
        final List<String> frames = new ArrayList<>();
        for (JsonObject row : rows) frames.add(Http.GSON_NO_NULLS.toJson(row));
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                for (String frame : frames) webSocket.send(frame);
                synchronized (sockets) {
                    sockets.computeIfAbsent(userId + "/" + kind, k -> new CopyOnWriteArrayList<>()).add(webSocket);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                forget(webSocket);
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                forget(webSocket);
            }

            private void forget(WebSocket webSocket) {
                synchronized (sockets) {
                    List<WebSocket> list = sockets.get(userId + "/" + kind);
                    if (list != null) list.remove(webSocket);
                }
            }
        });
    }

    /** Sends a changed row to the user's open streams of that kind. */
    void broadcast(String userId, String kind, JsonObject row) {
        List<WebSocket> list;
        synchronized (sockets) {
            list = sockets.get(userId + "/" + kind);
            list = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        String frame = Http.GSON_NO_NULLS.toJson(row);
        for (WebSocket socket : list) socket.send(frame);
    }

    /**
     * A device reports new state of one of its rows ("vehicles" or "mojios": location, fuel,
     * ignition...), as the backend hears it from the hardware rather than from the app: each
     * reported field replaces the row's, and the row is streamed to the owner's open web sockets of
     * that kind. False for an unknown or deleted row.
     */
    boolean report(String kind, String id, JsonObject changes) {
        Map<String, JsonObject> rows = "mojios".equals(kind) ? store.mojios : store.vehicles;
        JsonObject row = id == null ? null : rows.get(id);
        String ownerId = string(row, "OwnerId");
        if (ownerId == null || store.owned(rows, id, ownerId) == null) return false;
        JsonObject body = changes.deepCopy();
        for (String field : new String[]{"Id", "OwnerId", "MojioId", "Deleted", "CreatedOn"}) body.remove(field);
        // A reading replaces the whole value (a new Location comes with its own address).
        for (Map.Entry<String, JsonElement> e : body.entrySet()) row.add(e.getKey(), e.getValue());
        broadcast(ownerId, kind, row);
        return true;
    }

    /**
     * What the push service sends for an activity: one message per observer its owner registered
     * on activities, to that observer's device token, with the FCM data {"observer": key,
     * "entity": the activity}. The activity goes out as the push service publishes it, with its
     * owner as Actor.
     */
    List<String[]> pushes(String activityId) {
        JsonObject activity = store.activities.get(activityId);
        String ownerId = string(activity, "OwnerId");
        List<String[]> out = new ArrayList<>();
        if (ownerId == null) return out;
        JsonObject entity = activity.deepCopy();
        entity.remove("OwnerId");
        if (!entity.has("Actor")) {
            JsonObject actor = new JsonObject();
            actor.addProperty("Id", ownerId);
            actor.addProperty("Type", "User");
            entity.add("Actor", actor);
        }
        String prefix = ownerId + "/activities/";
        for (Map.Entry<String, JsonObject> e : store.observers.entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            JsonElement transport = e.getValue().get("Transport");
            String token = transport != null && transport.isJsonObject()
                    ? string(transport.getAsJsonObject(), "DeviceRegistrationId") : null;
            if (token == null) continue;
            out.add(new String[]{token, e.getKey().substring(prefix.length()), Http.GSON_NO_NULLS.toJson(entity)});
        }
        return out;
    }

    void closeSockets() {
        synchronized (sockets) {
            for (List<WebSocket> list : sockets.values()) {
                for (WebSocket socket : list) socket.close(1001, "Server stopping");
            }
            sockets.clear();
        }
    }

    // endregion

    /** A collection answer, filtered by the caller and then ordered and paged by orderby/skip/top. */
    static MockResponse page(Http.Request r, List<JsonObject> rows) {
        List<JsonObject> list = new ArrayList<>(rows);
        String orderBy = r.query("orderby");
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.trim().split("\\s+");
            final String field = parts[0];
            boolean descending = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
            Comparator<JsonObject> comparator = (a, b) -> compare(a.get(field), b.get(field));
            list.sort(descending ? comparator.reversed() : comparator);
        }
        Integer skip = r.queryInt("skip");
        Integer top = r.queryInt("top");
        int from = Math.min(list.size(), Math.max(0, skip == null ? 0 : skip));
        int to = top == null || top < 0 ? list.size() : Math.min(list.size(), from + top);
        return data(list.subList(from, to));
    }

    /** Nulls first; numbers by value, anything else as text. */
    private static int compare(JsonElement a, JsonElement b) {
        boolean aNull = a == null || a.isJsonNull();
        boolean bNull = b == null || b.isJsonNull();
        if (aNull || bNull) return aNull == bNull ? 0 : aNull ? -1 : 1;
        if (a.isJsonPrimitive() && b.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return a.toString().compareToIgnoreCase(b.toString());
    }

    /** The user without the store's own fields. */
    static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("_password");
        return copy;
    }

    static JsonObject vinDetails(JsonObject row) {
        JsonObject details = new JsonObject();
        details.addProperty("Make", string(row, "make"));
        details.addProperty("Model", string(row, "model"));
        details.addProperty("Year", Integer.parseInt(string(row, "year")));
        JsonObject engine = new JsonObject();
        engine.addProperty("Name", string(row, "engine"));
        details.add("Engine", engine);
        return details;
    }

    /** Copies the fields of from into into; objects are merged field by field. */
    static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement current = into.get(e.getKey());
            if (current != null && current.isJsonObject() && e.getValue().isJsonObject()) {
                merge(current.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else if (!e.getValue().isJsonNull()) {
                into.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    private static MockResponse message(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("Message", message);
        return ok(body);
    }

    private static JsonObject phoneObject(String phone) {
        JsonObject p = new JsonObject();
        p.addProperty("PhoneNumber", phone);
        return p;
    }

    private static boolean removeWhere(JsonArray array, String field, String value) {
        for (int i = 0; i < array.size(); i++) {
            if (value.equalsIgnoreCase(string(array.get(i).getAsJsonObject(), field))) {
                array.remove(i);
                return true;
            }
        }
        return false;
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String key = java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                form.put(key, value);
            } catch (java.io.UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
        }
        return form;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String trimmed(String s) {
        return isBlank(s) ? null : s.trim();
    }
}
