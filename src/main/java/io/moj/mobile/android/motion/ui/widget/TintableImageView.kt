package io.moj.mobile.android.motion.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view whose colour filter follows its drawable state through a ColorStateList (an icon
 * that turns to the accent colour while its field is activated).
 */
class TintableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var tint: ColorStateList? = null

    fun setColorFilter(tint: ColorStateList?) {
        this.tint = tint
        applyTint()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        applyTint()
    }

    private fun applyTint() {
        val tint = tint
        if (tint == null) clearColorFilter() else setColorFilter(tint.getColorForState(drawableState, tint.defaultColor))
    }
}
