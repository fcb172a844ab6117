package io.moj.mobile.android.motion.ui.home

import android.view.View
import io.moj.mobile.android.motion.R

/**
 * The buttons over the top of the home map: the navigation menu and the vehicle selector.
 */
class HomeToolbarPresenter(private val root: View, private val listener: OnClickListener) {

    interface OnClickListener {
        fun onMenuClicked()
        fun onSelectionClicked()
    }

    private val initialTopPadding = root.paddingTop

    init {
        root.findViewById<View>(R.id.btn_menu).setOnClickListener { listener.onMenuClicked() }
        root.findViewById<View>(R.id.btn_selector).setOnClickListener { listener.onSelectionClicked() }
    }

    /**
     * Keeps the buttons below a display cutout; the padding is in pixels.
     */
    fun setCutoutTopPadding(cutoutTopPadding: Int) {
        root.setPadding(root.paddingLeft, initialTopPadding + cutoutTopPadding, root.paddingRight, root.paddingBottom)
    }
}
