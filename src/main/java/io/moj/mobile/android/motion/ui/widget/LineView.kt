/*
 * Custom View that draws one solid or dashed line across its padded content area, either
 * horizontally or vertically. Colour, dash width, gap and orientation come from XML attributes.
 * Every constructor runs init, which reads the attributes once. onDraw sets the stroke width to
 * the full cross-axis thickness of the content area. A dashed line is drawn from a cached array of
 * segment endpoints that is rebuilt only when the line length changes.
 */
package io.moj.mobile.android.motion.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.annotation.IntDef

import io.moj.mobile.android.motion.R

import kotlin.math.min

class LineView : View {

    /**
     * Created in init, which every constructor calls, so the !! uses in onDraw hold.
     */
    private var paint: Paint? = null
    /**
     * Dash length and gap in pixels; a gap of 0 draws a solid line whatever dashWidth is.
     */
    private var dashWidth = 0f
    private var dashGap = 0f
    /**
     * The line length the cached points were built for; null until the first dashed draw.
     */
    private var lastLength: Float? = null
    /**
     * Four floats per dash (x0, y0, x1, y1), relative to the line start, in the layout drawLines
     * expects.
     */
    private var points: FloatArray? = null
    @Orientation
    private var orientation: Int = 0

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        paint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        val a = context.obtainStyledAttributes(attrs, R.styleable.LineView, defStyle, 0)

        try {
            // A value of 0, whether unset or explicitly transparent, falls back to android:color
            // and then to black.
            var lineColor = a.getColor(R.styleable.LineView_android_lineColor, 0)
            if (lineColor == 0) {
                lineColor = a.getColor(R.styleable.LineView_android_color, Color.BLACK)
            }
            paint!!.color = lineColor
            dashWidth = a.getDimensionPixelSize(R.styleable.LineView_dashWidth, 0).toFloat()
            dashGap = a.getDimensionPixelSize(R.styleable.LineView_dashGap, 0).toFloat()
            // Defaults to HORIZONTAL when the attribute is absent.
            @Orientation val orientation = a.getInt(R.styleable.LineView_android_orientation, HORIZONTAL)
            this.orientation = orientation
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val horizontal = orientation == HORIZONTAL
        val pl = paddingLeft
        val pr = paddingRight
        val pt = paddingTop
        val pb = paddingBottom

        val dx = width - pr - pl
        val dy = height - pt - pb
        // Nothing is drawn when padding leaves no content area.
        if (dx <= 0 || dy <= 0) return

        // The stroke fills the whole thickness; for example, a 100x4 px horizontal view with no
        // padding gets a 4 px stroke centred at y = 2.
        paint!!.strokeWidth = if (horizontal) dy.toFloat() else dx.toFloat()

        if (dashGap == 0f) {
            if (horizontal) {
                val cy = pt + dy / 2f
                canvas.drawLine(pl.toFloat(), cy, (pl + dx).toFloat(), cy, paint!!)
            } else {
                val cx = pl + dx / 2f
                canvas.drawLine(cx, pt.toFloat(), cx, (pt + dy).toFloat(), paint!!)
            }
        } else {
            val length = (if (horizontal) dx else dy).toFloat()
            // Dash points are only rebuilt when the line length changes
            if (lastLength == null || lastLength != length) {
                lastLength = length
                // Whole dash periods times 4 floats. For length 100, dash 6 and gap 4, this gives
                // 10 dashes and 40 floats. A length shorter than one period gives an empty array,
                // and nothing is drawn.
                points = FloatArray((lastLength!! / (dashWidth + dashGap)).toInt() * 4)

                // The per-dash extent lies along x for a horizontal line and along y for a
                // vertical one.
                val startX = if (horizontal) dashWidth else 0f
                val startY = if (horizontal) 0f else dashWidth
                var startPointX = 0f
                var startPointY = 0f
                run {
                    var i = 0
                    // Fills every dash except the last, leaving the final 4 slots for the clamped
                    // dash written below.
                    while (i < points!!.size - 4) {
                        points!![i] = startPointX
                        points!![i + 1] = startPointY
                        points!![i + 2] = startPointX + startX
                        points!![i + 3] = startPointY + startY
                        if (horizontal) {
                            startPointX += dashWidth + dashGap
                        } else {
                            startPointY += dashWidth + dashGap
                        }
                        i += 4
                    }
                }
                // The last dash has its end clamped to the content size; in the example above, it
                // starts at 90 and ends at min(96, 100) = 96.
                if (points!!.isNotEmpty()) {
                    val lastIndex = points!!.size - 1
                    points!![lastIndex - 3] = startPointX
                    points!![lastIndex - 2] = startPointY
                    points!![lastIndex - 1] = min(startPointX + startX, dx.toFloat())
                    points!![lastIndex] = min(startPointY + startY, dy.toFloat())
                }
            }
            // Moves the origin to the start of the centre line so that the origin-relative points
            // need no padding or centring; restore undoes the move.
            canvas.save()
            if (horizontal) {
                canvas.translate(pl.toFloat(), pt + dy / 2f)
            } else {
                canvas.translate(pl + dx / 2f, pt.toFloat())
            }
            canvas.drawLines(points!!, paint!!)
            canvas.restore()
        }
    }

    companion object {
        /**
         * Same values as the android:orientation enum: horizontal is 0 and vertical is 1.
         */
        const val HORIZONTAL = 0
        const val VERTICAL = 1
        @IntDef(HORIZONTAL, VERTICAL)
        @Retention(AnnotationRetention.SOURCE)
        annotation class Orientation
    }
}
