package io.moj.mobile.android.motion;

import android.content.Context;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.StandInServer;

/**
 * The stand-in backend (stubs/server) as the Kotlin tests and StartApp reach it: kotlinc compiles
 * src/test/java only, so they go through this class, whose signatures use no server type.
 */
public final class Backend {
    private final StandInServer server;

    private Backend(StandInServer server) {
        this.server = server;
    }

    /** Starts a server with fresh seed data on a free port of 127.0.0.1. */
    public static Backend start() {
        return new Backend(StandInServer.start());
    }

    public String getUrl() {
        return server.getUrl();
    }

    /** Writes the CUSTOM environment with this server's URLs, as the environment switch does. */
    public void pointAppAt(Context context) {
        server.pointAppAt(context);
    }

    /** The PIN the server last texted to the number, or null. */
    public String pinSentTo(String phone) {
        return server.store().pinSentTo(phone);
    }

    /** Every text the server "sent" (PINs, SOS alerts), oldest first. */
    public List<String> outbox() {
        return server.store().outbox();
    }

    /** Ends the user's sessions: their next request is refused with 401. */
    public void expireTokens(String userId) {
        server.store().expireTokens(userId);
    }

    /**
     * The FCM data of each push the backend sends for a stored activity, one per device token its
     * owner registered an activities observer with; a run hands each to FcmMessagingService.
     */
    public List<Map<String, String>> pushesFor(String activityId) {
        List<Map<String, String>> out = new ArrayList<>();
        for (StandInServer.Push push : server.pushesFor(activityId)) out.add(push.data);
        return out;
    }

    /**
     * The vehicle's device reports new state, a JSON object of vehicle fields such as
     * {"Location": {...}}: streamed to the owner's vehicle web sockets. False for an unknown vehicle.
     */
    public boolean reportVehicle(String vehicleId, String changesJson) {
        return server.reportVehicle(vehicleId, JsonParser.parseString(changesJson).getAsJsonObject());
    }

    public void stop() {
        server.stop();
    }

    /** The text the server stores under the key for a user, or null. */
    public String userStorage(String userId, String key) {
        return server.store().storageValue("users", userId, key);
    }

    /** "METHOD /path" of each request the server received since the last call, oldest first. */
    public List<String> takeRequests() {
        return server.takeRequests();
    }

    /** One table of the server's store by name (users, vehicles, geofences, sosContacts, ...) as JSON text. */
    public String table(String name) {
        return server.store().tableJson(name);
    }

    /** Adds an account with a verified phone (as a sign-up and its SMS check do), no vehicles or devices; returns its id. */
    public String createUser(String email, String password, String phone) {
        com.google.gson.JsonObject user = server.store().createUser(email, password, phone);
        user.getAsJsonArray("PhoneNumbers").get(0).getAsJsonObject().addProperty("Verified", true);
        return user.get("Id").getAsString();
    }

    /** The backend raises an activity, a JSON object of seed.json's activity shape (pushesFor sends it). */
    public void addActivity(String activityJson) {
        server.store().addActivity(JsonParser.parseString(activityJson).getAsJsonObject());
    }
}
