// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.utils;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Converts between the API's ISO 8601 timestamps and epoch millis. */
public final class TimeUtils {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DIGITS = Pattern.compile("-?\\d+");

    private TimeUtils() {
    }

    /**
     * Millis of an ISO 8601 timestamp such as "2020-05-01T10:15:30.123Z" (no zone means UTC; a
     * plain number is taken as millis already). Null, empty or unreadable text gives 0.
     */
    public static long convertTimestampToMillis(String timestamp) {
        if (timestamp == null) return 0L;
        String text = timestamp.trim();
        if (text.isEmpty()) return 0L;
        if (DIGITS.matcher(text).matches()) {
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        Matcher m = ISO.matcher(text);
        if (!m.matches()) return 0L;

        Calendar calendar = Calendar.getInstance(UTC, Locale.US);
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                number(m.group(4)), number(m.group(5)), number(m.group(6)));
        long millis = calendar.getTimeInMillis();

        String fraction = m.group(7);
        if (fraction != null) {
            String ms = (fraction + "00").substring(0, 3);
            millis += Integer.parseInt(ms);
        }

        String zone = m.group(8);
        if (zone != null && !zone.equalsIgnoreCase("Z")) {
            int sign = zone.charAt(0) == '-' ? -1 : 1;
            String digits = zone.substring(1).replace(":", "");
            int hours = Integer.parseInt(digits.substring(0, 2));
            int minutes = digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0;
            millis -= sign * (hours * 3600000L + minutes * 60000L);
        }
        return millis;
    }

    /** The UTC ISO 8601 form of epoch millis, e.g. "2020-05-01T10:15:30.123Z"; null for null. */
    public static String convertMillisToTimestamp(Long millis) {
        if (millis == null) return null;
        Calendar c = Calendar.getInstance(UTC, Locale.US);
        c.setTimeInMillis(millis);
        return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                c.get(Calendar.MILLISECOND));
    }

    private static int number(String group) {
        return group == null ? 0 : Integer.parseInt(group);
    }
}
