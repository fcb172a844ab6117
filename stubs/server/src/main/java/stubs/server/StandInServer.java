// Stands in for every server the app talks to, none of which can be had here: the accounts
// (identity) server, the REST API with storage, push observers and web sockets that the SDK
// (io.moj.java.sdk) calls, the app's own APIs (V3, SOS, glovebox, service schedules, images),
// the partner services (roadside assistance, DataOne VIN decoding, Fuel API, OPIS gas prices,
// RepairPal, parking, payment cards) and
// the Places HTTP contract of the gms stand-in. One HTTP server on 127.0.0.1 (OkHttp's
// MockWebServer, for its web socket support) with an in-memory store seeded from
// stubs/server/seed.json; it does the work itself: accounts and tokens, filtering, ordering and
// paging, distances, state changes. Used by the tests and by StartApp, never by the app's code.
package stubs.server;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.moj.java.sdk.MojioEnvironment;
import io.moj.mobile.android.motion.data.environment.BrandedMojioEnvironment;
import io.moj.mobile.android.motion.data.preferences.Preference;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The stand-in backend. Paths below {@link #getUrl()}:
 * <ul>
 * <li>accounts: oauth2/token, account/register, account/forgot-password (no token); the glovebox's
 * password check glovebox/authentication (Bearer token)</li>
 * <li>REST API and storage: api/v1/..., api/v2/... (Bearer token)</li>
 * <li>push observers: push/v2/{type}/observers/{key} (what they receive: {@link #pushesFor}); web
 * sockets: ws/v2/mojios, ws/v2/vehicles (device reports: {@link #reportVehicle})</li>
 * <li>the app's APIs on the "SF" host: x/... (V3 API, sos, glovebox, service schedules, images,
 * RepairPal)</li>
 * <li>services host (the root): allstate/..., parking/..., payment/... (Bearer token), the car park
 * pictures and passes parking-photos/..., webservices/vindecoder/decode (DataOne),
 * v1/json/... (Fuel API) and its pictures fuelapi-images/..., RealtimePriceService/... (OPIS, with
 * its session ticket), places/... (Places)</li>
 * </ul>
 */
public final class StandInServer {
    private static final String OPIS_PREFIX = "RealtimePriceService";
    /** Held so that its level stays set (java.util.logging keeps loggers weakly). */
    private static final Logger MOCK_WEB_SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final Store store;
    private final SdkRoutes sdk;
    private final AppRoutes app;
    private final ServiceRoutes services;

    private StandInServer(Store store) {
        this.store = store;
        this.sdk = new SdkRoutes(store);
        this.app = new AppRoutes(store);
        this.services = new ServiceRoutes(store);
    }

    /** Starts a server with a fresh store on a free port of 127.0.0.1. */
    public static StandInServer start() {
        return start(0);
    }

    /** Starts a server with a fresh store on the port (0: any free one) of 127.0.0.1. */
    public static StandInServer start(int port) {
        MOCK_WEB_SERVER_LOG.setLevel(Level.WARNING);
        StandInServer standIn = new StandInServer(Store.fromSeed());
        standIn.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return standIn.dispatch(request);
            }
        });
        try {
            standIn.server.start(InetAddress.getByName("127.0.0.1"), port);
        } catch (IOException e) {
            throw new IllegalStateException("The stand-in server could not start", e);
        }
        return standIn;
    }

    public void stop() {
        sdk.closeSockets();
        try {
            server.shutdown();
        } catch (IOException e) {
            // already down
        }
    }

    /** "METHOD /path" of each request received since the last call, oldest first. */
    public List<String> takeRequests() {
        List<String> out = new ArrayList<>();
        try {
            for (RecordedRequest r; (r = server.takeRequest(0, TimeUnit.SECONDS)) != null; ) out.add(r.getMethod() + " " + r.getPath());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return out;
    }

    /** The data behind the server, for tests that check what a request changed. */
    public Store store() {
        return store;
    }

    /**
     * The vehicle's device reports new state (e.g. {"Location": {...}} or {"FuelLevel": {...}}):
     * each field replaces the stored vehicle's, and the vehicle is streamed to its owner's vehicle
     * web sockets, the live updates VehicleUpdateService listens to. False for an unknown vehicle.
     */
    public boolean reportVehicle(String vehicleId, JsonObject changes) {
        synchronized (store) {
            return sdk.report("vehicles", vehicleId, changes);
        }
    }

    /** As {@link #reportVehicle}, for a device (Mojio) and the mojio web sockets. */
    public boolean reportMojio(String mojioId, JsonObject changes) {
        synchronized (store) {
            return sdk.report("mojios", mojioId, changes);
        }
    }

    /** One push message: the device token it goes to and its FCM data. */
    public static final class Push {
        public final String token;
        public final Map<String, String> data;

        Push(String token, Map<String, String> data) {
            this.token = token;
            this.data = data;
        }
    }

    /**
     * The push messages the backend sends for a stored activity: one to each device token its
     * owner registered an activities observer with (SplashFragment registers "activities-all"),
     * with the data {"observer": key, "entity": activity JSON}. A run delivers each to the app's
     * FcmMessagingService, as the gms stand-in describes.
     */
    public List<Push> pushesFor(String activityId) {
        List<Push> out = new ArrayList<>();
        synchronized (store) {
            for (String[] p : sdk.pushes(activityId)) {
                Map<String, String> data = new LinkedHashMap<>();
                data.put("observer", p[1]);
                data.put("entity", p[2]);
                out.add(new Push(p[0], data));
            }
        }
        return out;
    }

    /** The server's origin, e.g. http://127.0.0.1:41234 (no trailing slash). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public String identityUrl() {
        return getUrl();
    }

    public String apiUrl(int version) {
        return getUrl() + "/api/v" + version;
    }

    public String pushUrl() {
        return getUrl() + "/push/v2";
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/ws/v2";
    }

    /** The app's "SF" API host (V3, SOS, glovebox, schedules) and its image API. */
    public String sfApiUrl() {
        return getUrl() + "/x/";
    }

    /** The services host: roadside, parking, payment, and in the CUSTOM environment DataOne, Fuel API and OPIS. */
    public String servicesUrl() {
        return getUrl();
    }

    public String placesUrl() {
        return getUrl();
    }

    /**
     * Points the app at this server the way a user of the environment switch does: the CUSTOM
     * environment and its URLs in the default SharedPreferences, then App.setEnvironment when the
     * application has it (otherwise the app picks the preferences up at its next start). Also sets
     * the Places stand-in's base URL.
     */
    public void pointAppAt(Context context) {
        Preference.ENVIRONMENT_URL_IDENTITY.setValue(context, identityUrl());
        Preference.ENVIRONMENT_URL_V1_API.setValue(context, apiUrl(1));
        Preference.ENVIRONMENT_URL_LEGACY_API.setValue(context, apiUrl(2));
        Preference.ENVIRONMENT_URL_SF_API.setValue(context, sfApiUrl());
        Preference.ENVIRONMENT_URL_PUSH.setValue(context, pushUrl());
        Preference.ENVIRONMENT_URL_SERVICE.setValue(context, servicesUrl());
        Preference.ENVIRONMENT_URL_WEBSOCKET.setValue(context, wsUrl());
        Preference.ENVIRONMENT_URL_IMAGE.setValue(context, sfApiUrl());
        Preference.ENVIRONMENT.setValue(context, MojioEnvironment.CUSTOM.name());
        com.google.android.libraries.places.api.Places.baseUrl = placesUrl();
        Context application = context.getApplicationContext();
        try {
            Method setEnvironment = application.getClass().getMethod("setEnvironment", BrandedMojioEnvironment.class);
            setEnvironment.invoke(application, new BrandedMojioEnvironment(application, MojioEnvironment.CUSTOM));
        } catch (NoSuchMethodException e) {
            // not the app's Application: the preferences are enough
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("App.setEnvironment failed", e);
        }
    }

    private MockResponse dispatch(RecordedRequest raw) {
        Http.Request r = new Http.Request(raw);
        try {
            synchronized (store) {
                MockResponse response = route(r);
                return response != null ? response : Http.error(404, "No route for " + r + ".");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return Http.error(500, "An error has occurred.");
        }
    }

    private MockResponse route(Http.Request r) {
        String first = r.segment(0);
        if (first == null) return Http.text(200, "text/plain; charset=utf-8", "Stand-in backend of the Motion app. See stubs/server.");
        switch (first) {
            case "oauth2":
            case "account":
                return sdk.accounts(r);
            case "api":
                if (!"v1".equals(r.segment(1)) && !"v2".equals(r.segment(1))) return null;
                return signed(r, 2, Service.REST);
            case "push":
                return signed(r, 2, Service.PUSH);
            case "ws":
                return signed(r, 2, Service.WEB_SOCKET);
            case "x":
                return signed(r, 1, Service.SF);
            case "allstate":
                return signed(r, 0, Service.ALLSTATE);
            case "glovebox":
                return signed(r, 0, Service.GLOVEBOX_AUTH);
            case "parking":
                return signed(r, 0, Service.PARKING);
            case "payment":
                return signed(r, 0, Service.PAYMENT);
            case "parking-photos":
                return services.parkingPhoto(r);
            case "webservices":
                return app.dataOne(r);
            case "v1":
                return app.fuelApi(r);
            case "fuelapi-images":
                return app.fuelImage(r);
            case OPIS_PREFIX:
                return app.opis(r.drop(2));
            case "places":
                return app.places(r);
            default:
                return null;
        }
    }

    private enum Service { REST, PUSH, WEB_SOCKET, SF, ALLSTATE, GLOVEBOX_AUTH, PARKING, PAYMENT }

    private MockResponse signed(Http.Request r, int prefix, Service service) {
        String userId = store.userOf(r.bearer());
        if (userId == null) return Http.unauthorized();
        Http.Request inner = r.drop(prefix);
        switch (service) {
            case REST:
                return sdk.rest(inner, userId);
            case PUSH:
                return sdk.push(inner, userId);
            case WEB_SOCKET:
                return sdk.webSocket(inner, userId);
            case SF:
                return app.sf(inner, userId);
            case GLOVEBOX_AUTH:
                return app.gloveboxAuthentication(inner, userId);
            case PARKING:
                return services.parking(inner, userId);
            case PAYMENT:
                return services.payment(inner, userId);
            default:
                return app.allstate(inner, userId);
        }
    }

    /** Runs the server until the process ends: java stubs.server.StandInServer [port]. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in backend at " + standIn.getUrl());
        Thread.currentThread().join();
    }
}
