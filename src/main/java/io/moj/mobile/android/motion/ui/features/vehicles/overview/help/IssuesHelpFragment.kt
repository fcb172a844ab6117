/*
 * Shows a fixed explanation of trouble codes on the shared help layout. Its title and heading both
 * use the same string resource.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.SettingsFragment

/**
 * Explains diagnostic trouble codes; opened from the help item of the DTC list.
 */
class IssuesHelpFragment : SettingsFragment() {

    /**
     * SettingsFragment reads this resource to title the screen.
     */
    override val titleResId: Int
        get() = R.string.vehicle_overview_dtc_help_title

    /**
     * Reuses fragment_car_status_help. Only the title and text are set here, so the detail line
     * stays as the layout defines it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_car_status_help, container, false)
        view.findViewById<TextView>(R.id.txt_help_title).setText(R.string.vehicle_overview_dtc_help_title)
        view.findViewById<TextView>(R.id.txt_help_text).setText(R.string.vehicle_overview_dtc_help_text)
        return view
    }

    companion object {
        /**
         * Takes no arguments, because the content does not depend on any vehicle.
         */
        fun newInstance(): IssuesHelpFragment = IssuesHelpFragment()
    }
}
