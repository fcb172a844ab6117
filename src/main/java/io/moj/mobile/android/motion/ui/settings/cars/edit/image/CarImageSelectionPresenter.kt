/*
 * Drives a color-picker screen: a four-column grid lists color assets, and picking one loads that
 * asset's image into the vehicle preview through Picasso. Callers pass the colors to displayColors
 * before calling displayCurrentColor, because the preselection searches the adapter's current
 * items. The continue button and skip() both hand the adapter's selected item to the Listener, and
 * do nothing when nothing is selected.
 */
package io.moj.mobile.android.motion.ui.settings.cars.edit.image

import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.fuelapi.ColorAsset
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.ui.shared.RemoveFuelApiSignatureTarget
import io.moj.mobile.android.motion.util.extension.app

import org.koin.android.ext.android.getKoin

/**
 * "Vehicle Color" screen of "Edit Car" wizard.
 */
class CarImageSelectionPresenter(
    val root: View,
    private val listener: Listener
) : CarImageSelectionAdapter.Listener,
    View.OnClickListener {

    private val imageVehicle: ImageView = root.findViewById(R.id.image_vehicle)
    private val btnContinue: Button = root.findViewById(R.id.btn_next)
    private val colorList: RecyclerView = root.findViewById(R.id.list_colors)
    private val colorAdapter = CarImageSelectionAdapter(this)
    /**
     * Kept in a field because Picasso holds targets only weakly, so a target created inside
     * onColorSelected could be collected before its image arrives.
     */
    private val onVehicleImageLoadedTarget = RemoveFuelApiSignatureTarget(imageVehicle)

    interface Listener {
        fun onContinueClick(selectedColor: ColorAsset)
        fun onSkip(selectedColor: ColorAsset)
    }

    init {
        colorList.adapter = colorAdapter
        colorList.layoutManager = GridLayoutManager(root.context, 4, GridLayoutManager.VERTICAL, false)
        btnContinue.setOnClickListener(this)
    }

    fun displayColors(colors: List<ColorAsset>) {
        colorAdapter.items = colors.toMutableList()
    }

    /**
     * If current vehicle has user image assigned then select that image
     * Otherwise apply default image
     */
    fun displayCurrentColor(vehicleId: String) {
        val vehicle = VehiclesStorage.getVehicle(vehicleId)
        val vehicleImage = vehicle?.vehicleImage
        // Compares each asset's rgb1 with the stored image's hex. With no stored vehicle or image
        // the right side is null, so an asset whose rgb1 is also null would match.
        val selectionIndex = colorAdapter.items.indexOfFirst { it.shotCode?.color?.rgb1 == vehicleImage?.hex }
        if (selectionIndex >= 0) {
            colorAdapter.applySelection(selectionIndex)
            colorList.scrollToPosition(selectionIndex)
        } else {
            displayDefaultColor(colorAdapter.items)
        }
    }

    private fun displayDefaultColor(colors: List<ColorAsset>) {
        // Prefers the first asset whose simpleName contains "white" in any case, e.g. ["Red",
        // "Pearl White"] gives index 1; with no such name index 0 is chosen, and an empty list
        // selects nothing.
        val selectionIndex = colors.indexOfFirst { it.shotCode?.color?.simpleName?.toLowerCase()?.contains(
            "white"
        ) ?: false
        }.run {
            when {
                this >= 0 -> this
                colors.isNotEmpty() -> 0
                else -> -1
            }
        }
        if (selectionIndex >= 0) {
            colorAdapter.applySelection(selectionIndex)
            colorList.scrollToPosition(selectionIndex)
        }
    }

    override fun onColorSelected(position: Int, item: ColorAsset) {
        // Picasso is resolved from the Koin root scope on every selection rather than stored.
        root.context.app.getKoin().rootScope.get<Picasso>()
            .load(item.url)
            .into(onVehicleImageLoadedTarget)
    }

    override fun onClick(view: View) {
        when (view) {
            btnContinue -> colorAdapter.getSelectedItem()?.let { listener.onContinueClick(it) }
        }
    }

    fun skip() {
        colorAdapter.getSelectedItem()?.let { listener.onSkip(it) }
    }
}
