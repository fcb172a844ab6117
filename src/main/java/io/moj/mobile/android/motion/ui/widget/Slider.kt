package io.moj.mobile.android.motion.ui.widget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * A slider over the whole values 0..max (android:max, 100 by default). It reports each move with
 * both positions (0..1) and values, whether the user made it, and the value the user let go at.
 * A [ValueDescriptionProvider] gives the text read out for a value (its state description).
 */
class Slider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.seekBarStyle
) : AppCompatSeekBar(context, attrs, defStyleAttr), SeekBar.OnSeekBarChangeListener {

    interface ValueDescriptionProvider {
        fun getDescription(value: Int): String
    }

    interface OnPositionChangeListener {
        fun onPositionChanged(view: Slider, fromUser: Boolean, oldPos: Float, newPos: Float, oldValue: Int, newValue: Int)

        /** The user let go of the slider at [newValue]. */
        fun onPositionSettled(view: Slider, newValue: Int)
    }

    private var valueDescriptionProvider: ValueDescriptionProvider? = null
    private var onPositionChangeListener: OnPositionChangeListener? = null
    private var lastValue = progress

    init {
        super.setOnSeekBarChangeListener(this)
    }

    fun setValueDescriptionProvider(provider: ValueDescriptionProvider?) {
        valueDescriptionProvider = provider
        describe(progress)
    }

    fun setOnPositionChangeListener(listener: OnPositionChangeListener?) {
        onPositionChangeListener = listener
    }

    fun getValue(): Int = progress

    fun setValue(value: Int, animation: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) setProgress(value, animation) else progress = value
        // A listener set now is not told of this move, but the next one starts from here.
        lastValue = progress
        describe(progress)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val oldValue = lastValue
        lastValue = progress
        describe(progress)
        onPositionChangeListener?.onPositionChanged(this, fromUser, position(oldValue), position(progress), oldValue, progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        onPositionChangeListener?.onPositionSettled(this, progress)
    }

    private fun position(value: Int): Float = if (max > 0) value.toFloat() / max else 0f

    private fun describe(value: Int) {
        val description = valueDescriptionProvider?.getDescription(value) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) stateDescription = description else contentDescription = description
    }
}
