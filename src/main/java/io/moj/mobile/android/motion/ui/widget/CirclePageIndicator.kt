/*
 * Draws one filled circle per page in a centred row, filling the current page's dot with the
 * theme's accent colour and the others with a faded copy of it. The page count comes from the
 * pager's adapter, else from pageCountDefault. setViewPager subscribes to page changes and to
 * adapter data changes so that both redraw the view. onMeasure and onDraw share the same geometry
 * (radius, spacing and count), so the measured width always fits the drawn row.
 */
package io.moj.mobile.android.motion.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import io.moj.mobile.android.motion.R

/**
 * A row of dots, one per page, the current page's dot filled. It follows a ViewPager
 * ([setViewPager]); without one it shows [pageCountDefault] dots and is moved with
 * [onPageSelected].
 */
class CirclePageIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), ViewPager.OnPageChangeListener {

    /**
     * Sizes are in dp turned into pixels; at density 2 the radius is 8 px and the gap between dots
     * is 16 px.
     */
    private val density = resources.displayMetrics.density
    private val radius = 4 * density
    private val spacing = 8 * density

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = themeColor(R.attr.accentOneColor, Color.DKGRAY)
    }
    /**
     * Same colour as the filled dot, but with alpha 0x66 (about 40% opacity).
     */
    private val pagePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.argb(0x66, Color.red(fillPaint.color), Color.green(fillPaint.color), Color.blue(fillPaint.color))
    }

    private var viewPager: ViewPager? = null

    /**
     * Kept so the observer can be unregistered from the previous adapter when another pager is
     * set.
     */
    private var observedAdapter: PagerAdapter? = null
    private val dataSetObserver = object : android.database.DataSetObserver() {
        override fun onChanged() = invalidate()
    }

    /** The number of dots while no ViewPager (or no adapter) gives one. */
    var pageCountDefault: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    var currentPage: Int = 0
        private set

    val pageCount: Int
        get() = viewPager?.adapter?.count ?: pageCountDefault

    fun setViewPager(viewPager: ViewPager) {
        // Detaches from any earlier pager first, so one indicator never follows two pagers.
        this.viewPager?.removeOnPageChangeListener(this)
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(this)
        observedAdapter?.unregisterDataSetObserver(dataSetObserver)
        observedAdapter = viewPager.adapter
        observedAdapter?.registerDataSetObserver(dataSetObserver)
        currentPage = viewPager.currentItem
        invalidate()
    }

    override fun onPageSelected(position: Int) {
        currentPage = position
        invalidate()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = pageCount
        // With 3 pages at density 2 this gives 3*16 + 2*16 = 80 px plus padding; coerceAtLeast
        // stops 0 pages from subtracting one spacing.
        val desiredWidth = (paddingLeft + paddingRight + count * 2 * radius + (count - 1).coerceAtLeast(0) * spacing).toInt()
        // One extra pixel makes up for the truncation done by toInt.
        val desiredHeight = (paddingTop + paddingBottom + 2 * radius).toInt() + 1
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = pageCount
        if (count <= 0) return
        val rowWidth = count * 2 * radius + (count - 1) * spacing
        // Centres the row in the padded width and adds radius to reach the first dot's centre.
        // With a width of 100, no padding and a row width of 80: 10 + 8 = 18, then 50 and 82.
        val startX = paddingLeft + (width - paddingLeft - paddingRight - rowWidth) / 2 + radius
        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until count) {
            val x = startX + i * (2 * radius + spacing)
            // If currentPage is outside 0 until count, every dot is drawn faded.
            canvas.drawCircle(x, centerY, radius, if (i == currentPage) fillPaint else pagePaint)
        }
    }

    /**
     * Follows references and accepts only a literal colour int; any other resolved type, or a
     * missing attribute, gives the fallback.
     */
    private fun themeColor(attr: Int, fallback: Int): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true) && value.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
            value.type <= TypedValue.TYPE_LAST_COLOR_INT) value.data else fallback
    }
}
