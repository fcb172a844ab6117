/*
 * Builds a presenter for a container's right-hand action button. The Builder collects the label,
 * the starting enabled state and the listener. build either reuses a button tagged earlier in the
 * container or adds a new one, then sets it up. The presenter keeps only that button, so later
 * calls can enable or disable it.
 */
package io.moj.mobile.android.motion.ui.shared

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes

/**
 * The action bar at the bottom of a detail screen: a right-hand button with its label and click
 * listener. The button is added to the (empty) container once and found again by its tag.
 */
class BottomViewPresenter private constructor(
    private val rightButton: TextView?
) {

    interface OnRightButtonClickListener {
        fun onRightButtonClicked()
    }

    fun enableRight(enabled: Boolean) {
        rightButton?.isEnabled = enabled
    }

    class Builder(private val container: View) {
        @StringRes
        private var rightTextRes = 0
        private var rightDisabled = false
        private var rightListener: OnRightButtonClickListener? = null

        /**
         * The right button shows [textRes]; [disabled] makes it start disabled (see enableRight).
         */
        fun withRightButton(@StringRes textRes: Int, disabled: Boolean, listener: OnRightButtonClickListener?): Builder {
            rightTextRes = textRes
            rightDisabled = disabled
            rightListener = listener
            return this
        }

        fun build(): BottomViewPresenter {
            var button: TextView? = null
            // A label resource of 0 means no right button was asked for. The presenter then holds
            // null and enableRight does nothing.
            if (rightTextRes != 0) {
                button = findOrAddRightButton()
                button?.apply {
                    setText(rightTextRes)
                    isEnabled = !rightDisabled
                    visibility = View.VISIBLE
                    val listener = rightListener
                    // A null listener also clears any listener that an earlier build left on a
                    // reused button.
                    setOnClickListener(if (listener == null) null else View.OnClickListener { listener.onRightButtonClicked() })
                }
            }
            return BottomViewPresenter(button)
        }

        private fun findOrAddRightButton(): TextView? {
            // findViewWithTag checks the container and all its descendants, so a second build on
            // the same container reuses the button instead of adding another.
            container.findViewWithTag<TextView>(TAG_RIGHT_BUTTON)?.let { return it }
            // A container that is not a ViewGroup and has no tagged view cannot take a button, so
            // the presenter is built without one.
            val group = container as? ViewGroup ?: return null
            return Button(container.context).also {
                it.tag = TAG_RIGHT_BUTTON
                val params = if (group is LinearLayout) {
                    // In a horizontal LinearLayout, a width of 0 with weight 1 lets the button
                    // take the space the other children leave.
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                } else {
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                group.addView(it, params)
            }
        }
    }

    companion object {
        private const val TAG_RIGHT_BUTTON = "BottomViewPresenter.right"
    }
}
