// Stands in for com.google.android.libraries.places.api.Places (Places SDK), whose client asks
// Google's Places servers, which this host lacks. Its PlacesClient asks the app's stand-in backend
// over HTTP (OkHttp) at Places.baseUrl, which the app's environment set-up or a test sets:
//   GET {baseUrl}/places/autocomplete?input=<query>[&lat=<lat>&lng=<lng>]
//       -> 200 [{"placeId":"..","primaryText":"..","secondaryText":"..","fullText":".."}, ...]
//       (lat/lng: the request's origin, else the centre of its location bias; left out if neither)
//   GET {baseUrl}/places/{placeId}   (placeId as one URL-encoded path segment)
//       -> 200 {"id":"..","name":"..","address":"..","lat":0.0,"lng":0.0}
// Any other HTTP status, a network failure or unreadable JSON fails the Task with an ApiException.
// The API key given to initialize is sent as the X-Goog-Api-Key header. Listeners of the returned
// Tasks are called on the main thread.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Entry point of the Places API. */
public final class Places {
    /** Where the stand-in backend answers, e.g. "http://127.0.0.1:8080". Set by the environment set-up or a test. */
    public static volatile String baseUrl;

    /** Status codes of failed calls (the values of CommonStatusCodes). */
    private static final int NETWORK_ERROR = 7;
    private static final int INTERNAL_ERROR = 8;
    private static final int ERROR = 13;

    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private static volatile String apiKey;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        if (context == null) throw new NullPointerException("Context must not be null.");
        if (apiKey == null || apiKey.isEmpty()) throw new IllegalArgumentException("API Key must not be null or empty.");
        Places.apiKey = apiKey;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }

    public static PlacesClient createClient(Context context) {
        if (context == null) throw new NullPointerException("Context must not be null.");
        if (!isInitialized()) throw new IllegalStateException("Places must be initialized first.");
        return new HttpPlacesClient();
    }

    /** PlacesClient over the stand-in backend's HTTP API. */
    private static final class HttpPlacesClient implements PlacesClient {
        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
                FindAutocompletePredictionsRequest request) {
            final TaskCompletionSource<FindAutocompletePredictionsResponse> source = new TaskCompletionSource<>();
            HttpUrl.Builder url = base(source);
            if (url == null) return source.getTask();
            url.addPathSegment("places").addPathSegment("autocomplete")
                    .addQueryParameter("input", request.getQuery() == null ? "" : request.getQuery());
            LatLng point = request.getOrigin();
            // Only a RectangularBounds bias is read, and only as its centre point: bounds with
            // southwest (10, 20) and northeast (12, 24) send lat=11.0 and lng=22.0, whereas the
            // Places SDK passes the bias area itself to its servers.
            if (point == null && request.getLocationBias() instanceof RectangularBounds) {
                RectangularBounds bounds = (RectangularBounds) request.getLocationBias();
                point = new com.google.android.gms.maps.model.LatLngBounds(bounds.getSouthwest(), bounds.getNortheast())
                        .getCenter();
            }
            if (point != null) {
                url.addQueryParameter("lat", Double.toString(point.latitude));
                url.addQueryParameter("lng", Double.toString(point.longitude));
            }
            get(url.build(), source, body -> {
                JSONArray items = new JSONArray(body);
                List<AutocompletePrediction> predictions = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String primary = optText(item, "primaryText");
                    String secondary = optText(item, "secondaryText");
                    String full = optText(item, "fullText");
                    if (full == null) {
                        full = secondary == null || secondary.isEmpty() ? primary : primary + ", " + secondary;
                    }
                    predictions.add(AutocompletePrediction.builder(item.getString("placeId"))
                            .setPrimaryText(primary).setSecondaryText(secondary).setFullText(full).build());
                }
                return FindAutocompletePredictionsResponse.newInstance(predictions);
            });
            return source.getTask();
        }

        @Override
        public Task<FetchPlaceResponse> fetchPlace(final FetchPlaceRequest request) {
            final TaskCompletionSource<FetchPlaceResponse> source = new TaskCompletionSource<>();
            HttpUrl.Builder url = base(source);
            if (url == null) return source.getTask();
            // The field list is not sent: the backend answers with every field and the parser
            // below drops those not asked for, whereas the Places SDK sends the fields to its
            // servers, which return only those.
            url.addPathSegment("places").addPathSegment(request.getPlaceId());
            get(url.build(), source, body -> {
                JSONObject item = new JSONObject(body);
                List<Place.Field> fields = request.getPlaceFields();
                boolean all = fields.isEmpty();
                Place.Builder place = Place.builder();
                if (all || fields.contains(Place.Field.ID)) place.setId(optText(item, "id"));
                if (all || fields.contains(Place.Field.NAME)) place.setName(optText(item, "name"));
                if (all || fields.contains(Place.Field.ADDRESS)) place.setAddress(optText(item, "address"));
                if ((all || fields.contains(Place.Field.LAT_LNG)) && item.has("lat") && item.has("lng")
                        && !item.isNull("lat") && !item.isNull("lng")) {
                    place.setLatLng(new LatLng(item.getDouble("lat"), item.getDouble("lng")));
                }
                return FetchPlaceResponse.newInstance(place.build());
            });
            return source.getTask();
        }

        private static HttpUrl.Builder base(TaskCompletionSource<?> source) {
            String base = baseUrl;
            while (base != null && base.endsWith("/")) base = base.substring(0, base.length() - 1);
            HttpUrl url = base == null ? null : HttpUrl.parse(base);
            if (url == null) {
                source.setException(new ApiException(new Status(ERROR, "Places.baseUrl is not set to an http(s) URL: " + baseUrl)));
                return null;
            }
            return url.newBuilder();
        }

        private interface Parser<T> {
            T parse(String body) throws JSONException;
        }

        private static <T> void get(final HttpUrl url, final TaskCompletionSource<T> source, final Parser<T> parser) {
            Request.Builder request = new Request.Builder().url(url).get();
            String key = apiKey;
            if (key != null) request.header("X-Goog-Api-Key", key);
            HTTP.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    source.setException(new ApiException(new Status(NETWORK_ERROR, "GET " + url + " failed: " + e)));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (ResponseBody body = response.body()) {
                        String text = body == null ? "" : body.string();
                        if (!response.isSuccessful()) {
                            source.setException(new ApiException(new Status(ERROR,
                                    "GET " + url + " answered HTTP " + response.code() + ": " + text)));
                            return;
                        }
                        source.setResult(parser.parse(text));
                    } catch (IOException e) {
                        source.setException(new ApiException(new Status(NETWORK_ERROR, "GET " + url + " failed: " + e)));
                    } catch (JSONException | RuntimeException e) {
                        source.setException(new ApiException(new Status(INTERNAL_ERROR,
                                "GET " + url + " gave an unreadable answer: " + e)));
                    }
                }
            });
        }

        private static String optText(JSONObject item, String name) {
            return item.has(name) && !item.isNull(name) ? item.optString(name) : null;
        }
    }
}
