/*
 * Shows a list of color assets as colored circles with their names and tracks at most one selected
 * position. A selection can come from a tap on a cell (onClick) or from code (applySelection).
 * Both paths redraw the old and new positions with notifyItemChanged, so bind runs again,
 * re-checks isSelected and shows or hides the marker. Assigning a new items list clears the
 * selection.
 */
package io.moj.mobile.android.motion.ui.settings.cars.edit.image

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.fuelapi.ColorAsset

class CarImageSelectionAdapter(private val listener: Listener) : RecyclerView.Adapter<CarImageSelectionAdapter.CarColorCellViewHolder>() {

    /**
     * Index into items of the selected cell, or null when nothing is selected.
     */
    private var selectedItemPosition: Int? = null

    var items: MutableList<ColorAsset> = mutableListOf()
        set(value) {
            // The setter copies into the existing list instead of replacing it. It resets the
            // selection because the old index could now point to a different item or past the end.
            field.clear()
            field.addAll(value)
            selectedItemPosition = null
            notifyDataSetChanged()
        }

    fun getSelectedItem(): ColorAsset? {
        // Returns null when nothing is selected; otherwise the index must still be valid for the
        // current items.
        return selectedItemPosition?.let { items[it] }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarColorCellViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_car_image_color, parent, false)
        return CarColorCellViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: CarColorCellViewHolder, position: Int) {
        holder.bind()
    }

    fun applySelection(position: Int?) {
        // The previous cell is redrawn so its marker hides. Passing null clears the selection and
        // skips the listener. For example, with 2 selected, applySelection(5) rebinds rows 2 and 5
        // and calls onColorSelected(5, items[5]).
        selectedItemPosition?.let { notifyItemChanged(it) }
        selectedItemPosition = position
        selectedItemPosition?.let {
            notifyItemChanged(it)
            listener.onColorSelected(it, items[it])
        }
    }

    interface Listener {
        fun onColorSelected(position: Int, item: ColorAsset)
    }

    inner class CarColorCellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val colorCell: View = itemView.findViewById(R.id.color)
        val title: TextView = itemView.findViewById(R.id.title)
        val selection: View = itemView.findViewById(R.id.selection)

        init {
            itemView.setOnClickListener(this)
        }

        fun isSelected(): Boolean {
            val clickedPosition = adapterPosition
            return selectedItemPosition != null &&
                    clickedPosition == selectedItemPosition
        }

        fun bind() {
            // Uses adapterPosition rather than the position passed to onBindViewHolder.
            val item = items[adapterPosition]
            title.text = item.shotCode?.color?.oemName
            // Color.parseColor needs a valid hex value after "#". The fragment filters out assets
            // whose rgb1 is null before displaying them.
            applyColorDrawable("#${item.shotCode?.color?.rgb1}")
        }

        override fun onClick(v: View?) {
            // NO_POSITION is skipped, so a tap on a holder with no current adapter position does
            // nothing.
            if (v == itemView && adapterPosition != RecyclerView.NO_POSITION) {
                selectedItemPosition?.let { notifyItemChanged(it) }
                selectedItemPosition = adapterPosition
                selectedItemPosition?.let { notifyItemChanged(it) }
                selectedItemPosition?.let { listener.onColorSelected(it, items[it]) }
            }
        }

        private fun applyColorDrawable(color: String) {
            // Reuses the background if it is already a GradientDrawable, otherwise creates a new
            // one.
            val drawable = (colorCell.background as? GradientDrawable) ?: GradientDrawable()

            drawable.setColor(Color.parseColor(color))
            drawable.shape = GradientDrawable.OVAL
            colorCell.background = drawable

            // INVISIBLE keeps the marker's space in the layout, so cells do not shift when the
            // selection changes.
            if (isSelected()) selection.visibility = View.VISIBLE else selection.visibility = View.INVISIBLE
        }

    }
}
