/*
 * Adapter for the PIN color selector. It lists every AssetColor flagged showInSelector, in enum
 * order, and tracks a single selected color. Each row shows a tinted swatch, a label and a
 * checkmark. setSelectedColor changes the selection and redraws all rows.
 */
package io.moj.mobile.android.motion.ui.settings.cars.edit

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.AssetColor

class ColorPickerAdapter
/**
 * A BaseAdapter that contains the values for the PIN color selector options.
 *
 * @param context The context.
 */
(context: Context) : BaseAdapter() {
    private val context: Context

    private val colors: MutableList<AssetColor>

    private var selectedColor: AssetColor? = null

    init {
        this.context = context
        // filterTo keeps enum declaration order, so the rows follow the order in which AssetColor
        // declares its values.
        colors = AssetColor.values().filterTo(mutableListOf()) { it.showInSelector }
        selectedColor = AssetColor.fromString(null) // default color
    }

    override fun getCount(): Int {
        return colors.size
    }

    override fun getItem(position: Int): AssetColor {
        return colors[position]
    }

    // Every row reports id 0, so ids cannot tell rows apart.
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new row stores its holder in the view tag, so recycled rows skip the findViewById
        // lookups.
        val viewHolder: ViewHolder = if (convertView == null) {
             ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_color, parent, false)).apply {
                this.itemView.tag = this
            }
        } else {
             convertView.tag as ViewHolder
        }

        val color = getItem(position)
        // Identity comparison is sufficient because AssetColor values are enum constants. If the
        // selected color is not in the filtered list, no row appears selected.
        val selected = color === selectedColor
        val colorInt = ContextCompat.getColor(context, color.getColorId(context))
        viewHolder.colorImageView.setImageResource(if (selected) R.drawable.ic_color_selected else R.drawable.ic_color_unselected)
        viewHolder.colorImageView.setColorFilter(colorInt)

        // With resolveRefs true, resourceId holds the resource the theme attribute points to,
        // which getColor below expects to be a color resource.
        val outValue = TypedValue()
        viewHolder.itemView.context.theme.resolveAttribute(R.attr.bodyTextOneColor, outValue, true)
        val textColor = outValue.resourceId

        // DEFAULT shows its own label instead of its stringResId.
        viewHolder.colorTextView.setText(if (color === AssetColor.DEFAULT) R.string.vehicle_color_default else color.stringResId)
        // The selected row's label takes the swatch color, while other rows use the theme's body
        // text color.
        viewHolder.colorTextView.setTextColor(if (selected) colorInt else ContextCompat.getColor(context, textColor))
        viewHolder.checkmarkImageView.visibility = if (selected) View.VISIBLE else View.GONE
        viewHolder.checkmarkImageView.setColorFilter(colorInt)
        return viewHolder.itemView
    }

    fun setSelectedColor(color: AssetColor) {
        this.selectedColor = color
        // Redrawing every row clears the checkmark from the previously selected row.
        notifyDataSetChanged()
    }

    private class ViewHolder(internal val itemView: View) {
        internal val colorImageView: ImageView = itemView.findViewById(R.id.img_color)
        internal val colorTextView: TextView = itemView.findViewById(R.id.txt_model_label)
        internal val checkmarkImageView: ImageView = itemView.findViewById(R.id.img_checkmark)
    }

}
