// Part of the stand-in backend (see StandInServer): reads one part of a multipart/form-data body.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Just enough multipart/form-data for image uploads. */
final class Multipart {
    private Multipart() {
    }

    /** The bytes of the part with this form name, or null. */
    static byte[] part(String contentType, byte[] body, String name) {
        int[] range = find(contentType, body, name);
        return range == null ? null : Arrays.copyOfRange(body, range[0], range[1]);
    }

    /** The Content-Type of that part, or null. */
    static String partType(String contentType, byte[] body, String name) {
        int[] range = find(contentType, body, name);
        if (range == null) return null;
        for (String line : new String(body, range[2], range[0] - range[2], StandardCharsets.ISO_8859_1).split("\r\n")) {
            if (line.regionMatches(true, 0, "Content-Type:", 0, 13)) return line.substring(13).trim();
        }
        return null;
    }

    /** [start of content, end of content, start of headers] of the named part. */
    private static int[] find(String contentType, byte[] body, String name) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) return null;
        int b = contentType.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headersStart = at + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) return null;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
            if (next < 0) return null;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + name + "\"")) return new int[]{headersEnd + 4, next, headersStart};
            at = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
