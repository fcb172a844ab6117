// Stands in for com.google.android.gms.maps.model.MapStyleOptions (play-services-maps), whose
// library needs the device's Google Play services app, which this host lacks. Reads the app's JSON
// style (R.raw.google_map_style) as the real class does; GoogleMap.setMapStyle checks it and the
// stand-in renderer takes its base geometry colour from it.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/** A map style, as the JSON text of the Maps styling format. */
public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        if (json == null) throw new NullPointerException("json must not be null");
        this.json = json;
    }

    /** Reads the style from a raw resource; throws Resources.NotFoundException if it can't be read. */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId)
            throws Resources.NotFoundException {
        InputStream in = context.getResources().openRawResource(resourceId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new MapStyleOptions(new String(out.toByteArray(), Charset.forName("UTF-8")));
        } catch (IOException e) {
            throw new Resources.NotFoundException("Failed to read resource " + resourceId + ": " + e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // Nothing left to do.
            }
        }
    }

    /** Stand-in helper (not in Play services): the style's JSON text. */
    public String styleJson() {
        return json;
    }
}
