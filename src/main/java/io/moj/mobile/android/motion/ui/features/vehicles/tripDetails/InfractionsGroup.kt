package io.moj.mobile.android.motion.ui.features.vehicles.tripDetails

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * The infraction tiles of a scored trip: minutes over the speed limit, rapid accelerations, harsh
 * brakes and cornering, each with its count. Tapping a tile selects it (and only it) and reports
 * its type; tapping the selected tile again reports the unselection with this group, whose owner
 * usually calls [unSelectedAll].
 */
class InfractionsGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val tiles = LinkedHashMap<InfractionType, Tile>()
    private var onSelected: ((InfractionType) -> Unit)? = null
    private var onUnSelected: ((InfractionsGroup) -> Unit)? = null

    /** The selected tile's type, null when none is selected. */
    var selectedType: InfractionType? = null
        private set

    init {
        orientation = HORIZONTAL
        InfractionType.values().forEach { type ->
            val tile = Tile(context, type)
            tile.setOnClickListener { onTileClicked(type) }
            addView(tile, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            tiles[type] = tile
        }
    }

    fun setMinOverSpeedLimitValue(value: String?) = setValue(InfractionType.MinOverSpeedLimit, value ?: "0")

    fun setRapidAccellsValue(value: Int) = setValue(InfractionType.RapidAccels, value.toString())

    fun setHarshBrakesValue(value: Int) = setValue(InfractionType.HarshBrakes, value.toString())

    fun setCorneringValue(value: Int) = setValue(InfractionType.Cornering, value.toString())

    fun setOnInfractionsSelectedListener(listener: (InfractionType) -> Unit) {
        onSelected = listener
    }

    fun setOnInfractionsUnSelectedListener(listener: (InfractionsGroup) -> Unit) {
        onUnSelected = listener
    }

    /** Clears the selection without reporting it. */
    fun unSelectedAll() {
        selectedType = null
        tiles.values.forEach { it.isSelected = false }
    }

    private fun setValue(type: InfractionType, value: String) {
        tiles[type]?.valueView?.text = value
    }

    private fun onTileClicked(type: InfractionType) {
        if (selectedType == type) {
            onUnSelected?.invoke(this)
        } else {
            selectedType = type
            tiles.forEach { (tileType, tile) -> tile.isSelected = tileType == type }
            onSelected?.invoke(type)
        }
    }

    /**
     * A count over its label, underlined in the infraction's colour; the selected tile is shaded.
     */
    private class Tile(context: Context, type: InfractionType) : LinearLayout(context) {
        val valueView = TextView(context)
        private val color = ContextCompat.getColor(context, type.colorRes)

        init {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val padding = (8 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            isClickable = true

            valueView.text = "0"
            valueView.textSize = 20f
            valueView.setTypeface(valueView.typeface, Typeface.BOLD)
            valueView.gravity = Gravity.CENTER
            addView(valueView)

            val labelView = TextView(context)
            labelView.setText(type.labelRes)
            labelView.gravity = Gravity.CENTER
            addView(labelView)

            val bar = View(context)
            bar.setBackgroundColor(color)
            addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, (3 * resources.displayMetrics.density).toInt()))
        }

        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            // A quarter of the infraction colour behind the selected tile.
            setBackgroundColor(if (selected) (color and 0x00FFFFFF) or 0x40000000 else 0)
        }
    }
}
