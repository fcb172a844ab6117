// Part of the stand-in backend (see StandInServer): the partner services behind the app's service
// screens (data/api: RepairPalApi on the "SF" host; ParkingApi and PaymentApi on the services host),
// and the car park pictures, passes and policy page that their answers point to.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;

import static stubs.server.Http.error;
import static stubs.server.Http.notFound;
import static stubs.server.Http.ok;
import static stubs.server.Store.array;
import static stubs.server.Store.distance;
import static stubs.server.Store.number;
import static stubs.server.Store.string;

/**
 * RepairPal shops, trouble codes and appointments; car park search and reservations (capacity,
 * changes before the start, extensions while parked, cancellation); payment cards.
 */
final class ServiceRoutes {
    private static final long MINUTE = 60_000L;
    private static final long MAX_PARKING = 24 * 60 * MINUTE;
    private static final double SHOP_RADIUS_METRES = 50_000;
    private static final double PARKING_RADIUS_METRES = 10_000;

    private final Store store;

    ServiceRoutes(Store store) {
        this.store = store;
    }

    // region RepairPal ("SF" host, signed)

    MockResponse repairPal(Http.Request r, String userId) {
        if (r.is("GET", "repairpal", "services")) {
            String vin = r.query("vin");
            Double lat = r.queryDouble("lat");
            Double lng = r.queryDouble("lng");
            if (vin == null || vin.trim().isEmpty()) return error(400, "The vin is required.", "vin");
            if (lat == null || lng == null) return error(400, "lat and lng are required.");
            List<JsonObject> shops = new ArrayList<>();
            for (JsonObject shop : store.repairShops) {
                if (distance(lat, lng, number(shop, "lat"), number(shop, "lng")) <= SHOP_RADIUS_METRES) shops.add(shop);
            }
            shops.sort(Comparator.comparingDouble(shop -> distance(lat, lng, number(shop, "lat"), number(shop, "lng"))));
            JsonArray answer = new JsonArray();
            for (JsonObject shop : shops) answer.add(serviceDescription(shop));
            return ok(answer);
        }
        if (r.is("GET", "repairpal", "dtcs", "*")) {
            String code = r.segment(2).toUpperCase(Locale.US);
            if (r.query("vin") == null || r.query("vin").trim().isEmpty()) return error(400, "The vin is required.", "vin");
            JsonElement dtc = store.repairPalDtcs.get(code);
            if (dtc == null || !dtc.isJsonObject()) return error(404, "RepairPal has no description of " + code + ".");
            JsonObject answer = dtc.getAsJsonObject().deepCopy();
            answer.addProperty("code", code);
            return ok(answer);
        }
        if (r.is("GET", "repairpal", "appointments")) {
            Integer skip = r.queryInt("skip");
            Integer take = r.queryInt("take");
            if (skip != null && skip < 0 || take != null && take < 0) return error(400, "skip and take can not be negative.");
            List<JsonObject> list = new ArrayList<>(store.appointments.computeIfAbsent(userId, k -> new ArrayList<>()));
            list.sort(Comparator.comparingLong((JsonObject a) -> a.get("startTime").getAsLong()).reversed());
            int from = Math.min(skip == null ? 0 : skip, list.size());
            int to = take == null ? list.size() : Math.min(from + take, list.size());
            JsonArray answer = new JsonArray();
            for (JsonObject appointment : list.subList(from, to)) answer.add(appointment);
            return ok(answer);
        }
        return null;
    }

    private static JsonObject serviceDescription(JsonObject shop) {
        JsonObject service = new JsonObject();
        service.addProperty("id", string(shop, "id"));
        service.addProperty("name", string(shop, "name"));
        service.addProperty("displayAddress", string(shop, "address"));
        service.addProperty("phoneNumber", string(shop, "phone"));
        if (shop.has("rating")) service.add("rating", shop.get("rating"));
        service.add("amenities", array(shop, "amenities"));
        JsonObject location = new JsonObject();
        location.addProperty("latitude", number(shop, "lat"));
        location.addProperty("longitude", number(shop, "lng"));
        service.add("location", location);
        return service;
    }

    // endregion

    // region parking (services host, signed)

    MockResponse parking(Http.Request r, String userId) {
        List<JsonObject> mine = store.parkingReservations.computeIfAbsent(userId, k -> new ArrayList<>());
        if (r.is("GET", "parking", "pops")) {
            Double lat = r.queryDouble("lat");
            Double lng = r.queryDouble("lng");
            if (lat == null || lng == null) return error(400, "lat and lng are required.");
            long start = parseLong(r.query("start"), System.currentTimeMillis());
            long end = parseLong(r.query("end"), start + 2 * 60 * MINUTE);
            String invalid = invalidTimes(start, end);
            if (invalid != null) return error(400, invalid);
            List<JsonObject> pops = new ArrayList<>();
            for (JsonObject pop : store.parkingPops.values()) {
                if (distance(lat, lng, number(pop, "latitude"), number(pop, "longitude")) <= PARKING_RADIUS_METRES
                        && freeSpaces(pop, start, end, null) > 0) {
                    pops.add(pop);
                }
            }
            pops.sort(Comparator.comparingDouble(pop -> distance(lat, lng, number(pop, "latitude"), number(pop, "longitude"))));
            JsonArray answer = new JsonArray();
            for (JsonObject pop : pops) answer.add(parkingPop(r, pop));
            return ok(answer);
        }
        if (r.is("GET", "parking", "reservations")) {
            // A reservation that was extended lives on in its extension.
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject reservation : mine) if (!reservation.has("_extendedBy")) list.add(reservation);
            list.sort(Comparator.comparingLong((JsonObject p) -> p.get("startTimestamp").getAsLong()).reversed());
            JsonArray answer = new JsonArray();
            for (JsonObject reservation : list) answer.add(publicReservation(r, reservation));
            return ok(answer);
        }
        if (r.is("POST", "parking", "reservations")) {
            JsonObject body = r.json();
            if (body == null) return error(400, "The request is invalid.");
            JsonObject pop = store.parkingPops.get(string(body, "popId"));
            if (pop == null) return error(404, "No such car park.");
            long start = body.has("startTimestamp") ? body.get("startTimestamp").getAsLong() : 0L;
            long end = body.has("endTimestamp") ? body.get("endTimestamp").getAsLong() : 0L;
            String invalid = invalidTimes(start, end);
            if (invalid != null) return error(400, invalid);
            String paymentMethodId = string(body, "paymentMethodId");
            if (paymentMethod(userId, paymentMethodId) == null) return error(402, "A payment method is required.", "paymentMethodId");
            if (freeSpaces(pop, start, end, null) <= 0) return error(409, "The car park is full at that time.");
            JsonObject reservation = new JsonObject();
            reservation.addProperty("id", "pr-" + UUID.randomUUID().toString().substring(0, 8));
            reservation.addProperty("popId", string(pop, "id"));
            reservation.addProperty("startTimestamp", start);
            reservation.addProperty("endTimestamp", end);
            reservation.addProperty("confirmationCode", confirmationCode(pop));
            reservation.addProperty("_paymentMethodId", paymentMethodId);
            mine.add(reservation);
            return ok(publicReservation(r, reservation));
        }
        JsonObject reservation = null;
        if (r.size() >= 3 && "reservations".equals(r.segment(1))) {
            for (JsonObject candidate : mine) if (r.segment(2).equals(string(candidate, "id"))) reservation = candidate;
            if (reservation == null) return notFound();
        }
        if (r.is("GET", "parking", "reservations", "*")) return ok(publicReservation(r, reservation));
        long now = System.currentTimeMillis();
        long start = reservation == null ? 0L : reservation.get("startTimestamp").getAsLong();
        long end = reservation == null ? 0L : reservation.get("endTimestamp").getAsLong();
        if (r.is("PUT", "parking", "reservations", "*")) {
            if (start <= now) return error(409, "A reservation can only be changed before it starts.");
            JsonObject body = r.json();
            if (body == null || !body.has("startTimestamp") || !body.has("endTimestamp")) return error(400, "The new times are required.");
            long newStart = body.get("startTimestamp").getAsLong();
            long newEnd = body.get("endTimestamp").getAsLong();
            String invalid = invalidTimes(newStart, newEnd);
            if (invalid != null) return error(400, invalid);
            if (freeSpaces(store.parkingPops.get(string(reservation, "popId")), newStart, newEnd, reservation) <= 0) {
                return error(409, "The car park is full at that time.");
            }
            reservation.addProperty("startTimestamp", newStart);
            reservation.addProperty("endTimestamp", newEnd);
            return ok(publicReservation(r, reservation));
        }
        if (r.is("DELETE", "parking", "reservations", "*")) {
            if (start <= now) return error(409, "A reservation can only be cancelled before it starts.");
            mine.remove(reservation);
            return Http.empty(200);
        }
        if (r.is("POST", "parking", "reservations", "*", "extension")) {
            if (start > now || end <= now) return error(409, "Only a running reservation can be extended.");
            if (reservation.has("_extendedBy")) return error(409, "The reservation was extended already.");
            JsonObject body = r.json();
            long newEnd = body != null && body.has("endTimestamp") ? body.get("endTimestamp").getAsLong() : 0L;
            if (newEnd <= end) return error(400, "The new end must be later than the current one.", "endTimestamp");
            if (newEnd - start > MAX_PARKING) return error(400, "A reservation lasts at most 24 hours.", "endTimestamp");
            JsonObject pop = store.parkingPops.get(string(reservation, "popId"));
            if (freeSpaces(pop, end, newEnd, reservation) <= 0) return error(409, "The car park is full at that time.");
            JsonObject extension = reservation.deepCopy();
            extension.addProperty("id", "pr-" + UUID.randomUUID().toString().substring(0, 8));
            extension.addProperty("endTimestamp", newEnd);
            reservation.addProperty("_extendedBy", string(extension, "id"));
            mine.add(extension);
            return ok(publicReservation(r, extension));
        }
        return null;
    }

    /** Why a parking period can not be booked, or null: it must end after it starts, in the future, within 24 hours. */
    private static String invalidTimes(long start, long end) {
        if (end <= start) return "The end must be later than the start.";
        if (end <= System.currentTimeMillis()) return "The period is over already.";
        if (end - start > MAX_PARKING) return "A reservation lasts at most 24 hours.";
        return null;
    }

    /** Spaces of the car park left over [start, end) by every user's reservations ([except] aside; an extended one counts once). */
    private int freeSpaces(JsonObject pop, long start, long end, JsonObject except) {
        int taken = 0;
        for (List<JsonObject> list : store.parkingReservations.values()) {
            for (JsonObject reservation : list) {
                if (reservation == except || reservation.has("_extendedBy") || !string(pop, "id").equals(string(reservation, "popId"))) continue;
                long s = reservation.get("startTimestamp").getAsLong();
                long e = reservation.get("endTimestamp").getAsLong();
                if (s < end && start < e) taken++;
            }
        }
        return pop.get("capacity").getAsInt() - taken;
    }

    private static String confirmationCode(JsonObject pop) {
        StringBuilder prefix = new StringBuilder();
        for (String word : string(pop, "name").split(" ")) if (!word.isEmpty() && prefix.length() < 3) prefix.append(Character.toUpperCase(word.charAt(0)));
        return prefix + "-" + (1000 + (int) (Math.random() * 9000));
    }

    private JsonObject parkingPop(Http.Request r, JsonObject pop) {
        JsonObject answer = summary(pop);
        answer.addProperty("facilityPhoto", origin(r) + "/parking-photos/" + string(pop, "id") + ".png");
        answer.add("amenities", array(pop, "amenities"));
        answer.addProperty("details", string(pop, "details")
                + String.format(Locale.US, " Rate: $%.2f per hour.", number(pop, "hourlyRate")));
        return answer;
    }

    private static JsonObject summary(JsonObject pop) {
        JsonObject answer = new JsonObject();
        answer.addProperty("id", string(pop, "id"));
        answer.addProperty("name", string(pop, "name"));
        answer.addProperty("address", string(pop, "address"));
        answer.addProperty("latitude", number(pop, "latitude"));
        answer.addProperty("longitude", number(pop, "longitude"));
        return answer;
    }

    /**
     * A reservation as the app reads it: its car park, and the way in that the car park uses (a
     * confirmation code with its QR code, a gate code, or a printed pass).
     */
    private JsonObject publicReservation(Http.Request r, JsonObject reservation) {
        JsonObject answer = new JsonObject();
        JsonObject pop = store.parkingPops.get(string(reservation, "popId"));
        String code = string(reservation, "confirmationCode");
        answer.addProperty("id", string(reservation, "id"));
        answer.addProperty("startTimestamp", reservation.get("startTimestamp").getAsLong());
        answer.addProperty("endTimestamp", reservation.get("endTimestamp").getAsLong());
        answer.add("parkingPop", summary(pop));
        switch (String.valueOf(string(pop, "entry"))) {
            case "QR":
                answer.addProperty("confirmationCode", code);
                answer.addProperty("qrCode", "data:image/png;base64, " + Base64.getEncoder().encodeToString(qrPng(code)));
                break;
            case "GATE":
                answer.addProperty("gateCode", code.replaceAll("[^0-9]", ""));
                break;
            default:
                answer.addProperty("parkingPass", origin(r) + "/parking-photos/pass-" + code + ".png");
                break;
        }
        answer.addProperty("providerLogo", "data:image/png;base64, " + Base64.getEncoder().encodeToString(Png.solid(48, 48, 0x1565C0)));
        JsonObject policy = new JsonObject();
        policy.addProperty("url", origin(r) + "/parking-photos/policy.html");
        answer.add("cancellationPolicy", policy);
        answer.addProperty("termsAndConditionsUrl", origin(r) + "/parking-photos/policy.html");
        if (reservation.has("_extendedBy")) answer.addProperty("parkingExtendedByReservationId", string(reservation, "_extendedBy"));
        return answer;
    }

    /** GET parking-photos/{popId}.png, pass-{code}.png (the pass, a QR code) or policy.html: open, as image hosts are. */
    MockResponse parkingPhoto(Http.Request r) {
        String name = r.segment(1);
        if (!r.is("GET", "parking-photos", "*") || name == null) return null;
        if (name.equals("policy.html")) {
            return Http.text(200, "text/html; charset=utf-8", "<html><body><h1>Cancellation policy</h1>"
                    + "<p>A reservation can be changed or cancelled free of charge until it starts.</p></body></html>");
        }
        byte[] png = null;
        if (name.startsWith("pass-") && name.endsWith(".png")) {
            png = qrPng(name.substring("pass-".length(), name.length() - ".png".length()));
        } else if (name.endsWith(".png")) {
            JsonObject pop = store.parkingPops.get(name.substring(0, name.length() - ".png".length()));
            if (pop != null) png = Png.solid(320, 180, Integer.parseInt(string(pop, "photoColor").substring(1), 16));
        }
        if (png == null) return notFound();
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "image/png").setBody(new okio.Buffer().write(png));
    }

    private static byte[] qrPng(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String origin(Http.Request r) {
        return r.url.newBuilder().encodedPath("/").query(null).build().toString().replaceAll("/$", "");
    }

    private static long parseLong(String text, long fallback) {
        if (text == null || text.trim().isEmpty()) return fallback;
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // endregion

    // region payment (services host, signed)

    MockResponse payment(Http.Request r, String userId) {
        List<JsonObject> cards = store.paymentMethods.computeIfAbsent(userId, k -> new ArrayList<>());
        if (r.is("GET", "payment", "methods")) {
            JsonArray answer = new JsonArray();
            for (JsonObject card : cards) answer.add(card);
            return ok(answer);
        }
        if (r.is("POST", "payment", "methods")) {
            JsonObject body = r.json();
            if (body == null) return error(400, "The request is invalid.");
            String number = string(body, "cardNumber") == null ? "" : string(body, "cardNumber").replaceAll("[\\s-]", "");
            if (!number.matches("[0-9]{12,19}") || !luhn(number)) return error(400, "The card number is invalid.", "cardNumber");
            int month = body.has("expiryMonth") ? body.get("expiryMonth").getAsInt() : 0;
            int year = body.has("expiryYear") ? body.get("expiryYear").getAsInt() : 0;
            if (month < 1 || month > 12 || year < 2000) return error(400, "The expiry date is invalid.", "expiryMonth");
            Calendar now = Calendar.getInstance();
            if (year < now.get(Calendar.YEAR) || year == now.get(Calendar.YEAR) && month < now.get(Calendar.MONTH) + 1) {
                return error(400, "The card has expired.", "expiryMonth");
            }
            String cvc = string(body, "cvc");
            if (cvc == null || !cvc.matches("[0-9]{3,4}")) return error(400, "The security code is invalid.", "cvc");
            String holder = string(body, "holderName");
            if (holder == null || holder.trim().isEmpty()) return error(400, "The card holder's name is required.", "holderName");
            String brand = brand(number);
            String last4 = number.substring(number.length() - 4);
            for (JsonObject card : cards) {
                if (brand.equals(string(card, "brand")) && last4.equals(string(card, "last4"))
                        && card.get("expiryMonth").getAsInt() == month && card.get("expiryYear").getAsInt() == year) {
                    return error(409, "This card was added already.");
                }
            }
            JsonObject card = new JsonObject();
            card.addProperty("id", "pm-" + UUID.randomUUID().toString().substring(0, 8));
            card.addProperty("brand", brand);
            card.addProperty("last4", last4);
            card.addProperty("expiryMonth", month);
            card.addProperty("expiryYear", year);
            card.addProperty("holderName", holder.trim());
            card.addProperty("isDefault", cards.isEmpty());
            cards.add(card);
            return ok(card);
        }
        JsonObject card = r.size() >= 3 && "methods".equals(r.segment(1)) ? paymentMethod(userId, r.segment(2)) : null;
        if (r.size() >= 3 && "methods".equals(r.segment(1)) && card == null) return notFound();
        if (r.is("DELETE", "payment", "methods", "*")) {
            cards.remove(card);
            if (card.get("isDefault").getAsBoolean() && !cards.isEmpty()) cards.get(0).addProperty("isDefault", true);
            return Http.empty(200);
        }
        if (r.is("PUT", "payment", "methods", "*", "default")) {
            for (JsonObject other : cards) other.addProperty("isDefault", other == card);
            return ok(card);
        }
        return null;
    }

    private JsonObject paymentMethod(String userId, String id) {
        if (id == null) return null;
        for (JsonObject card : store.paymentMethods.computeIfAbsent(userId, k -> new ArrayList<>())) {
            if (id.equals(string(card, "id"))) return card;
        }
        return null;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        boolean twice = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (twice) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    private static String brand(String number) {
        if (number.startsWith("4")) return "VISA";
        if (number.matches("5[1-5].*") || number.matches("2[2-7].*")) return "MASTERCARD";
        if (number.startsWith("34") || number.startsWith("37")) return "AMEX";
        return "CARD";
    }

    // endregion
}
