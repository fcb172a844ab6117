// Stands in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps), whose
// library needs the device's Google Play services app, which this host lacks. Keeps the image a
// marker is drawn with (a bitmap, a drawable resource, or the default pin in a hue) so that the
// stand-in renderer can draw it and a run can read it back (getBitmap).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

/** A marker image. Made by BitmapDescriptorFactory. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /**
     * Stand-in helper (not in Play services): the image as a bitmap; a resource is decoded with
     * context, the default pin is drawn in its hue. Null when a resource can't be loaded.
     */
    public Bitmap getBitmap(Context context) {
        if (bitmap != null) return bitmap;
        float density = context == null ? 1f : context.getResources().getDisplayMetrics().density;
        if (resourceId != 0 && context != null) {
            Drawable drawable = context.getDrawable(resourceId);
            if (drawable == null) return null;
            int w = Math.max(1, drawable.getIntrinsicWidth());
            int h = Math.max(1, drawable.getIntrinsicHeight());
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(out));
            return out;
        }
        return defaultPin(density, hue);
    }

    private static Bitmap defaultPin(float density, float hue) {
        int w = Math.round(22 * density);
        int h = Math.round(36 * density);
        Bitmap out = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[]{hue, 0.85f, 0.9f}));
        float r = w / 2f;
        canvas.drawCircle(r, r, r, paint);
        Path tip = new Path();
        tip.moveTo(w * 0.1f, r * 1.4f);
        tip.lineTo(w * 0.9f, r * 1.4f);
        tip.lineTo(r, h);
        tip.close();
        canvas.drawPath(tip, paint);
        paint.setColor(Color.argb(120, 0, 0, 0));
        canvas.drawCircle(r, r, r / 3f, paint);
        return out;
    }
}
