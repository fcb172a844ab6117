/*
 * Renders map marker images as Bitmaps, either by stacking tinted drawables or by drawing an
 * inflated layout. Most builders describe a marker as a list of MarkerLayer values and pass it to
 * buildLayeredMarker. That method rasterizes the first layer with getBitmapFromDrawable, which
 * fixes the canvas size. Each later layer then places itself on that canvas through
 * MarkerLayer.buildDrawable and is drawn on top, in list order. Public overloads often convert
 * their inputs (grayscale, resource ids, outline flags) and hand off to a more general overload,
 * while the text and trip-event builders size, lay out and draw an inflated layout onto a new
 * ARGB_8888 bitmap.
 */
package io.moj.mobile.android.motion.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.FloatRange
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.shared.removeFuelApiSignature
import io.moj.mobile.android.motion.ui.widget.DynamicImageView
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.extension.resolveColorAttrToRes
import io.moj.mobile.module.utility.android.extension.resolveColorRes
import io.moj.mobile.module.utility.android.image.BitmapUtils
import io.moj.mobile.module.utility.android.view.ViewUtils as UtilityViewUtils

import org.jetbrains.anko.textColor

object MapMarkerUtils {
    /**
     * Icon size as a fraction of the background canvas, not of the icon's own size. On a
     * 100px-wide square canvas, a square icon at 0.76 gets bounds of 76px.
     */
    private const val ICON_FILL_RATIO_DEFAULT = 0.76f
    /**
     * Used with TEXT_PIN_WIDTH_DP as the exact measure spec for the gas station text pin layout.
     * It is converted to pixels through UtilityViewUtils.dpToPx.
     */
    private const val TEXT_PIN_HEIGHT_DP = 50
    private const val TEXT_PIN_WIDTH_DP = 50

    //predefined sizes to be used for bubble markers
    enum class IconSize {
        /**
         * buildBubbleMarkerWithIcon maps LARGE, SMALL and THUMB to the img_bubble_large,
         * img_bubble_small and img_bubble_extra_small drawables.
         */
        LARGE,
        SMALL,
        THUMB,
    }

    /**CUSTOM IMAGE BUILDERS START */

    /**
     * Build bubble marker with given icon.
     * Maintains icon's colour, converts it to grayscale if [grayScale] is true
     */
    fun buildBubbleMarker(
        context: Context,
        iconBitmap: Bitmap,
        markerColor: Int,
        iconSize: IconSize,
        grayScale: Boolean = false,
        iconFillRatio: Float = ICON_FILL_RATIO_DEFAULT,
        whiteBorder: Boolean = true
    ): Bitmap? {
        // Grayscale applies to both the icon and the pin colour. The pin colour is replaced by
        // warm_grey, so markerColor is ignored when grayScale is true.
        val iconBitmapMaybeGrayscale =
            if (grayScale) {
                BitmapUtils.toGrayscale(iconBitmap)
            } else {
                iconBitmap
            }
        val markerColorMaybeGrayscale =
            if (grayScale) {
                context.resolveColorRes(R.color.warm_grey)
            } else {
                markerColor
            }
        // The named argument drawable= selects the Drawable? overload below. That overload tints
        // the circle layer white whichever of the two circle drawables is picked here.
        return buildBubbleMarker(context,
            drawable = BitmapDrawable(context.resources, iconBitmapMaybeGrayscale),
            markerColor = markerColorMaybeGrayscale,
            iconSize = iconSize,
            iconFillRatio = iconFillRatio,
            circleDrawable = when (whiteBorder) {
                true -> ContextCompat.getDrawable(context,
                    R.drawable.shape_circle_solid_transparent_border_white_60dp)
                else -> ContextCompat.getDrawable(context,
                    R.drawable.shape_circle_solid_black_60dp)
            }

        )
    }

    /**
     * Build bubble marker with an asset's own (already clipped) image as icon.
     * The pin is filled with [markerColor]. If [isOutline] is true, the pin is white and
     * [markerColor] only draws its edge and a ring around the icon.
     */
    fun buildBubbleMarker(
        context: Context,
        bitmap: Bitmap,
        markerColor: Int,
        iconSize: IconSize,
        isOutline: Boolean = false,
    ): Bitmap? {
        // The non-outline case uses the Bitmap overload above with its defaults: no grayscale,
        // ICON_FILL_RATIO_DEFAULT and the white-border circle.
        if (!isOutline) {
            return buildBubbleMarker(context,
                iconBitmap = bitmap,
                markerColor = markerColor,
                iconSize = iconSize
            )
        }
        // The drawables are mutated so that their tints stay out of the shared resource state.
        // The white pin at 0.9 leaves a markerColor edge around it. The ring is a stroke around a
        // transparent middle, so tinting it colours only the stroke.
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat.getDrawable(context,
                    R.drawable.img_map_pin)?.mutate(),
                color = markerColor,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 1f
            ), MarkerLayer(
                drawable = ContextCompat.getDrawable(context,
                    R.drawable.img_map_pin)?.mutate(),
                color = ContextCompat.getColor(context, R.color.white),
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 0.9f
            ), MarkerLayer(
                drawable = ContextCompat.getDrawable(context,
                    R.drawable.shape_circle_solid_transparent_border_white_60dp)?.mutate(),
                color = markerColor,
                centerX = 0.5f,
                centerY = 0.35f,
                fillRatio = 0.55f,
            ), MarkerLayer(
                drawable = BitmapDrawable(context.resources, bitmap),
                color = Color.TRANSPARENT,
                centerX = 0.5f,
                centerY = 0.35f,
                fillRatio = 0.47f,
            )
        )
    }

    /**
     * Build bubble marker with the given drawable resource as icon.
     * No icon is drawn if [drawableResId] is 0
     */
    fun buildBubbleMarker(
        context: Context,
        @DrawableRes drawableResId: Int,
        markerColor: Int,
        iconSize: IconSize = IconSize.SMALL
    ): Bitmap? {
        // A resource id of 0 gives a null icon layer. buildLayeredMarker skips null overlays, so
        // the result is just the pin and the white circle.
        return buildBubbleMarker(
            context,
            drawable = if (drawableResId != 0) ContextCompat.getDrawable(context, drawableResId) else null,
            markerColor = markerColor,
            iconSize = iconSize
        )
    }

    /**
     * The drawable keeps its own colours because color 0 equals Color.TRANSPARENT, which both tint
     * paths skip. size scales the bitmap from the drawable's intrinsic size. For example, 0.5 on a
     * 48px drawable gives a 24px bitmap.
     */
    fun buildBrandedPointMarker(context: Context, size: Float = 1f): Bitmap? {
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_trip_start_tinted),
                color = 0,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = size
            )
        )
    }

    /**
     * With the default color 0 the drawable stays untinted. Any other colour int tints the single
     * layer before it is rasterized.
     */
    fun buildPointMarker(context: Context, color: Int = 0, size: Float = 1f): Bitmap? {
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_trip_start),
                color = color,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = size
            )
        )
    }

    /**
     * Two identical circles form a ring. The inner one at 0.9 leaves an outerColor edge. On a 36px
     * canvas the inner maxSize is 32.4, so the half-width is (32.4).toInt()/2 = 16 and the inner
     * circle spans 32px, leaving a 2px outer ring on each side. With both colours at their default
     * 0, both circles keep the drawable's own colour.
     */
    fun buildLocationPointMarker(
        context: Context, innerColor: Int = 0, outerColor: Int = 0
    ): Bitmap? {
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat.getDrawable(
                    context,
                    R.drawable.shape_circle_solid_black_12dp
                ),
                color = outerColor,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 1f
            ),
            MarkerLayer(
                drawable = ContextCompat.getDrawable(
                    context,
                    R.drawable.shape_circle_solid_black_12dp
                ),
                color = innerColor,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 0.9f
            )
        )
    }

    /**
     * bubbleFillColor is a colour resource id, not a colour int: it is resolved with
     * ContextCompat.getColor both here and in buildTripEventMarker. If the pin marker comes back
     * null, setImageBitmap(null) leaves the pin image empty, but a bitmap of the layout is still
     * returned.
     */
    fun buildTripEventMarkerWithBubble(
        context: Context,
        eventIcon: EventIcon,
        bubbleFillColor: Int,
        isLarge: Boolean = false,
        bubbleText: String
    ): Bitmap {
        val bubbleIcon = buildTripEventMarker(
            context = context,
            eventIcon = eventIcon,
            pinFillColor = bubbleFillColor,
            isLarge = isLarge,
        )

        val inflater = LayoutInflater.from(context)
        // Inflated with a null parent, so the root's own layout params are not applied. The size
        // comes from ViewUtils.precalculateViewMeasures below.
        val markerLayout =
            inflater.inflate(R.layout.view_map_event_marker, null) as ConstraintLayout
        val txtInfo = markerLayout.findViewById<TextView>(R.id.txt_info)

        markerLayout.findViewById<ImageView>(R.id.img_marker_pin)
            .setImageBitmap(bubbleIcon)
        txtInfo.text = bubbleText
        // The left, middle and right pieces all receive the same fill colour, so the text sits on
        // a bubble of a single colour.
        txtInfo.textColor = context.resolveColorRes(android.R.color.white)
        markerLayout.findViewById<DynamicImageView>(R.id.img_left).setColorFilter(
            ContextCompat.getColor(context, bubbleFillColor)
        )
        // The middle piece is tinted through its background drawable rather than a colour filter.
        // A view without a background is skipped by the safe call.
        markerLayout.findViewById<View>(R.id.img_mid).background?.setTint(
            ContextCompat.getColor(
                context, bubbleFillColor
            )
        )
        markerLayout.findViewById<DynamicImageView>(R.id.img_right).setColorFilter(
            ContextCompat.getColor(context, bubbleFillColor)
        )

        // A view that was never attached has no size, so it must be given one and laid out before
        // draw. Otherwise it would render into a bitmap of the wrong size or nothing at all.
        val (width, height) = ViewUtils.precalculateViewMeasures(markerLayout)
        markerLayout.layout(0, 0, width, height)

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        markerLayout.draw(canvas)

        return bitmap
    }

    fun buildTripEventMarker(
        context: Context,
        eventIcon: EventIcon,
        pinFillColor: Int,
        isLarge: Boolean = false
    ): Bitmap? {
        // The pin is the background, so this factor sets the whole bitmap size relative to the
        // pin's intrinsic size. For example, a 100px pin gives a 60px or 45px canvas.
        val size = when (isLarge) {
            true -> 0.6f
            false -> 0.45f
        }

        // The event icon asks for centre (0, 0). buildDrawable clamps it so the icon stays inside
        // the canvas, which puts it in the top-left corner. For example, on a 60px square canvas a
        // square icon at 0.7 has a 21px half-size and lands with its centre at (21, 21).
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_pin),
                color = ContextCompat.getColor(context, pinFillColor),
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = size
            ), MarkerLayer(
                drawable = ContextCompat.getDrawable(context, eventIcon.drawableResId),
                color = ContextCompat.getColor(context, R.color.white),
                centerX = 0.0f,
                centerY = 0.0f,
                fillRatio = 0.7f
            )
        )
    }

    /**
     * Both layers use fillRatio 1 and share the centre, so the untinted overlay covers the same
     * area as the tinted car body when the two drawables have the same proportions.
     */
    fun buildDrivingCarMarker(context: Context, colorInt: Int): Bitmap? {
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat
                    .getDrawable(context, R.drawable.mk_car_topdown_black),
                color = colorInt,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 1f
            ), MarkerLayer(
                drawable = ContextCompat.getDrawable(context, R.drawable.mk_car_topdown_overlay),
                color = 0,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 1f
            )
        )
    }

    /**
     * Same single-layer pattern as buildPointMarker, using the place pin drawable.
     */
    fun buildLocationMarker(context: Context, color: Int = 0, size: Float = 1f): Bitmap? {
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat.getDrawable(context, R.drawable
                    .ic_place_black_24dp),
                color = color,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = size
            )
        )
    }

    fun buildLocationMarkerWithFlag(context: Context, color: Int = 0, size: Float = 1f): Bitmap? {
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_place_flag),
                color = color,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = size
            )
        )
    }

    /**
     * The pin is rasterized at twice its intrinsic size times size, and the icon then takes half
     * of that canvas, centred at 38% of the height. For example, with size 1 and a 48px pin, the
     * canvas is 96px and a square icon spans 48px.
     */
    fun buildLocationMarkerWithDrawable(
        context: Context,
        icon: Drawable,
        size: Float = 1f
    ): Bitmap? {
        // The pin colour comes from the theme attribute accentOneColor. The attribute is resolved
        // to a colour resource and then to a colour int.
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat
                    .getDrawable(context, R.drawable.ic_place_black_24dp),
                color = ContextCompat.getColor(context,
                    context.resolveColorAttrToRes(R.attr.accentOneColor)),
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = size * 2
            ),
            MarkerLayer(
                drawable = icon,
                color = 0,
                centerX = 0.5f,
                centerY = 0.38f,
                fillRatio = size * 0.5f
            )
        )
    }

    /**
     * The tow-truck icon is first rendered as a white circle marker, then passed through
     * removeFuelApiSignature, whose result becomes the icon of a location pin. If the circle
     * marker cannot be built, the result is null.
     */
    fun buildTruckDropMarker(context: Context): Bitmap? {
        val fuelContractMarker =
            buildCircleMarker(
                context,
                drawable = context.getDrawable(R.drawable.ic_tow_truck),
                markerColor = Color.WHITE
            )?.let { bitmap ->
                bitmap.removeFuelApiSignature(context.resources)
            }

        return fuelContractMarker?.let { buildLocationMarkerWithDrawable(context, it) }
    }

    /**
     * Same two-step build as buildTruckDropMarker, but the inner icon is a plain black 40dp circle
     * instead of the tow truck.
     */
    fun buildClearDropMarker(context: Context): Bitmap? {
        val fuelContractMarker =
            buildCircleMarker(
                context,
                drawable = ContextCompat.getDrawable(context, R.drawable.shape_circle_solid_black_40dp),
                markerColor = Color.WHITE
            )?.let { bitmap ->
                bitmap.removeFuelApiSignature(context.resources)
            }

        return fuelContractMarker?.let { buildLocationMarkerWithDrawable(context, it) }
    }

    /**
     * The 1.5 ratio makes the bitmap 1.5 times the drawable's intrinsic size. For example, a 40px
     * icon becomes 60px.
     */
    fun buildUserMarker(context: Context): Bitmap? {
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat.getDrawable(context, R.drawable.mk_user_icon),
                color = 0,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 1.5f
            )
        )
    }

    /**
     * If resId does not resolve to a drawable, getDrawable yields null and buildLayeredMarker
     * returns null.
     */
    fun buildGeofenceMarker(
        context: Context, @DrawableRes resId: Int
    ): Bitmap? {
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat.getDrawable(context, resId),
                color = 0,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 1f
            )
        )
    }

    /**
     * The circle background keeps its intrinsic size (ratio 1), and the icon is centred slightly
     * above the middle at 45% of the height. A null drawable gives a plain coloured circle.
     */
    fun buildCircleMarker(
        context: Context,
        drawable: Drawable?,
        markerColor: Int,
        iconFillRatio: Float = ICON_FILL_RATIO_DEFAULT,
    ): Bitmap? {
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat
                    .getDrawable(context, R.drawable.shape_circle_solid_black_40dp),
                color = markerColor,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 1f
            ), MarkerLayer(
                drawable = drawable,
                color = 0,
                centerX = 0.5f,
                centerY = 0.45f,
                fillRatio = iconFillRatio
            )
        )
    }

    /**
     * markerColor tints only the small corner circle. The main circle is always red with the tow
     * truck on it. The badge asks for centre (1, 0) and is clamped inward. For example, on a 100px
     * canvas, 0.33 gives a 16px half-size, so its centre becomes (84, 16). The drawable at (0.9,
     * 0.15), with a 15px half-size, is clamped to (85, 15), so it sits on the badge.
     */
    fun buildCircleWithRightTopCircleMarker(
        context: Context,
        drawable: Drawable,
        markerColor: Int
    ): Bitmap? {
        val circleCircle = ContextCompat.getDrawable(context, R.drawable
            .shape_circle_solid_black_12dp)
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat
                    .getDrawable(context, R.drawable.shape_circle_solid_black_40dp),
                color = ContextCompat.getColor(context, R.color.red),
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 1.2f
            ),
            MarkerLayer(
                drawable = context.getDrawable(R.drawable.ic_tow_truck),
                color = 0,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 0.85f
            ),
            MarkerLayer(
                drawable = circleCircle,
                color = markerColor,
                centerX = 1f,
                centerY = 0f,
                fillRatio = 0.33f,
            ),
            MarkerLayer(
                drawable = drawable,
                color = 0,
                centerX = 0.9f,
                centerY = 0.15f,
                fillRatio = 0.3f,
            )
        )
    }

    fun buildCircleMarker(
        context: Context,
        iconBitmap: Bitmap,
        markerColor: Int,
        grayScale: Boolean = false,
        iconFillRatio: Float = 0.9f
    ): Bitmap? {
        // Grayscale replaces the circle colour with warm_grey and ignores markerColor, as in the
        // Bitmap bubble overload.
        val iconBitmapMaybeGrayscale =
            if (grayScale) {
                BitmapUtils.toGrayscale(iconBitmap)
            } else {
                iconBitmap
            }
        val markerColorMaybeGrayscale =
            if (grayScale) {
                context.resolveColorRes(R.color.warm_grey)
            } else {
                markerColor
            }
        // The bitmap icon uses Color.TRANSPARENT, so it is never tinted and keeps its own pixels.
        // With the default 0.9 on a 100px circle, a square icon spans 90px.
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat.getDrawable(context,
                    R.drawable.shape_circle_solid_black_60dp),
                color = markerColorMaybeGrayscale,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 1f
            ), MarkerLayer(
                drawable = BitmapDrawable(context.resources, iconBitmapMaybeGrayscale),
                color = Color.TRANSPARENT,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = iconFillRatio
            )
        )
    }

    /**
     * Build circle marker with an asset's own (already clipped) image as icon.
     * The circle is filled with [markerColor]. If [isOutline] is true, [markerColor] only draws a
     * ring around the icon.
     */
    fun buildCircleMarker(
        context: Context,
        bitmap: Bitmap,
        markerColor: Int,
        isOutline: Boolean = false,
    ): Bitmap? {
        // The non-outline case resolves to the grayscale-capable Bitmap overload above, which uses
        // the default 0.9 icon ratio.
        if (!isOutline) {
            return buildCircleMarker(context,
                iconBitmap = bitmap,
                markerColor = markerColor
            )
        }
        // The ring is a stroke around a transparent middle, so tinting it colours only the stroke
        // (mutated, so the tint stays out of the shared resource state). The icon at 0.8 leaves a
        // transparent gap inside the ring.
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat.getDrawable(context,
                    R.drawable.shape_circle_solid_transparent_border_white_60dp)?.mutate(),
                color = markerColor,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 1f
            ), MarkerLayer(
                drawable = BitmapDrawable(context.resources, bitmap),
                color = Color.TRANSPARENT,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 0.8f
            )
        )
    }

    /**
     * The circleDrawable default is evaluated on each call with the given context. Whatever circle
     * is passed is tinted white. Layer order sets stacking: pin, then circle, then icon. The icon
     * at 0.47 sits inside the 0.55 circle because both share the centre at 35% of the height.
     */
    fun buildBubbleMarker(
        context: Context,
        drawable: Drawable?,
        markerColor: Int,
        iconSize: IconSize,
        iconFillRatio: Float = ICON_FILL_RATIO_DEFAULT,
        circleDrawable: Drawable? = ContextCompat
            .getDrawable(context, R.drawable.shape_circle_solid_black_60dp),
    ): Bitmap? {
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat.getDrawable(context,
                    R.drawable.img_map_pin),
                color = markerColor,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 1f
            ), MarkerLayer(
                drawable = circleDrawable,
                color = ContextCompat.getColor(context, R.color.white),
                centerX = 0.5f,
                centerY = 0.35f,
                fillRatio = 0.55f,
            ), MarkerLayer(
                drawable = drawable,
                color = 0,
                centerX = 0.5f,
                centerY = 0.35f,
                fillRatio = 0.47f,
            )
        )
    }

    /**
     * The pin at 1.2 enlarges the canvas. A white 0.6 circle then shows a white ring around the
     * accent-coloured 0.5 circle. The icon at 0.65 is larger than both circles, so it can extend
     * past them.
     */
    fun buildBubbleMarkerBranded(
        context: Context,
        drawable: Drawable?
    ): Bitmap? {
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat.getDrawable(context,
                    R.drawable.img_map_pin),
                color = context.resolveColorAttr(R.attr.accentOneColor),
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 1.2f
            ), MarkerLayer(
                drawable = ContextCompat
                    .getDrawable(context, R.drawable.shape_circle_solid_black_60dp),
                color = ContextCompat.getColor(context, R.color.white),
                centerX = 0.5f,
                centerY = 0.35f,
                fillRatio = 0.6f
            ), MarkerLayer(
                drawable = ContextCompat
                    .getDrawable(context, R.drawable.shape_circle_solid_black_60dp),
                color = ContextCompat.getColor(context,
                    context.resolveColorAttrToRes(R.attr.accentOneColor)),
                centerX = 0.5f,
                centerY = 0.35f,
                fillRatio = 0.5f
            ), MarkerLayer(
                drawable = drawable,
                color = 0,
                centerX = 0.5f,
                centerY = 0.35f,
                fillRatio = 0.65f
            )
        )
    }

    /**
     * Unlike the bubble markers, there is no white circle behind the icon. The icon is drawn
     * directly on the coloured pin.
     */
    fun buildGasStationMarker(
        context: Context,
        drawable: Drawable?,
        markerColor: Int
    ): Bitmap? {
        val bubbleShape = ContextCompat
            .getDrawable(context, R.drawable.img_map_pin)
        return buildLayeredMarker(
            MarkerLayer(
                drawable = bubbleShape,
                color = markerColor,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 1f
            ), MarkerLayer(
                drawable = drawable,
                color = 0,
                centerX = 0.5f,
                centerY = 0.35f,
                fillRatio = 0.47f
            )
        )
    }

    /**
     * mk_pin is rasterized at 70% of its intrinsic size. The icon centre (0.53, 0.27) is set
     * slightly right of and above the usual bubble icon position.
     */
    fun buildMechanicBubbleMarker(
        context: Context,
        drawable: Drawable?,
        markerColor: Int
    ): Bitmap? {
        return buildLayeredMarker(
            MarkerLayer(
                drawable = ContextCompat.getDrawable(context,
                    R.drawable.mk_pin),
                color = markerColor,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 0.7f
            ), MarkerLayer(
                drawable = drawable,
                color = 0,
                centerX = 0.53f,
                centerY = 0.27f,
                fillRatio = 0.3f,
            )
        )
    }

    /**
     * Specialized method to build bubble marker with specific icon
     * @param drawable: Main drawable of the marker, drawn over the bubble
     * @param markerColor: Color int of the marker bubble
     * @param iconResId: Drawable resource of the small icon drawn over [drawable]
     * @param iconColor: Color int of the icon, 0 keeps icon's original color
     * @param iconSize: Instance of [IconSize], selects the bubble shape
     */
    private fun buildBubbleMarkerWithIcon(
        context: Context,
        drawable: Drawable?,
        markerColor: Int,
        @DrawableRes iconResId: Int,
        iconColor: Int,
        iconSize: IconSize
    ): Bitmap? {
        // Each IconSize value has its own bubble drawable. The selected shape becomes the
        // background and sets the canvas size.
        val bubbleShape = when (iconSize) {
            IconSize.LARGE -> R.drawable.img_bubble_large
            IconSize.SMALL -> R.drawable.img_bubble_small
            IconSize.THUMB -> R.drawable.img_bubble_extra_small
        }.let { ContextCompat.getDrawable(context, it) }

        // Throws a NullPointerException if iconResId does not resolve, because getTintedDrawable
        // asserts non-null. An iconColor of 0 leaves the icon untinted.
        val tintedIcon = context.getTintedDrawable(iconResId, iconColor)

        // The small icon shares the main icon's centre and covers about a quarter of the canvas,
        // so it is drawn over the middle of drawable.
        return buildLayeredMarker(
            MarkerLayer(
                drawable = bubbleShape,
                color = markerColor,
                centerX = 0.5f,
                centerY = 0.5f,
                fillRatio = 1f
            ), MarkerLayer(
                drawable = drawable,
                color = 0,
                centerX = 0.5f,
                centerY = 0.45f,
                fillRatio = ICON_FILL_RATIO_DEFAULT
            ), MarkerLayer(
                drawable = tintedIcon,
                color = 0,
                centerX = 0.5f,
                centerY = 0.45f,
                fillRatio = 0.24f
            )
        )
    }

    /**CUSTOM IMAGE BUILDERS END */

    private class MarkerLayer(
        val drawable: Drawable?,
        @ColorInt val color: Int,
        @FloatRange(from = 0.0, to = 1.0) private val centerX: Float,
        @FloatRange(from = 0.0, to = 1.0) private val centerY: Float,
        @FloatRange(from = 0.0) val fillRatio: Float,
    ) {
        /**
         * Tint the drawable and bound it within the given canvas
         */
        internal fun buildDrawable(canvas: Canvas): Drawable? {
            // Tinting changes the drawable object itself. A drawable passed in is therefore
            // returned tinted, and a non-mutated resource drawable may carry the tint beyond this
            // call.
            return drawable?.let {
                if (color != Color.TRANSPARENT) {
                    DrawableCompat.setTint(it, color)
                }

                var cx = (canvas.width * centerX).toInt()
                var cy = (canvas.height * centerY).toInt()

                val bw = canvas.width
                val bh = canvas.height

                val rw = it.intrinsicWidth
                val rh = it.intrinsicHeight

                // These ratios give the drawable's aspect with the longer side set to 1. For
                // example, a 40x20 drawable gives ratioWW 1 and ratioHH 0.5, while a 20x40
                // drawable gives 0.5 and 1. A square gives 1 and 1.
                val ratioWW = when {
                    rw > rh -> 1f
                    else -> (rw.toFloat() / rh.toFloat())
                }
                val ratioHH = when {
                    rw >= rh -> (rh.toFloat() / rw.toFloat())
                    else -> 1f
                }
                // The canvas dimension is chosen from the longer side: width for wide drawables,
                // height otherwise (squares included). For example, on a 100x100 canvas a 40x20
                // drawable at 0.5 gets a maxSize of 50, half-width 25 and half-height
                // (25).toInt()/2 = 12. At centre (0.5, 0.35) its bounds are (25, 23, 75, 47).
                val maxSize = (when {
                    ratioWW > ratioHH -> bw
                    else -> bh
                }.toFloat() * fillRatio)
                val maxWidth = (maxSize * ratioWW).toInt() / 2
                val maxHeight = (maxSize * ratioHH).toInt() / 2

                // Keep the drawable inside the canvas
                if (cx - maxWidth < 0) cx = maxWidth else if (cx + maxWidth > bw) cx = bw - maxWidth
                // Clamping moves the centre, never the size. A drawable larger than the canvas
                // therefore still overflows on the far side.
                if (cy - maxHeight < 0) cy = maxHeight else if (cy + maxHeight > bh) cy = bh - maxHeight
                it.setBounds(cx - maxWidth, cy - maxHeight, cx + maxWidth, cy + maxHeight)
                return it
            }
        }
    }

    /**
     * Each event type maps to its drawable. buildTripEventMarker tints that drawable white and
     * draws it over the pin.
     */
    enum class EventIcon(val drawableResId: Int) {
        ACCEL(R.drawable.ic_rapid_accel),
        BRAKE(R.drawable.ic_harsh_brakes),
        CORNERING(R.drawable.ic_cornering),
        SPEEDING(R.drawable.ic_spd_over_time),
        IDLE(R.drawable.ic_idling),
    }

    /**
     * Build layered bitmap with the first [MarkerLayer] as background and the rest as nullable overlays
     * @see MarkerLayer
     */
    private fun buildLayeredMarker(vararg markerLayers: MarkerLayer): Bitmap? {
        // Returns null when there are no layers or when the first layer's drawable is null. The
        // return inside apply exits buildLayeredMarker itself, because apply is inline.
        when {
            markerLayers.isEmpty() -> return null
            else -> {
                val bg = markerLayers.first().apply {
                    if (drawable == null) {
                        return null
                    }
                }
                // The background's fillRatio scales its intrinsic size, and that pixel size
                // becomes the canvas every overlay measures against.
                val bgBitmap = getBitmapFromDrawable(bg.drawable!!, bg.color, bg.fillRatio)
                // Overlays are drawn on a mutable copy, never on the bitmap that
                // getBitmapFromDrawable returned. For a BitmapDrawable, that bitmap is the
                // drawable's own, so drawing on it directly would alter the caller's bitmap. A
                // Canvas also needs a mutable bitmap.
                val bitmap = bgBitmap.copy(bgBitmap.config, true)
                val canvas = Canvas(bitmap)
                // Overlays are drawn in list order, so later layers cover earlier ones. The !!
                // below cannot fail, because buildDrawable returns null only for a null drawable,
                // and those are filtered out first.
                markerLayers
                    .drop(1) // Drop first, which treat as background
                    .filter {
                        it.drawable != null
                    }.map {
                        it.buildDrawable(canvas)
                    }.forEach {
                        it!!.draw(canvas)
                    }
                return bitmap
            }
        }
    }

    /**
     * Return bitmap from drawable
     * @param colorInt: Color int of the marker bubble, 0 keeps drawable's original color
     */
    private fun getBitmapFromDrawable(
        drawableObj: Drawable,
        @ColorInt colorInt: Int,
        fillRatio: Float = 1f
    ): Bitmap {
        // A colour of 0 (Color.TRANSPARENT) skips tinting and keeps the drawable's own colours.
        if (colorInt != Color.TRANSPARENT) {
            DrawableCompat.setTint(drawableObj, colorInt)
        }
        // A BitmapDrawable returns its wrapped bitmap as is. Neither fillRatio nor the tint set
        // above is applied to those pixels.
        return if (drawableObj is BitmapDrawable) {
            drawableObj.bitmap
        } else {
            val drawable = DrawableCompat.wrap(drawableObj).mutate()
            // Sizes round to the nearest pixel. For example, a 60px drawable at 1.2 gives 72px. A
            // rounded size of 0 or less makes createBitmap throw IllegalArgumentException.
            val w = Math.round(drawable.intrinsicWidth * fillRatio)
            val h = Math.round(drawable.intrinsicHeight * fillRatio)
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The drawable fills the whole bitmap, so a fillRatio other than 1 scales it rather
            // than cropping it.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bitmap
        }
    }

    /**
     * Throws a NullPointerException if drawableRes does not resolve. The drawable is rasterized at
     * its intrinsic size, and a colorFilter of 0 leaves it untinted.
     */
    fun getBitmapFromDrawableRes(
        context: Context,
        @DrawableRes drawableRes: Int,
        colorFilter: Int
    ): Bitmap {
        val drawable = ContextCompat.getDrawable(context, drawableRes)!!
        return getBitmapFromDrawable(drawable, colorFilter)
    }

    /**
     * Return tinted drawable
     * @param colorInt: Color int of the maker bubble, e.g Color.Blue, (0x[R.color.X]))
     */
    private fun Context.getTintedDrawable(
        @DrawableRes icon: Int,
        @ColorInt colorInt: Int
    ): Drawable {
        // The wrapped drawable is tinted through DrawableCompat unless colorInt is 0. An
        // unresolvable icon throws a NullPointerException.
        return ContextCompat.getDrawable(this, icon)!!.let {
            val wrapDrawable = DrawableCompat.wrap(it)
            when (colorInt) {
                Color.TRANSPARENT -> wrapDrawable
                else -> wrapDrawable.also { wrapped -> DrawableCompat.setTint(wrapped, colorInt) }
            }
        }
    }

    /**
     * Build gas station marker
     * @param mirrorMarker: Flips the marker image horizontally
     */
    fun buildGasStationPinMarker(
        context: Context, markerColor: Int, text: String, selected: Boolean = false,
        mirrorMarker: Boolean = false
    ): Bitmap {
        val outlineDrawable = DrawableCompat
            .wrap(ContextCompat
                .getDrawable(context, R.drawable.ic_gas_station_bubble_outline_black_24dp)!!)
        val containerDrawable = DrawableCompat
            .wrap(ContextCompat
                .getDrawable(context, R.drawable.ic_gas_station_bubble_filled_black_24dp)!!)

        // A markerColor of 0 leaves both drawables untinted in either state. Otherwise the outline
        // always takes markerColor, and the fill is markerColor when selected or white when not.
        when (markerColor) {
            Color.TRANSPARENT -> {
                // Do nothing
            }
            else -> {
                when (selected) {
                    true -> {
                        DrawableCompat.setTint(outlineDrawable, markerColor)
                        DrawableCompat.setTint(containerDrawable, markerColor)
                    }
                    else -> {
                        DrawableCompat.setTint(outlineDrawable, markerColor)
                        DrawableCompat.setTint(
                            containerDrawable,
                            context.resolveColorRes(
                                android.R.color.white
                            )
                        )
                    }
                }
            }
        }

        val inflater = LayoutInflater.from(context)
        val markerLayout =
            inflater.inflate(R.layout.view_map_gas_station_marker_text, null) as FrameLayout
        markerLayout.findViewById<TextView>(R.id.txt_info).apply {
            this.text = text
            // Text is white on the coloured fill when selected. When not selected it uses the
            // theme's statusOneColor on the white fill.
            this.textColor = when (selected) {
                true -> context.resolveColorRes(android.R.color.white)
                else -> context.resolveColorAttr(R.attr
                    .statusOneColor)
            }
        }

        markerLayout.findViewById<DynamicImageView>(R.id.img_background).setImageDrawable(
            containerDrawable
        )
        markerLayout.findViewById<DynamicImageView>(R.id.img_outline).setImageDrawable(
            outlineDrawable
        )

        if (mirrorMarker) {
            // A negative scaleX mirrors the container around its pivot. Only img_container is
            // flipped, not the rest of the layout.
            markerLayout.findViewById<View>(R.id.img_container).scaleX = -1.0f
        }

        // EXACTLY specs force the root to the fixed pin size whatever its content wants. measure
        // and then layout must both run before draw, or the detached view has no size.
        markerLayout.measure(
            View.MeasureSpec.makeMeasureSpec(
                UtilityViewUtils.dpToPx(context.resources, TEXT_PIN_WIDTH_DP.toFloat()).toInt(),
                View.MeasureSpec.EXACTLY
            ), View.MeasureSpec.makeMeasureSpec(
                UtilityViewUtils.dpToPx(context.resources, TEXT_PIN_HEIGHT_DP.toFloat()).toInt(),
                View.MeasureSpec.EXACTLY
            )
        )

        val w = markerLayout.measuredWidth
        val h = markerLayout.measuredHeight

        markerLayout.layout(0, 0, w, h)

        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        with(Canvas(bitmap)) {
            markerLayout.draw(this)
        }

        return bitmap
    }

    /**
     * Build selected gas station marker
     * @param mirrorMarker: Flips the marker image horizontally
     */
    fun buildGasStationSelectedPinMarker(
        context: Context, markerColor: Int, text: String, selected: Boolean = false,
        mirrorMarker: Boolean = false
    ): Bitmap {
        val containerDrawable = DrawableCompat
            .wrap(ContextCompat
                .getDrawable(context, R.drawable.ic_gas_station_selected_bubble_filled)!!)

        // A markerColor of 0 leaves the fill untinted. Otherwise the fill is markerColor when
        // selected and white when not, as in the unselected pin.
        when (markerColor) {
            Color.TRANSPARENT -> {
                // Do nothing
            }
            else -> {
                when (selected) {
                    true -> {
                        DrawableCompat.setTint(containerDrawable, markerColor)
                    }
                    else -> {
                        DrawableCompat.setTint(
                            containerDrawable,
                            context.resolveColorRes(
                                android.R.color.white
                            )
                        )
                    }
                }
            }
        }

        val inflater = LayoutInflater.from(context)
        val markerLayout =
            inflater.inflate(R.layout.view_map_gas_station_marker_text_selected, null) as FrameLayout
        markerLayout.findViewById<TextView>(R.id.txt_info).apply {
            this.text = text
            this.textColor = when (selected) {
                true -> context.resolveColorRes(android.R.color.white)
                else -> context.resolveColorAttr(R.attr
                    .statusOneColor)
            }
        }

        markerLayout.findViewById<DynamicImageView>(R.id.img_background).setImageDrawable(
            containerDrawable
        )

        if (mirrorMarker) {
            markerLayout.findViewById<View>(R.id.img_container).scaleX = -1.0f
        }

        markerLayout.measure(
            View.MeasureSpec.makeMeasureSpec(
                UtilityViewUtils.dpToPx(context.resources, 75f).toInt(),
                View.MeasureSpec.EXACTLY
            ), View.MeasureSpec.makeMeasureSpec(
                UtilityViewUtils.dpToPx(context.resources, 75f).toInt(),
                View.MeasureSpec.EXACTLY
            )
        )

        val w = markerLayout.measuredWidth
        val h = markerLayout.measuredHeight

        markerLayout.layout(0, 0, w, h)

        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        with(Canvas(bitmap)) {
            markerLayout.draw(this)
        }

        return bitmap
    }

}
