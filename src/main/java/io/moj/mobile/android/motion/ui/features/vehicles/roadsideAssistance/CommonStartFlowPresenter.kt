/*
 * Fills a step's title, message, optional link and two answer buttons from the string resources of
 * a screen type, then sends taps on them to one listener. The presenter is the click handler for
 * all three views, so onClick tells them apart by view id and calls the matching listener method.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance

import android.view.View
import android.widget.Button
import android.widget.TextView
import io.moj.mobile.android.motion.R

/**
 * Shows the question of a roadside service step (the texts of [screenType]) and reports which
 * answer, or the link, was tapped. A step without a link (0) hides it.
 */
class CommonStartFlowPresenter(
    view: View,
    screenType: CommonStartFlowFragment.SimilarScreenType,
    private val listener: OnOptionsClickListener
) : View.OnClickListener {

    interface OnOptionsClickListener {
        fun onFirstOptionClicked()
        fun onSecondOptionClicked()
        fun onLinkClicked()
    }

    init {
        view.findViewById<TextView>(R.id.txt_title).setText(screenType.screenTitleResId)
        view.findViewById<TextView>(R.id.txt_message).setText(screenType.screenMsgResId)
        view.findViewById<TextView>(R.id.txt_link).apply {
            // A link resource id of 0 means no link. The hidden link then gets no click listener,
            // so onLinkClicked fires only when link text was set.
            if (screenType.screenLinkResId != 0) {
                setText(screenType.screenLinkResId)
                visibility = View.VISIBLE
                setOnClickListener(this@CommonStartFlowPresenter)
            } else {
                visibility = View.GONE
            }
        }
        view.findViewById<Button>(R.id.btn_option_1).apply {
            setText(screenType.screenOption1ResId)
            setOnClickListener(this@CommonStartFlowPresenter)
        }
        view.findViewById<Button>(R.id.btn_option_2).apply {
            setText(screenType.screenOption2ResId)
            setOnClickListener(this@CommonStartFlowPresenter)
        }
    }

    override fun onClick(v: View) {
        // Taps from any other view id are ignored.
        when (v.id) {
            R.id.btn_option_1 -> listener.onFirstOptionClicked()
            R.id.btn_option_2 -> listener.onSecondOptionClicked()
            R.id.txt_link -> listener.onLinkClicked()
        }
    }
}
