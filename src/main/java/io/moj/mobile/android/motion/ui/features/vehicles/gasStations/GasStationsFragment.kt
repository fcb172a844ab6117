package io.moj.mobile.android.motion.ui.features.vehicles.gasStations

/**
 * Common interface for [GasStationsListFragment] and [GasStationsMapFragment]
 */
interface GasStationsFragment {
    /**
     * Called when user clicks a close button
     */
    fun onClose()

    /**
     * Shows the dialog for picking a search location
     */
    fun showLocationPickerDialog()

    /**
     * Called when user clicks an (Map/List) toggle button
     */
    fun onToggleViewClicked()
}
