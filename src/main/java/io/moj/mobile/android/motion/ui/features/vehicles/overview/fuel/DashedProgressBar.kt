/*
 * Draws a progress bar as a column or row of rounded dashes and fills as many dashes as the 0–100
 * progress value covers. init reads orientation, dash count, dash size, gap, colours and initial
 * progress from XML attributes. onMeasure sizes the view from the dash stack, and onDraw paints
 * each dash as filled or empty using getFilledDashCount. setProgress and setFillColor store the
 * new value and call invalidate, so callers can change them at any time and read the filled count
 * back straight away.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.fuel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.content.res.TypedArray
import android.view.View

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import io.moj.mobile.android.motion.R
import io.moj.mobile.module.utility.android.view.ViewUtils

class DashedProgressBar : View {

    companion object {
        val VERTICAL = 1
        val HORIZONTAL = 0

        private const val MAX_PROGRESS = 100
        private const val DEFAULT_DASH_COUNT = 6
        private const val DEFAULT_CORNERS_DP = 1f
        private const val DEFAULT_WIDTH_DP = 16f

        private const val DEFAULT_PROGRESS = 0f
    }

    /**
     * This is only set in init, from the orientation attribute, and defaults to VERTICAL; any
     * value other than VERTICAL is drawn as horizontal.
     */
    var orientation: Int = VERTICAL
        private set

    private lateinit var paint: Paint
    private lateinit var rect: RectF
    private var progress: Float = DEFAULT_PROGRESS
    private var dashCount: Int = DEFAULT_DASH_COUNT
    private var dashWidth: Float = 0f
    private var dashGap: Float = 0f
    private var dashCorners: Float = 0f
    private var fillColor = 0
    private var emptyColor = 0

    fun setFillColor(@ColorInt fillColor: Int) {
        this.fillColor = fillColor
        invalidate()
    }

    fun getFillColor(): Int {
        return fillColor
    }

    fun getEmptyColor(): Int {
        return emptyColor
    }

    fun getDashCount(): Int {
        return dashCount
    }

    /**
     * Returns the number of dash segments to highlight based on `progress`
     */
    fun getFilledDashCount(): Int {
        // Each dash covers an equal share of 100. With 6 dashes the share is about 16.67, so
        // progress 40 lands in the third band (33.33, 50] and yields 3.
        val increment: Float = MAX_PROGRESS.toFloat().div(dashCount)
        if (increment == 0f) return 0

        // Bands are open at the bottom, so progress of 0 or below matches none and falls through.
        // The last band has no upper bound, so progress above 100 fills every dash.
        for (n in 1..dashCount) {
            val step: Float = (n - 1) * increment
            val nextStep: Float = if (n == dashCount) Float.MAX_VALUE else n * increment
            val progress: Float = progress
            if (progress > step && progress <= nextStep)
                return n
        }

        return 1 // Default value (0 should never be returned)
    }

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    private fun init(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) {
        orientation = VERTICAL
        dashCount = DEFAULT_DASH_COUNT
        progress = DEFAULT_PROGRESS
        dashCorners = ViewUtils.dpToPx(context.resources, DEFAULT_CORNERS_DP)

        val a: TypedArray = context.obtainStyledAttributes(
            attrs, R.styleable.DashedProgressBar, defStyleAttr, 0
        )

        try {
            val typedValue = TypedValue()
            // The theme's colorPrimary is looked up only to supply the default fill colour below.
            context.theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
            orientation = a.getInteger(R.styleable.DashedProgressBar_orientation, orientation)
            // The count is clamped to at least 1, so the share per dash and the loops in onMeasure
            // and onDraw always have a dash to work with.
            dashCount = Math.max(
                1,
                a.getInteger(R.styleable.DashedProgressBar_dashCount, dashCount)
            )
            dashWidth = a.getDimensionPixelSize(
                R.styleable.DashedProgressBar_dashWidth,
                ViewUtils.dpToPx(context.resources, 6f).toInt()
            ).toFloat()
            dashGap = a.getDimensionPixelSize(
                R.styleable.DashedProgressBar_dashGap,
                ViewUtils.dpToPx(context.resources, 4f).toInt()
            ).toFloat()
            progress = a.getFloat(R.styleable.DashedProgressBar_progress, progress)
            fillColor = a.getColor(
                R.styleable.DashedProgressBar_dashFillColor,
                ContextCompat.getColor(context, typedValue.resourceId)
            )
            emptyColor = a.getColor(
                R.styleable.DashedProgressBar_dashEmptyColor,
                ContextCompat.getColor(context, R.color.dark_white)
            )
        } finally {
            a.recycle()
        }

        paint = Paint()
        rect = RectF()

        // This goes through setProgress so the view is invalidated with the parsed progress.
        setProgress(progress)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val orientation = orientation
        // This is the length of the dash stack. With 6 dashes of 6dp and 4dp gaps it is 36 + 20 =
        // 56dp, plus top and bottom padding whatever the orientation.
        var dashHeight = (dashCount * dashWidth + (dashCount - 1) * dashGap).toInt()
        dashHeight += paddingTop + paddingBottom

        // The cross-axis thickness is fixed at 16dp plus left and right padding. The dashWidth
        // attribute only sets each dash's extent along the stack.
        var dashWidth = (DEFAULT_WIDTH_DP
            ).let { ViewUtils.dpToPx(resources, it).toInt() }
        dashWidth += paddingLeft + paddingRight

        val height: Int
        val width: Int
        // After the swaps here and in setMeasuredDimension, a vertical bar measures the 16dp
        // thickness wide and the stack length tall, and a horizontal bar the reverse.
        if (orientation == VERTICAL) {
            width = dashHeight
            height = dashWidth
        } else {
            width = dashWidth
            height = dashHeight
        }

        setMeasuredDimension(
            ViewUtils.calcMeasureSize(height, widthMeasureSpec),
            ViewUtils.calcMeasureSize(width, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        var x1 = paddingLeft.toFloat()
        var y1 = paddingTop.toFloat()
        // Each dash spans the padded cross axis and is dashWidth long along the stack.
        var x2: Float = if (orientation == VERTICAL) {
            measuredWidth.toFloat() - paddingRight
        } else {
            x1 + dashWidth
        }
        var y2: Float = if (orientation == VERTICAL) {
            y1 + dashWidth
        } else {
            (measuredHeight - paddingBottom).toFloat()
        }
        val progressDashes: Int = getFilledDashCount()
        for (i in 0 until dashCount) {
            if (orientation == VERTICAL) {
                // Vertical bars fill from the bottom. With 6 dashes and 2 filled, indices 0–3 at
                // the top are empty and 4–5 are filled.
                paint.color = if (i < dashCount - progressDashes) emptyColor else fillColor
            } else {
                // Horizontal bars fill from the left.
                paint.color = if (i < progressDashes) fillColor else emptyColor
            }
            // Sets the left, top, right and bottom of the reused rect.
            rect[x1, y1, x2] = y2
            canvas.drawRoundRect(rect, dashCorners, dashCorners, paint)
            if (orientation == VERTICAL) {
                y1 += dashGap + dashWidth
                y2 += dashGap + dashWidth
            } else {
                x1 += dashGap + dashWidth
                x2 += dashGap + dashWidth
            }
        }
    }

    fun setProgress(progress: Float) {
        this.progress = progress
        invalidate()
    }
}
